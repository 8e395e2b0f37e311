/*
 * Callback delivering string-to-string results through onEspnetReceived, plus connection errors.
 */
package cz.dratemex.ihcma.listeners;

import java.util.HashMap;

public interface EpsnetListener extends BasicListener {

	public void onEspnetReceived(HashMap<String, String> result);
}
