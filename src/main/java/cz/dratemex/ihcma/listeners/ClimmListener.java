/*
 * Callback receiving Climm state results as nested string-keyed maps, plus connection errors.
 */
package cz.dratemex.ihcma.listeners;

import java.util.HashMap;

public interface ClimmListener extends BasicListener {

	public void onClimmStateReceived(HashMap<String, HashMap<String, Object>> result);
}
