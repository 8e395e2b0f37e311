/*
 * Callbacks for a zone's on/off state, a zone error and a zone type change.
 */
package cz.dratemex.ihcma.listeners;

import cz.dratemex.ihcma.common.ReducedDeviceType;

public interface ZoneListener {

	public void zoneStateChanged(boolean state);
	public void zoneError();
	public void onZoneTypeChanged(ReducedDeviceType type);
}
