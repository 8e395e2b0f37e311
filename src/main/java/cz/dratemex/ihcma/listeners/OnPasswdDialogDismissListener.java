package cz.dratemex.ihcma.listeners;

/**
 * Notified once the password dialog has closed, with no result passed.
 */
public interface OnPasswdDialogDismissListener {

	/**
	 * 
	 * called when password dialog is dismissed
	 */
	public void onPasswdDialogDismiss();
}
