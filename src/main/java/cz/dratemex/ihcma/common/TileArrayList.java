/*
 * List of tiles that records, via addTile, the device position passed with the latest tile.
 * getDevices flattens the tiles back into devices, and assignTileType fills each half tile's side
 * types by mapping its devices to a SimpleTileType.
 */
package cz.dratemex.ihcma.common;

import cz.dratemex.ihcma.common.Tile.SimpleTileType;
import cz.dratemex.ihcma.provider.BaseDevice;

import java.util.ArrayList;

public class TileArrayList extends ArrayList<Tile> {
	 
	private static final long serialVersionUID = 645966894825218741L;
	/**
	 * Stays -1 until the first addTile call.
	 */
	public int lastPosition = -1;
	
	
	
	/**
	 * Plain add bypasses this and leaves lastPosition unchanged.
	 */
	public boolean addTile(Tile tile, int devicePosition) {
		lastPosition = devicePosition;
		return super.add(tile);
	}
	
	public BaseDevice.Device[] getDevices(){
		// Half tiles contribute both sides, so an empty right side adds a null entry and the
		// result can be longer than the tile count.
		ArrayList<Object> devices = new ArrayList<Object>(size());
		for (Tile t : this) {
			if(t instanceof Tile.FullTile){
				devices.add(((Tile.FullTile)t).device);
			}else{
				devices.add(((Tile.HalfTile)t).deviceLeft);
				devices.add(((Tile.HalfTile)t).deviceRight);
			}
		}
		return devices.toArray(new BaseDevice.Device[devices.size()]);
	}
	
	/**
	 * assign type to every half tile
	 */
	public void assignTileType(){
		for (Tile t : this) {
			// Full tiles carry no side types, so they are skipped.
			if(t instanceof Tile.FullTile){
				continue;
			}
			Tile.HalfTile h = (Tile.HalfTile) t;
			h.typeLeft = getType(h.deviceLeft);
			h.typeRight = getType(h.deviceRight);
		}
	}
	
	/**
	 * Checks deviceType first; types without a case, and rfDevice entries that are not RFDevice
	 * instances, go on to the Epsnet check, and anything else is classic.
	 */
	private SimpleTileType getType(BaseDevice device){
		if (device == null) {
			return SimpleTileType.nothing;
		}
		switch (device.deviceType) {
		case meter:
			return SimpleTileType.meteo;
		case heatControl:
		case heatControl2:
		case heatControl3:
			return SimpleTileType.heatControl;
		case thermalsMeteo:
			return SimpleTileType.thermoMeteo;
		case rgb:
			return SimpleTileType.rgb;
		case rgbV2:
			return SimpleTileType.rgbV2;
		case heatControl4:
			return SimpleTileType.heatControl4;
		case shutters_v2:
		case shutters:
			return SimpleTileType.shutters;
		case miele:
		case alarm:
		case camera:
		case cameras:
			return SimpleTileType.classic;
		case tunableWhite:
			return SimpleTileType.white;
		case twoState:
			return SimpleTileType.twoState;
		case rfDevice:
			if (device instanceof BaseDevice.RFDevice) {
				BaseDevice.RFDevice tmp = ((BaseDevice.RFDevice) device);
				// Blinds show as shutters; a brightness first action makes a real tile unless the
				// type is rgb light, and a null firstAction would throw.
				if (tmp.type.equals("blinds"))
					return SimpleTileType.shutters;
				else if(tmp.firstAction.equals("brightness") && !tmp.type.equals("rgb light")){
					return SimpleTileType.real;
				}
				return SimpleTileType.classic;
			}
			break;
		}
		if (device instanceof BaseDevice.EpsnetDevice) {
			BaseDevice.EpsnetDevice eps = (BaseDevice.EpsnetDevice) device;
			if (eps.type == null)
				return SimpleTileType.nothing;

			// REAL-typed Epsnet devices are real only for blank, lights and lamps and classic
			// otherwise; any other non-null type becomes bool.
			if (eps.type.equals("REAL")) {
				switch (device.deviceType) {
				case blank:
				case lights:
				case lamps:
					return SimpleTileType.real;
				}
				return SimpleTileType.classic;
			} else {
				return SimpleTileType.bool;
			}

		}
		return SimpleTileType.classic;
	}
	
}
