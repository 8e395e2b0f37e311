/*
 * Callback delivering Meteo results as a string-to-string map, plus connection errors.
 */
package cz.dratemex.ihcma.listeners;

import java.util.HashMap;

public interface MeteoListener extends BasicListener {

	public void onMeteoReceived(HashMap<String, String> result);
}
