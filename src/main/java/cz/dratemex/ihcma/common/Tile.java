/*
 * Grid cells for laying out devices: a FullTile holds one device across the whole cell, while a
 * HalfTile holds a left and right device with a tile type for each side, and fullTile records
 * which kind a cell is.
 */
package cz.dratemex.ihcma.common;

import cz.dratemex.ihcma.provider.BaseDevice;

public class Tile {
	public enum SimpleTileType {
		classic, real, bool, shutters, meteo, heatControl, thermoMeteo, rgb, rgbV2, nothing, heatControl4, white, twoState
	}

	public boolean fullTile;

	public static class HalfTile extends Tile {
		public BaseDevice deviceLeft;
		public BaseDevice deviceRight;
		public SimpleTileType typeLeft;
		public SimpleTileType typeRight;

		/**
		 * Only the left side is set here; deviceRight and both types stay null until assigned, for
		 * example by TileArrayList.assignTileType.
		 */
		public HalfTile(BaseDevice dLeft) {
			fullTile = false;
			deviceLeft = dLeft;
		}
	}

	public static class FullTile extends Tile {
		public BaseDevice device;

		public FullTile(BaseDevice d) {
			fullTile = true;
			device = d;
		}
	}
}
