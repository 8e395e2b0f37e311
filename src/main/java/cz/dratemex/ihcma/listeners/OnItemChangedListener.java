/*
 * Callbacks for a changed item and for a default preset carrying a ReducedDeviceType.
 */
package cz.dratemex.ihcma.listeners;

import cz.dratemex.ihcma.common.ReducedDeviceType;

public interface OnItemChangedListener {

	public void onItemChanged(Object obj);
	public void onDefaultPreset(ReducedDeviceType type);
}
