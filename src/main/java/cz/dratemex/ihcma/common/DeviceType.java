package cz.dratemex.ihcma.common;

/**
 * Kind of a device or tile. The ordinal is stored in the device_type column, so the order of the
 * constants must not change.
 */
public enum DeviceType {
	scenes, meter, thermals, thermalsMeteo, shutters, shutters_v2, climms,
	heatControl, heatControl2, heatControl3, heatControl4, iSceneRele, rgb, rgbV2, rfDevice,
	twoStatePlan, twoState, tunableWhite, zone,
	lamps, lights, watering, airing, conditioning, heating, dehumidify, gate, on_off, garage, blank,
	/**
	 * Add new constants at the end; inserting one earlier shifts the stored ordinals of the rest.
	 */
	camera, cameras, alarm, miele, menu, energy, allOn, sip, eLanIR, giom, misol
}
