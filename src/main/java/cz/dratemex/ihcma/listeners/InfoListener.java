/*
 * Callback delivering an info result map whose value type the wildcard leaves open.
 */
package cz.dratemex.ihcma.listeners;

import java.util.HashMap;

public interface InfoListener extends BasicListener {

	public void onInfoReceived(HashMap<String, ?> result);
}
