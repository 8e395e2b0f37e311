/*
 * Callback delivering a response object with an int id, plus connection errors.
 */
package cz.dratemex.ihcma.listeners;

public interface SendGetListener extends BasicListener {
	
	public void onGet(Object response, int id);

}
