/*
 * Static helpers that turn device state and type into display resources: dp-to-pixel conversion,
 * the shutter direction arrow, and drawable ids for device icons. Each icon method returns a new
 * two-element array with the plain drawable first and its _on variant second, chosen from the
 * device's type string or deviceType. Nothing is cached and no state is shared between calls.
 */
package cz.dratemex.ihcma.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.provider.BaseDevice;

public class ResourceManager {
	/**
	 * This method converts dp unit to equivalent pixels, depending on device
	 * density.
	 * 
	 * @param dp
	 *            A value in dp (density independent pixels) unit. Which we need
	 *            to convert into pixels
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return An int value to represent px equivalent to dp depending on
	 *         device density
	 */
	public static int convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi divided by the 160 dpi baseline gives the scale; 10 dp at 480 dpi is 10 * 3 =
		// 30 px, and the int cast truncates, so 1.5 dp at 240 dpi gives 2.25 and returns 2.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	/**
	 * Only goingDown selects the downward arrow; every other ShutterState value gets the up arrow,
	 * and a null state throws NullPointerException from the switch.
	 */
	public static int getShuttersArrow(BaseDevice.ShutterState state) {
		switch (state) {
		case goingDown:
			return R.drawable.sipka_zaluzie_down;
		default:
			return R.drawable.sipka_zaluzie_up;
		}
	}

	/**
	 * Matches the RF device's type string exactly and case-sensitively; any unrecognised type
	 * falls through to the garage pair, and a null type throws on the first equals call.
	 */
	public static int[] getRFDeviceIcon(BaseDevice.RFDevice d) {
		if (d.type.equals("light") || d.type.equals("lamp")
				|| d.type.equals("dimmed light")) {
			return new int[] { R.drawable.lampa, R.drawable.lampa_on };
		} else if (d.type.equals("heating") || d.type.equals("thermometer")) {
			return new int[] { R.drawable.vytapeni, R.drawable.vytapeni_on };
		} else if (d.type.equals("gate")) {
			return new int[] { R.drawable.gate_off, R.drawable.gate_on };
		} else if (d.type.equals("ventilation")) {
			return new int[] { R.drawable.ventilace, R.drawable.ventilace_on };
		} else if (d.type.equals("climatization")) {
			return new int[] { R.drawable.klimatizace, R.drawable.klimatizace_on };
		} else if (d.type.equals("dehumidifier")) {
			return new int[] { R.drawable.odvlhceni, R.drawable.odvlhceni_on };
		} else if (d.type.equals("blinds")) {
			return new int[] { R.drawable.zaluzie, R.drawable.zaluzie_on };
		} else if (d.type.equals("irrigation")) {
			return new int[] { R.drawable.zavlazovani, R.drawable.zavlazovani_on };
		} else if (d.type.equals("appliance") || d.type.equals("detector") || d.type.equals("rgb light")) {
			return new int[] { R.drawable.on_off_off, R.drawable.on_off_on };
		} else if (d.type.equals("scene")) {
			return new int[] { R.drawable.sceny, R.drawable.sceny_on };
		} else {
			return new int[] { R.drawable.garaz, R.drawable.garaz_on };
		}
	}

