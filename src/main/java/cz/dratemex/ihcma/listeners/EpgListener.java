/*
 * Callback delivering one GetEpg.EpgWrapper result, plus connection errors.
 */
package cz.dratemex.ihcma.listeners;

import cz.dratemex.ihcma.threads.GetEpg;

public interface EpgListener extends BasicListener {

	public void onEpgReceived(GetEpg.EpgWrapper channel);
}
