/*
 * Callback delivering RF results as a string-to-object map, plus connection errors.
 */
package cz.dratemex.ihcma.listeners;

import java.util.HashMap;

public interface RFListener extends BasicListener {

	public void onRFReceived(HashMap<String, Object> result);
}
