/*
 * A plain data holder whose enums name the appliance kinds, power states and actions. Its type
 * stays undefined rather than null until a caller sets it.
 */
package cz.dratemex.ihcma.common;

/**
 * One Miele appliance as getMieleInfo reports it; the callers fill it.
 */
public class MieleSpotrebic {
	public enum MieleType {
		pracka, susicka, trouba, parniTrouba, konvice, mycka, mikrovlnka, vinoteka, lednicka, mrazak, deska,
		steamCombi, odsavac, kavovar, undefined
	}

	public enum MieleState {
		off, on, running
	}

	public enum ActionType {
		start, stop, on, off, lightOn, lightOff, switchOn
	}

	public String id;
	public String name;
	public MieleType type = MieleType.undefined;
	public MieleAction[] action;
	public String detail;
	public MieleState state;

	/**
	 * Only the id is set here; name, action, detail and state stay null until filled.
	 */
	public MieleSpotrebic(String id) {
		this.id = id;
	}
}
