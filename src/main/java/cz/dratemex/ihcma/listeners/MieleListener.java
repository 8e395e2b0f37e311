/*
 * Callback delivering an untyped data object, plus connection errors.
 */
package cz.dratemex.ihcma.listeners;

public interface MieleListener extends BasicListener {
	
	public void onDataReceived(Object obj);
}
