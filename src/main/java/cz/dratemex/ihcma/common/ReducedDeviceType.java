/*
 * Coarse device categories used to group devices; some expand into the full device types they
 * include through reduecedTypeToFull, while the rest have no mapping.
 */
package cz.dratemex.ihcma.common;

public enum ReducedDeviceType {
	scenes,
	lights,
	shutters,
	info,
	heat,
	others,
	a_c,
	miele,
	cameras,
	alarms,
	heatControl4,
	twoStatePlan,
	tv,
	film,
	music,
	foto,
	gas,
	electricity,
	water,
	summary,
	undefined,
	
	menu,
	ciselnik,
	ch_vol;
	
	/**
	 * Maps this reduced type to the full device types it covers.
	 * @return the full device types, or null if there is no mapping
	 */
	public DeviceType[] reduecedTypeToFull(){
		// Each listed case builds a fresh array, so callers may change it freely; categories
		// without a case, such as tv, music, gas, summary, menu or undefined, fall to the default
		// and yield null, so callers must check for null before iterating.
		switch (this) {
		case cameras:
			return new DeviceType[]{DeviceType.camera, DeviceType.cameras};
		case a_c:
			return new DeviceType[]{DeviceType.climms};
		case lights:
			return new DeviceType[]{DeviceType.lights, DeviceType.lamps, DeviceType.rgbV2, DeviceType.rgb};
		case miele:
			return new DeviceType[]{DeviceType.miele};
		case scenes:
			return new DeviceType[]{DeviceType.scenes};
		case others:
			// others gathers switchable appliances, iSceneRele and blank entries into one group.
			return new DeviceType[]{DeviceType.on_off, DeviceType.watering, DeviceType.dehumidify, DeviceType.airing, DeviceType.conditioning, DeviceType.iSceneRele, DeviceType.blank};
		case heat:
			return new DeviceType[]{DeviceType.heating};
		case heatControl4:
			return new DeviceType[]{DeviceType.heatControl4};
		case twoStatePlan:
			return new DeviceType[]{DeviceType.twoStatePlan};
		case info:
			return new DeviceType[]{DeviceType.thermals, DeviceType.thermalsMeteo};
		case shutters:
			return new DeviceType[]{DeviceType.gate, DeviceType.garage, DeviceType.shutters, DeviceType.shutters_v2};
		case alarms:
			return new DeviceType[]{DeviceType.alarm};
		default:
			return null;
		}
	}
}
