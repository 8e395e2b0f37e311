/*
 * One action an appliance offers, with its URL and a main-action flag.
 */
package cz.dratemex.ihcma.common;

public class MieleAction {
	public MieleSpotrebic.ActionType type;
	public String url;
	public boolean isMain;
}
