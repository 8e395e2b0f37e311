/*
 * Base callback for a connection error message, extended by the data listeners.
 */
package cz.dratemex.ihcma.listeners;

public interface BasicListener {
	
	public void onConnectionError(String message);

}