	/**
	 * Chooses by deviceType; types without a case here, such as meter or heatControl, fall to the
	 * garage pair at the end.
	 */
	public static int[] getDeviceIcon(BaseDevice d) {
		switch (d.deviceType) {
		case on_off:
			return new int[] { R.drawable.on_off_off, R.drawable.on_off_on };
		case lights:
			return new int[] { R.drawable.grey_lustr_off,
					R.drawable.grey_lustr_on };
		case iSceneRele:
		case lamps:
			return new int[] { R.drawable.lampa, R.drawable.lampa_on };
		case heating:
		case thermals:
			return new int[] { R.drawable.vytapeni, R.drawable.vytapeni_on };
		case gate:
			return new int[] { R.drawable.gate_off, R.drawable.gate_on };
		case garage:
			return new int[] { R.drawable.garaz, R.drawable.garaz_on };
		case dehumidify:
			return new int[] { R.drawable.odvlhceni, R.drawable.odvlhceni_on };
		case camera:
			return new int[] { R.drawable.kamera, R.drawable.kamera_on };
		case cameras:
			return new int[] { R.drawable.kamery, R.drawable.kamery_on };
		case shutters:
			return new int[] { R.drawable.zaluzie, R.drawable.zaluzie_on };
		case shutters_v2:
			return new int[] { R.drawable.menu_zaluzie_v2_off,
					R.drawable.menu_zaluzie_v2_on };
		case watering:
			return new int[] { R.drawable.zavlazovani, R.drawable.zavlazovani_on };
		case airing:
			return new int[] { R.drawable.ventilace, R.drawable.ventilace_on };
		case climms:
			// The cast assumes every climms device is a ClimmDevice; any other class would throw
			// ClassCastException.
			BaseDevice.ClimmDevice climm = (BaseDevice.ClimmDevice) d;
			// A set generic climmMode wins; only when it is null are the vendor-specific modes
			// consulted, picked by the unit's type string.
			if (climm.climmMode == null) {
				if (climm.climm.type.equals("daikin")) {
					if (climm.climmModeDaikin != null) {
						// Vendor modes map dry, ventilation, heating and auto to their own icons
						// and anything else to the climate pair; the Mitsubishi branch below
						// mirrors this mapping.
						switch (climm.climmModeDaikin) {
						case dry:
							return new int[] { R.drawable.odvlhceni,
									R.drawable.odvlhceni_on };
						case ventilation:
							return new int[] { R.drawable.ventilace,
									R.drawable.ventilace_on };
						case heating:
							return new int[] { R.drawable.topeni_item_off,
									R.drawable.topeni_item_on };
						case auto:
							return new int[] { R.drawable.auto, R.drawable.auto_on };
						default:
							return new int[] { R.drawable.klimatizace,
									R.drawable.klimatizace_on };
						}
					} else {
						// A daikin unit with no Daikin mode yet gets the plain climate pair.
						return new int[] { R.drawable.klimatizace,
								R.drawable.klimatizace_on };
					}
				} else if (climm.climm.type.equals("mitsubishi")) {
					if (climm.climmModeMitsubishi != null) {
						switch (climm.climmModeMitsubishi) {
						case dry:
							return new int[] { R.drawable.odvlhceni,
									R.drawable.odvlhceni_on };
						case ventilation:
							return new int[] { R.drawable.ventilace,
									R.drawable.ventilace_on };
						case heating:
							return new int[] { R.drawable.topeni_item_off,
									R.drawable.topeni_item_on };
						case auto:
							return new int[] { R.drawable.auto, R.drawable.auto_on };
						default:
							return new int[] { R.drawable.klimatizace,
									R.drawable.klimatizace_on };
						}
					} else {
						return new int[] { R.drawable.klimatizace,
								R.drawable.klimatizace_on };
					}
				}
			} else {
				switch (climm.climmMode) {
				case odvlhceni:
					return new int[] { R.drawable.odvlhceni,
							R.drawable.odvlhceni_on };
				case ventilace:
					return new int[] { R.drawable.ventilace,
							R.drawable.ventilace_on };
				case topeni:
					return new int[] { R.drawable.topeni_item_off,
							R.drawable.topeni_item_on };
				case auto:
					return new int[] { R.drawable.auto, R.drawable.auto_on };
				default:
					return new int[] { R.drawable.klimatizace,
							R.drawable.klimatizace_on };
				}
			}
			// Reached only when climmMode is null and the unit type is neither daikin nor
			// mitsubishi.
			return new int[] { R.drawable.klimatizace, R.drawable.klimatizace_on };
		case conditioning:
			return new int[] { R.drawable.klimatizace, R.drawable.klimatizace_on };
		case miele:
			return new int[] { R.drawable.miele, R.drawable.miele_on };
		case scenes:
			return new int[] { R.drawable.sceny, R.drawable.sceny_on };
		case thermalsMeteo:
			// The cast assumes every thermalsMeteo device is a ThermoDevice.
			BaseDevice.ThermoDevice meteo = (BaseDevice.ThermoDevice) d;
			// isOut above 2 selects the outdoor thermometer pair; 2 or below, for example 0 or 1,
			// selects the indoor one.
			if (meteo.isOut > 2)
				return new int[] { R.drawable.temp_out_off,
						R.drawable.temp_out };
			else
				return new int[] { R.drawable.temp_in_off, R.drawable.temp_in };
		case zone:
			return new int[] { R.drawable.multimedia, R.drawable.multimedia_on };
		case menu:
			return new int[] { R.drawable.sett_off, R.drawable.sett_on };
		case energy:
			return new int[] { R.drawable.energy_off, R.drawable.energy_on };
		case sip:
			return new int[] { R.drawable.intercom, R.drawable.intercom_on };
		case allOn:
			return new int[] { R.drawable.prehled_off, R.drawable.prehled_on };
		case giom:
			return new int[] { R.drawable.temp_out_off, R.drawable.temp_out };
		case misol:
			return new int[] { R.drawable.temp_out_off, R.drawable.temp_out };
		case tunableWhite:
			return new int[] { R.drawable.grey_lustr_off,
					R.drawable.grey_lustr_on };
		case twoState:
			return new int[] { R.drawable.on_off_off, R.drawable.on_off_on };
		default:
			return new int[] { R.drawable.garaz, R.drawable.garaz_on };
		}
	}
}
