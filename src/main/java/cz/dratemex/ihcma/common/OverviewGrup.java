package cz.dratemex.ihcma.common;

import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.activity.FragMenu;
import cz.dratemex.ihcma.network.JsonClient;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The overview groups of the room menu. Their order and enabled flags are kept in the preferences
 * as a JSON array of GrupWrapper; the order of the constants is the default order.
 */
public enum OverviewGrup {
	sceny(ReducedDeviceType.scenes),
	svetla(ReducedDeviceType.lights),
	zaluzie(ReducedDeviceType.shutters),
	info(ReducedDeviceType.info),
	topeni(ReducedDeviceType.heat),
	ostatni(ReducedDeviceType.others),
	a_c(ReducedDeviceType.a_c),
	miele(ReducedDeviceType.miele),
	kamery(ReducedDeviceType.cameras),
	alarmy(ReducedDeviceType.alarms),
	heatControl4(ReducedDeviceType.heatControl4),
	twoStatePlan(ReducedDeviceType.twoStatePlan);

	private static final String KEY = "overviewGrups";
	/**
	 * Links the group to the menu's icons and label.
	 */
	private final ReducedDeviceType reduced;

	OverviewGrup(ReducedDeviceType reduced) {
		this.reduced = reduced;
	}

	public static class GrupWrapper {
		public OverviewGrup grup;
		public boolean enabled;
		public int position;

		public GrupWrapper() {
		}

		public OverviewGrup getGrupType() {
			return grup;
		}
	}

	/**
	 * A new list of the saved groups, in their order; the defaults are saved first when nothing
	 * is stored yet.
	 */
	public static ArrayList<GrupWrapper> getGrups() {
		String json = SharedSettingsHelper.INSTANCE.getValueString(KEY);
		// An empty value means nothing is saved yet. After fillDefaults, the value is read again
		// so the saved defaults are parsed.
		if (json.length() == 0) {
			fillDefaults();
			json = SharedSettingsHelper.INSTANCE.getValueString(KEY);
		}
		// A new list each time, so callers may reorder it without touching what is saved. Changes
		// are kept only through saveGrups.
		return new ArrayList<GrupWrapper>(Arrays.asList(JsonClient.getGson().fromJson(json, GrupWrapper[].class)));
	}

	/**
	 * Saves every group, enabled, in the order of the constants.
	 */
	public static void fillDefaults() {
		GrupWrapper[] grups = new GrupWrapper[values().length];
		for (OverviewGrup g : values()) {
			// Indexing by ordinal fills the array in the order of the constants, which is the
			// default order.
			grups[g.ordinal()] = new GrupWrapper();
			grups[g.ordinal()].grup = g;
			grups[g.ordinal()].enabled = true;
			grups[g.ordinal()].position = g.ordinal();
		}
		saveGrups(grups);
	}

	/**
	 * Saves the groups in the order of the array.
	 */
	public static void saveGrups(GrupWrapper[] grups) {
		// The array order is the saved order; position is stored along with it but is not used to
		// sort here.
		SharedSettingsHelper.INSTANCE.saveValueString(KEY, JsonClient.serializeGson(grups));
	}

	/**
	 * Off drawable, on drawable and label string of the group, as the room menu shows it.
	 */
	public static int[] mapOverViewItemToRes(GrupWrapper g) {
		return FragMenu.getCustomizeValue(g.grup.reduced);
	}

	public static boolean isSomethingEnabled() {
		for (GrupWrapper g : getGrups()) {
			if (g.enabled) return true;
		}
		return false;
	}

	public static boolean isClimmEnabled() {
		return isEnabled(a_c);
	}

	public static boolean isMieleEnabled() {
		return isEnabled(miele);
	}

	private static boolean isEnabled(OverviewGrup grup) {
		// A group the saved list does not hold counts as disabled.
		for (GrupWrapper g : getGrups()) {
			if (g.grup == grup) return g.enabled;
		}
		return false;
	}
}
