/*
 * Converts between the rows of one content-provider table and an in-memory tree of device classes.
 * insertDevice flattens each device subtype into a shared set of columns, so one column holds
 * different data depending on DEVICE_TYPE. getEpsnetDevices rebuilds the matching subtype from
 * that type, so the write switch and the read switch must keep the same column layout for every
 * type. The public query helpers only assemble a SQL selection and ordering and pass them to that
 * one private reader. prepareDevices runs through all rows, fills in default rows and value types
 * or derived address names through EpsnetClient, and writes each change back with an update; the
 * prepare* methods turn a room's devices into address lists without duplicates.
 */
package cz.dratemex.ihcma.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ClimmType;
import cz.dratemex.ihcma.common.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;

import org.jalrevia.android.EpsnetClient;

/**
 * Root of the device hierarchy: it carries the table id, room id and DeviceType, and its static
 * methods do all reading and writing of the device table. Implementing BaseColumns makes _ID the
 * row key, and every update helper uses that key in its WHERE clause.
 */
public class BaseDevice implements BaseColumns
{
	/**
	 * Every query, insert, update and delete in this class goes through this provider URI, so all
	 * device rows live in the single table behind it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://cz.dratemex.ihcma.provider.databaseProvider/epsnet_devices");
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.elko.devicemeta";

	/**
	 * Column names of the device table. Apart from NAME, ROW, COLUMN, ID_ROOM and READ_ONLY, the
	 * columns are generic slots whose meaning depends on DEVICE_TYPE. For example, TYPE1 holds a
	 * value type for plain devices, the green address for rgb and a nine-part comma list for
	 * heatControl4.
	 */
	public static final String NAME = "name";
	public static final String COLUMN = "column";
	public static final String INELS_NAME1 = "inels_name1";
	public static final String INELS_NAME2 = "inels_name2";
	public static final String ID_ROOM = "id_room";
	public static final String ABS_PATH = "abs_path";
	public static final String READ_ONLY = "read_only";

	/**
	 * DEVICE_TYPE stores DeviceType.ordinal() and is read back through DeviceType.values(), so
	 * reordering or inserting constants in DeviceType changes the meaning of rows that are already
	 * stored.
	 */
	public static final String DEVICE_TYPE = "device_type";
	public static final String ROW = "row";
	public static final String MIN_DISP = "min_disp";
	public static final String MAX_DISP = "max_disp";
	public static final String KOEF_MULT = "koef_mult";
	public static final String KOEF_ADD = "koef_add";
	public static final String DECIMAL_DIGITS = "decimal_digits";
	public static final String UNIT = "unit";
	public static final String TYPE1 = "type1";
	public static final String TYPE2 = "type2";
	public static final String PLACEMENT = "placement";
	/**
	 * id is the table's _ID; updateRow and the update*Type helpers target the row whose _ID equals
	 * this value.
	 */
	public int id;
	public int roomId;
	public DeviceType deviceType;
	public boolean tampered;

	/**
	 * Sets only the three identity fields; callers such as getEpsnetDevices fill everything else.
	 */
	public BaseDevice(int id, int id_room, DeviceType type){
		this.roomId = id_room;
		this.deviceType = type;
		this.id = id;
	}

	/**
	 * Reads the climms rows of one room into ClimmDevice objects, one array slot per row in cursor
	 * order. The indices follow this projection: 4 is INELS_NAME1, holding the climm id as
	 * insertDevice writes it; 14 is TYPE1, holding the ClimmType ordinal; 16 is READ_ONLY.
	 */
	public static ClimmDevice[] getClimmDeviceByRoom(ContentResolver cr, int id_room){

		Cursor cursor = cr.query(CONTENT_URI, new String[] {
				_ID,
				ID_ROOM,
				DEVICE_TYPE,
				NAME,
				INELS_NAME1,
				INELS_NAME2,
				ROW,
				COLUMN,
				MIN_DISP,
				KOEF_MULT,
				MAX_DISP,
				DECIMAL_DIGITS,
				KOEF_ADD,
				UNIT,
				TYPE1,
				TYPE2,
				READ_ONLY},
				DEVICE_TYPE + "=" + DeviceType.climms.ordinal() + " AND " + ID_ROOM + "=" + id_room,
				null, null);
		// The array is sized from getCount before iteration, so each row gets exactly one slot and
		// an empty result yields a zero-length array rather than null.
		ClimmDevice[] devices = new ClimmDevice[cursor.getCount()];

		int i = 0;
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					// Column 2 holds a DeviceType ordinal; a stored number outside the enum's
					// range makes values()[...] throw ArrayIndexOutOfBoundsException.
					ClimmDevice device = new ClimmDevice(cursor.getInt(0), cursor.getInt(1),DeviceType.values()[cursor.getInt(2)]);
					// insertDevice writes the ClimmType ordinal as text, for example "2"; getInt
					// reads it back as the number that indexes ClimmType.values().
					device.type = ClimmType.values()[cursor.getInt(14)];
					// INELS_NAME1 carries the climm id, which is resolved through
					// ClimmMeta.getClimm using the same resolver.
					device.climm = ClimmMeta.getClimm(cr,cursor.getInt(4));

					device.roomId = cursor.getInt(1);
					device.name = cursor.getString(3);
					device.row = cursor.getInt(6);
					device.column = cursor.getInt(7);
					// Any positive READ_ONLY value makes the device read-only; only 0 leaves it
					// writable.
					device.readOnly = cursor.getInt(16) > 0 ? true : false;
					devices[i]=device;
					i++;
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			// The finally block closes the cursor even when mapping a row throws, for instance on
			// a bad enum ordinal.
			cursor.close();
		}
		return devices;
	}

	/**
	 * Writes one new row for bdevice. The switch puts the type-specific slots, and the common part
	 * after it adds the name, row, column, readOnly, room and, unless enablePlacement was cleared,
	 * DEVICE_TYPE. bdevice must be the subclass that matches its deviceType and must also be a
	 * Device, otherwise the casts throw ClassCastException.
	 */
	public static void insertDevice(ContentResolver cr, BaseDevice bdevice){
		// While this flag stays 1, the common part writes bdevice.deviceType; only the thermals
		// branch sets it to 0, after putting its own DEVICE_TYPE.
		int enablePlacement = 1;

		ContentValues val = new ContentValues();

		// The slot layout chosen per type here must match the reading switch in getEpsnetDevices.
		// For scenes, addresses goes to INELS_NAME1 and abs_path to INELS_NAME2, and the reader
		// takes them back from projection columns 4 and 5.
		switch (bdevice.deviceType)
		{
			case scenes :
				SceneDevice sDevice = (SceneDevice)bdevice;
				val.put(INELS_NAME1, sDevice.addresses);
				val.put(INELS_NAME2,sDevice.abs_path);
				break;
			// The meter numbers go into MIN_DISP, MAX_DISP, KOEF_MULT, KOEF_ADD and
			// DECIMAL_DIGITS; getEpsnetDevices parses them back from text with Double.valueOf and
			// Integer.valueOf.
			case meter:
				MeteoDevice mDevice = (MeteoDevice)bdevice;
				val.put(DECIMAL_DIGITS, mDevice.decimalDigits);
				val.put(MIN_DISP, mDevice.minDisp);
				val.put(MAX_DISP, mDevice.maxDisp);
				val.put(KOEF_MULT, mDevice.koefMulti);
				val.put(KOEF_ADD, mDevice.koefAdd);
				val.put(UNIT, mDevice.unit);
				val.put(INELS_NAME1, mDevice.adress);
				val.put(TYPE1, mDevice.type);
				break;
			case thermals:
				ThermoDevice tDevice = (ThermoDevice)bdevice;
				// Only isOut values above 1 are kept, in PLACEMENT. The reader reloads isOut from
				// PLACEMENT for thermalsMeteo rows but sets 1 for thermals rows. So isOut 2
				// round-trips as a thermalsMeteo device with isOut 2, while isOut 0 or 1 is saved
				// as thermals and read back as 1.
				if(tDevice.isOut>1) {
					val.put(PLACEMENT, tDevice.isOut);
					// stored as thermalsMeteo, the device type is not overwritten below
					enablePlacement = 0;
					val.put(DEVICE_TYPE, DeviceType.thermalsMeteo.ordinal());
					// This changes the caller's object. The common part reads readOnly at the end,
					// so the row is stored with READ_ONLY true.
					tDevice.readOnly = true;
				}
				val.put(DECIMAL_DIGITS, tDevice.decimalDigits);
				val.put(MIN_DISP, tDevice.minDisp);
				val.put(MAX_DISP, tDevice.maxDisp);
				val.put(KOEF_MULT, tDevice.koefMulti);
				val.put(KOEF_ADD, tDevice.koefAdd);
				val.put(UNIT, tDevice.unit);
				val.put(INELS_NAME1, tDevice.adress);
				val.put(TYPE1, tDevice.type);
				// For thermals, TYPE2 carries customize, which the reader loads from column 15
				// inside its guarded parse block.
				val.put(TYPE2, tDevice.customize);
				break;
			// The default label sits in the middle of the switch, but Java still takes it only
			// when no case matches. Every type without its own case therefore has to be an
			// EpsnetDevice, and only its adress and type are stored.
			default :
				EpsnetDevice eDevice = (EpsnetDevice)bdevice;
				val.put(INELS_NAME1, eDevice.adress);
				val.put(TYPE1, eDevice.type);
				break;
			// Shutters keep their up and down addresses in INELS_NAME1 and INELS_NAME2 and the
			// value types of those addresses in TYPE1 and TYPE2; updateShuttersType later
			// overwrites both types.
			case shutters :
				ShutterDevice shDevice = (ShutterDevice)bdevice;
				val.put(INELS_NAME1, shDevice.addressUp);
				val.put(INELS_NAME2, shDevice.addressDown);
				val.put(TYPE1, shDevice.typeUp);
				val.put(TYPE2, shDevice.typeDown);
            	break;
			// shutters_v2 reuses TYPE1 and TYPE2 for the switch addresses and UNIT for
			// addressTear; the reader takes them back from columns 14, 15 and 13.
			case shutters_v2 :
				ShutterV2Device shv2Device = (ShutterV2Device)bdevice;
				val.put(INELS_NAME1, shv2Device.addressUp);
				val.put(INELS_NAME2, shv2Device.addressDown);
				val.put(TYPE1, shv2Device.addressUpSwitch);
				val.put(TYPE2, shv2Device.addressDownSwitch);
				val.put(UNIT, shv2Device.addressTear);
				break;
			case climms :
				ClimmDevice cDevice = (ClimmDevice)bdevice;
				// The climm id and the ClimmType ordinal are stored as text, and readers fetch
				// them with getInt. cDevice.climm must be set before inserting, because its id is
				// read here.
				val.put(INELS_NAME1, ""+cDevice.climm.id);
	            val.put(TYPE1, ""+cDevice.type.ordinal());
				break;
			// heatControl3 puts the second circuit's addresses into MIN_DISP and MAX_DISP, the two
			// relays into PLACEMENT and UNIT, and the TypeOfHeatControl ordinal as text into
			// DECIMAL_DIGITS. The reader turns that ordinal back with TypeOfHeatControl.values().
			case heatControl3 :
				HeatDevice hDevice = (HeatDevice)bdevice;
				val.put(INELS_NAME1, hDevice.stateTH);
				val.put(INELS_NAME2, hDevice.thermoTH);
				val.put(MIN_DISP, hDevice._2nd_stateTH);
				val.put(MAX_DISP, hDevice._2nd_thermoTH);
				val.put(PLACEMENT, hDevice.rele);
				val.put(UNIT, hDevice._2nd_rele);
				val.put(DECIMAL_DIGITS, ""+hDevice.heatControlType.ordinal());
	            break;
			// heatControl2 uses the same slots as heatControl3 but has no second state or thermo
			// address.
			case heatControl2 :
                hDevice = (HeatDevice)bdevice;
                val.put(INELS_NAME1, hDevice.stateTH);
				val.put(INELS_NAME2, hDevice.thermoTH);
				val.put(PLACEMENT, hDevice.rele);
				val.put(UNIT, hDevice._2nd_rele);
				val.put(DECIMAL_DIGITS, ""+hDevice.heatControlType.ordinal());
                break;
			// heatControl stores one relay and no UNIT value. Its heatControlType ordinal still
			// goes to DECIMAL_DIGITS.
			case heatControl :
                hDevice = (HeatDevice)bdevice;
                val.put(INELS_NAME1, hDevice.stateTH);
				val.put(INELS_NAME2, hDevice.thermoTH);
				val.put(PLACEMENT, hDevice.rele);
				val.put(DECIMAL_DIGITS, ""+hDevice.heatControlType.ordinal());
                break;
			// heatControl4 packs several values per column as comma lists. For example,
			// _RequiredThermAin "a" and _RequiredCoolThermAin "b" are stored as "a,b" in
			// INELS_NAME1. The reader splits on commas, so a value holding a comma would shift
			// every later part, and a null field is stored as the text null.
			case heatControl4 :
                hDevice = (HeatDevice)bdevice;
                val.put(INELS_NAME1, hDevice._RequiredThermAin+","+hDevice._RequiredCoolThermAin);
				val.put(INELS_NAME2, hDevice._ActualThermAin);
				val.put(MIN_DISP, hDevice._RequiredHeatDin);
				val.put(MAX_DISP, hDevice._RequiredCoolDin);
				// TYPE1 holds nine comma-separated parts in a fixed order. The last five are
				// booleans written as "true" or "false", which the reader parses with
				// Boolean.parseBoolean at positions 4 to 8.
				val.put(TYPE1, hDevice._ModeDin+","+hDevice._StatusDin+","+hDevice._Controller+","+hDevice._ControlTypeAout+","+
						hDevice.canControlHeat+","+hDevice.canControlCool+","+hDevice.hasNormalPlan+","+hDevice.hasHolidayPlan+","+hDevice.hasPublicHolidayPlan);
				// TYPE2 holds six parts; the reader always takes parts 0 to 3 and takes parts 4
				// and 5 only when more than four parts exist.
				val.put(TYPE2, hDevice._ControlOut+","+hDevice._ControlHCOut+","+hDevice._ControlManualOut+","+hDevice._ControlPlanOut+","+
						hDevice._ManualCoolThermAin+","+hDevice._ManualThermAin);				
				val.put(PLACEMENT, hDevice.rele);
				val.put(UNIT, hDevice._2nd_rele);
                break;
			case iSceneRele :
				ISceneRele isDevice = (ISceneRele) bdevice;
				val.put(INELS_NAME1, isDevice.adress);
				val.put(INELS_NAME2, isDevice.writeAdress);
				break;
			// rgb spreads its four addresses over INELS_NAME1, INELS_NAME2, TYPE1 and TYPE2. rgbV2
			// below puts lastColor in the first of these slots instead of a brightness address.
			case rgb :
				RgbDevice rDevice = (RgbDevice)bdevice;
				val.put(INELS_NAME1, rDevice.addressBrightness);
				val.put(INELS_NAME2, rDevice.addressRed);
				val.put(TYPE1, rDevice.addressGreen);
				val.put(TYPE2, rDevice.addressBlue);
                break;
			case rgbV2 :
				RgbV2Device rv2Device = (RgbV2Device)bdevice;
				val.put(INELS_NAME1, rv2Device.lastColor);
				val.put(INELS_NAME2, rv2Device.addressRed);
				val.put(TYPE1, rv2Device.addressGreen);
				val.put(TYPE2, rv2Device.addressBlue);
				break;
			// For an RF device only eID, firstAction and type are stored; secondAction and the
			// runtime state fields are not written.
			case rfDevice :
				RFDevice rfDevice = (RFDevice) bdevice;
				val.put(INELS_NAME1, rfDevice.eID);
				val.put(INELS_NAME2, rfDevice.firstAction);
				val.put(TYPE1, rfDevice.type);
				break;
			case twoStatePlan :
				TwoStatePlan tspDevice = (TwoStatePlan) bdevice;
				val.put(INELS_NAME1, tspDevice.adress);
				val.put(TYPE1, tspDevice.type);
				break;
			// twoState stores program in INELS_NAME1 and relay in PLACEMENT; the reader fetches
			// these two by column name.
			case twoState :
				TwoState twsDevice = (TwoState) bdevice;
				val.put(INELS_NAME1, twsDevice.program);
				val.put(PLACEMENT, twsDevice.relay);
				break;
			// tunableWhite keeps min and max in MIN_DISP and MAX_DISP and joins the six presets
			// with commas in TYPE2. For example, presets 10 to 60 are stored as
			// "10,20,30,40,50,60", and the reader splits and parses them back into six ints.
			case tunableWhite :
				TunableWhiteDevice tunableWhiteDevice = (TunableWhiteDevice) bdevice;
				val.put(INELS_NAME1, tunableWhiteDevice.addressColour);
				val.put(INELS_NAME2, tunableWhiteDevice.addressBrightness);
				val.put(MIN_DISP, tunableWhiteDevice.valueMin);
				val.put(MAX_DISP, tunableWhiteDevice.valueMax);
				val.put(TYPE2, tunableWhiteDevice.valuePreset1 + ","
						+ tunableWhiteDevice.valuePreset2 + ","
						+ tunableWhiteDevice.valuePreset3 + ","
						+ tunableWhiteDevice.valuePreset4 + ","
						+ tunableWhiteDevice.valuePreset5 + ","
						+ tunableWhiteDevice.valuePreset6);
				break;
		}

		// Every device type reaches this common part, so the cast requires bdevice to be a Device
		// whatever its type.
		val.put(NAME, ((Device)bdevice).name);
		val.put(ROW, ((Device)bdevice).row);
		val.put(COLUMN, ((Device)bdevice).column);
		if(enablePlacement != 0){
			val.put(DEVICE_TYPE, bdevice.deviceType.ordinal());
		}
		// readOnly is stored as a boolean; when reading, any positive READ_ONLY counts as true.
		val.put(READ_ONLY, ((Device)bdevice).readOnly);
		val.put(ID_ROOM, ((Device)bdevice).roomId);
		// The Uri returned by insert is not kept, so callers cannot learn the new row's _ID from
		// this method.
		cr.insert(CONTENT_URI, val);
	}

	/**
	 * Finds devices whose INELS_NAME1 equals the given address, leaving out the six listed types,
	 * and sorts them by room id in descending order. Each exclusion ends with " AND ", which joins
	 * it to the address condition, giving for example "device_type!=a AND … AND inels_name1='X'".
	 * A null inels is concatenated as null, so the condition compares against the quoted text
	 * 'null'.
	 */
	public static Device[] getEpsnetDevicesByInels(ContentResolver cr, String inels){
		String s = "";
		DeviceType[] dontShowDevicesList = new DeviceType[] {DeviceType.thermalsMeteo, DeviceType.meter, DeviceType.scenes, DeviceType.heatControl, DeviceType.heatControl2, DeviceType.heatControl3};
		for (int i = 0; i < dontShowDevicesList.length; i++)
			s += DEVICE_TYPE + "!=" + dontShowDevicesList[i].ordinal() + " AND ";

		// quotes are doubled to keep the SQL literal intact
		return getEpsnetDevices(cr, s + INELS_NAME1 + "='" + (inels == null ? null : inels.replace("'", "''")) +"'", ID_ROOM + " DESC");
	}
	/**
	 * Selects the devices in one row of one room, all types except thermalsMeteo, in the
	 * provider's default order.
	 */
	public static Device[] getEpsnetDevicesByRowAndRoom(ContentResolver cr, int row, int room){
		return getEpsnetDevices(cr, DEVICE_TYPE + "!=" + DeviceType.thermalsMeteo.ordinal() + " AND " + ROW + "=" + row + " AND " + ID_ROOM + "=" + room, null);
	}
	/**
	 * Room devices except zone, climms and scenes. prepareEpsnetDevices and prepareRFDevices build
	 * their address lists from this set.
	 */
	public static Device[] getEpsnetDevicesByRoom(ContentResolver cr, int room){
		String s = "";
		DeviceType[] dontShowDevicesList = new DeviceType[] {DeviceType.zone, DeviceType.climms, DeviceType.scenes};
		for (int i = 0; i < dontShowDevicesList.length; i++)
			s += DEVICE_TYPE + "!=" + dontShowDevicesList[i].ordinal() + " AND ";

		return getEpsnetDevices(cr, s + ID_ROOM + "=" + room, null);
	}
	/**
	 * All devices of a room except zones, sorted by ROW in ascending order.
	 */
	public static Device[] getEpsnetDevicesByRoomAll(ContentResolver cr, int room){
		return getEpsnetDevices(cr, DEVICE_TYPE + "!=" + DeviceType.zone.ordinal() + " AND " + ID_ROOM + "=" + room, ROW+" ASC");
	}
	/**
	 * Matches the name with COLLATE LOCALIZED, Android's locale-aware SQLite collation, so the
	 * comparison follows locale rules rather than byte equality. Zones are excluded, and quotes in
	 * the name are doubled below.
	 */
	public static Device[] getEpsnetDevicesByNameAndRoomId(ContentResolver cr, String name, int id_room){
		String s = "";
		DeviceType[] dontShowDevicesList = new DeviceType[] {DeviceType.zone};
		for (int i = 0; i < dontShowDevicesList.length; i++)
			s += DEVICE_TYPE + "!=" + dontShowDevicesList[i].ordinal() + " AND ";
		// quotes are doubled to keep the SQL literal intact
		return getEpsnetDevices(cr, s + ID_ROOM + "=" + id_room + " AND " + NAME + "='" + (name == null ? null : name.replace("'", "''")) + "' COLLATE LOCALIZED", null);
	}
	/**
	 * Selects every device whose type is not in types. For example, {zone, scenes} becomes
	 * "device_type!=z AND device_type!=s" once the trailing separator is cut. An empty array gives
	 * a null selection and so every row, which prepareDevices relies on.
	 */
	public static Device[] getEpsnetDevices(ContentResolver cr, DeviceType[] types){
		String listToHide = "";
		for (int i = 0; i < types.length; i++)
			listToHide += DEVICE_TYPE + "!=" + types[i].ordinal() + " AND ";

		if (!listToHide.isEmpty())
			listToHide = listToHide.substring(0, listToHide.lastIndexOf(" AND "));
		else
			listToHide = null;

		return getEpsnetDevices(cr, listToHide, null);
	}
	/**
	 * Built the same way as the method above, but with = instead of !=. An empty array again gives
	 * a null selection and returns every row.
	 */
	public static Device[] getEpsnetDevicesByType(ContentResolver cr, DeviceType[] types){
		String listToShow = "";
		for (int i = 0; i < types.length; i++)
			listToShow += DEVICE_TYPE + "=" + types[i].ordinal() + " AND ";

		if (!listToShow.isEmpty())
			listToShow = listToShow.substring(0, listToShow.lastIndexOf(" AND "));
		else
			listToShow = null;
		return getEpsnetDevices(cr, listToShow, null);
	}
	/**
	 * Excludes the listed types within one room. The room condition is appended only when at least
	 * one type is given, so an empty array selects all rows of every room. For example, {zone}
	 * with room 4 gives "device_type!=z AND id_room=4".
	 */
	public static Device[] getEpsnetDevicesByRoomAndType(ContentResolver cr, DeviceType[] types, int room){
		String listToHide = "";
		for (int i = 0; i < types.length; i++)
			listToHide += DEVICE_TYPE + "!=" + types[i].ordinal() + " AND ";

		if (!listToHide.isEmpty()){
			listToHide = listToHide.substring(0, listToHide.lastIndexOf(" AND "));
			listToHide = listToHide.concat(" AND "+ ID_ROOM + "=" + room);
		}else{
			listToHide = null;
		}

		return getEpsnetDevices(cr, listToHide, null);
	}

	public static Device[] getEpsnetDevicesByRoomAndTypeNegative(ContentResolver cr, DeviceType[] types, int room){
		// An empty type array returns an empty result without querying the provider.
		if (types.length == 0)
			return new Device[0];

		String listToShow = "(";
		for (DeviceType type : types) {
			if (type != DeviceType.twoStatePlan) {
				listToShow += DEVICE_TYPE + "=" + type.ordinal() + " OR ";
			} else {
				listToShow = DEVICE_TYPE + "=" + type.ordinal();
			}
		}

		if (!listToShow.isEmpty()){
			if (listToShow.contains("OR")){
				listToShow = listToShow.substring(0, listToShow.lastIndexOf(" OR "));
				listToShow = listToShow.concat(") AND "+ ID_ROOM + "=" + room);
			}
		} else {
			listToShow = null;
		}

		return getEpsnetDevices(cr, listToShow, null);
	}

	/**
	 * Selects the writable devices of the listed types in one room. For example, {a, b} with room
	 * 3 gives "(device_type=a OR device_type=b) AND id_room=3 AND read_only=0". An empty array
	 * returns an empty result without a query.
	 */
	public static Device[] getEpsnetDevicesToWrite(ContentResolver cr, DeviceType[] types, int room){
		if (types.length == 0)
			return new Device[0];

		String listToShow = "(";
		for (int i = 0; i < types.length; i++)
			listToShow += DEVICE_TYPE + "=" + types[i].ordinal() + " OR ";

		if (!listToShow.isEmpty()){
			// The parentheses keep the OR group together. AND binds tighter than OR in SQL, so
			// without them the room and read_only limits would apply only to the last type.
			listToShow = listToShow.substring(0, listToShow.lastIndexOf(" OR "));
			listToShow = listToShow.concat(") AND "+ ID_ROOM + "=" + room);
			listToShow = listToShow.concat(" AND "+ READ_ONLY + "=0");
		}else{
			listToShow = null;
		}

		return getEpsnetDevices(cr, listToShow, null);
	}
	
	
	/**
	 * Selects the read-only devices of one room whose type is none of those given. For example,
	 * {a, b} with room 3 gives "(device_type!=a AND device_type!=b) AND id_room=3 AND
	 * read_only=1". An empty array returns an empty result without a query.
	 */
	public static Device[] getEpsnetDevicesToRead(ContentResolver cr, DeviceType[] types, int room){
		if (types.length == 0)
			return new Device[0];

		String listToShow = "(";
		for (int i = 0; i < types.length; i++)
			listToShow += DEVICE_TYPE + "!=" + types[i].ordinal() + " AND ";

		if (!listToShow.isEmpty()){
			listToShow = listToShow.substring(0, listToShow.lastIndexOf(" AND "));
			listToShow = listToShow.concat(") AND "+ ID_ROOM + "=" + room);
			listToShow = listToShow.concat(" AND "+ READ_ONLY + "=1");
		}else{
			listToShow = null;
		}

		return getEpsnetDevices(cr, listToShow, null);
	}

	
	/**
	 * Central reader behind every public query. It runs the 19-column projection, builds a plain
	 * Device only to get the id, room and type, lets the switch create and fill the matching
	 * subclass from the type's slots, and then sets the common fields. The indices follow the
	 * projection order, not the order of the constants: 9 is KOEF_MULT, 10 MAX_DISP, 11
	 * DECIMAL_DIGITS, 12 KOEF_ADD, 13 UNIT, 14 TYPE1, 15 TYPE2, 16 READ_ONLY and 17 PLACEMENT.
	 * Reordering the projection shifts every index below.
	 */
	private static Device[] getEpsnetDevices(ContentResolver cr, String where, String ordering){
		Cursor cursor = cr.query(CONTENT_URI, new String[] {
				_ID,
				ID_ROOM,
				DEVICE_TYPE,
				NAME,
				INELS_NAME1,
				INELS_NAME2,
				ROW,
				COLUMN,
				MIN_DISP,
				KOEF_MULT,
				MAX_DISP,
				DECIMAL_DIGITS,
				KOEF_ADD,
				UNIT,
				TYPE1,
				TYPE2,
				READ_ONLY,
				PLACEMENT,
				ABS_PATH
				},
				where, null, ordering);
		Device[] devices = new Device[cursor.getCount()];

		int i = 0;
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					// This temporary Device only supplies the id, room and type to the subclass
					// constructors; it is never stored.
					Device device = new Device(cursor.getInt(0), cursor.getInt(1), DeviceType.values()[cursor.getInt(2)]);

					Device eDevice;
					// Every branch assigns eDevice, which lets the common code after the switch
					// use it. scenes, meter and shutters_v2 are listed after default but still
					// match their own cases.
					switch (device.deviceType)
					{
						// thermalsMeteo rows are thermals that insertDevice saved with isOut above
						// 1, so isOut is restored here from PLACEMENT (17).
						case thermalsMeteo:
							eDevice = new ThermoDevice(device.id, device.roomId, device.deviceType);
							((ThermoDevice) eDevice).isOut = cursor.getInt(17);
							((ThermoDevice) eDevice).adress = cursor.getString(4);
		            		((ThermoDevice) eDevice).type = cursor.getString(14);
		            		// The numeric slots are parsed from text. On the first failure,
		            		// whether from null or non-numeric text, the error is logged and the
		            		// rest of the block is skipped. Fields assigned before the failure
		            		// keep their parsed values, the later ones keep their defaults, and
		            		// the device is still returned.
		            		try{
		            			((ThermoDevice) eDevice).minDisp = Double.valueOf(cursor.getString(8));
		            			((ThermoDevice) eDevice).maxDisp = Double.valueOf(cursor.getString(10));
		            			((ThermoDevice) eDevice).koefAdd = Double.valueOf(cursor.getString(12));
		            			((ThermoDevice) eDevice).koefMulti = Double.valueOf(cursor.getString(9));
		            			((ThermoDevice) eDevice).decimalDigits = Integer.valueOf(cursor.getString(11));
		            			((ThermoDevice) eDevice).unit = cursor.getString(13);
		            			((ThermoDevice) eDevice).customize = cursor.getString(15);
		            		}catch(Exception e){
		            			Log.e("thermalsMeteo", ""+e);
		            		}
	            		break;
						case thermals:
							// thermals rows always get isOut 1, whatever PLACEMENT holds, which
							// matches insertDevice writing PLACEMENT only for values above 1.
							eDevice = new ThermoDevice(device.id, device.roomId, device.deviceType);
							((ThermoDevice) eDevice).isOut = 1;
							((ThermoDevice) eDevice).adress = cursor.getString(4);
		            		((ThermoDevice) eDevice).type = cursor.getString(14);
		            		try{
		            			((ThermoDevice) eDevice).minDisp = Double.valueOf(cursor.getString(8));
		            			((ThermoDevice) eDevice).maxDisp = Double.valueOf(cursor.getString(10));
		            			((ThermoDevice) eDevice).koefAdd = Double.valueOf(cursor.getString(12));
		            			((ThermoDevice) eDevice).koefMulti = Double.valueOf(cursor.getString(9));
		            			((ThermoDevice) eDevice).decimalDigits = Integer.valueOf(cursor.getString(11));
		            			((ThermoDevice) eDevice).unit = cursor.getString(13);
		            			((ThermoDevice) eDevice).customize = cursor.getString(15);
		            		}catch(Exception e){
		            			Log.e("thermals", ""+e);
		            		}
	            		break;
						// Reads back the three RF slots written by insertDevice: eID from 4,
						// firstAction from 5 and type from 14.
						case rfDevice :
							eDevice = new RFDevice(device.id, device.roomId, device.deviceType);
	            			((RFDevice) eDevice).eID = cursor.getString(4);
	            			((RFDevice) eDevice).firstAction = cursor.getString(5);
	            			((RFDevice) eDevice).type = cursor.getString(14);
	            			break;
						// The read address comes from INELS_NAME1, the write address from
						// INELS_NAME2 and the value type from TYPE1.
						case iSceneRele :
							eDevice = new ISceneRele(device.id, device.roomId, device.deviceType);
							((ISceneRele) eDevice).adress = cursor.getString(4);
							((ISceneRele) eDevice).writeAdress = cursor.getString(5);
							((ISceneRele) eDevice).type = cursor.getString(14);
							break;
						case shutters:
	                		eDevice = new ShutterDevice(device.id, device.roomId, device.deviceType);
	                		((ShutterDevice) eDevice).addressUp = cursor.getString(4);
	                		((ShutterDevice) eDevice).addressDown = cursor.getString(5);
	                		((ShutterDevice) eDevice).typeDown = cursor.getString(15);
	                		((ShutterDevice) eDevice).typeUp = cursor.getString(14);
	                		break;
	                	case rgb :
	                		eDevice = new RgbDevice(device.id, device.roomId, device.deviceType);
	                		((RgbDevice) eDevice).addressBrightness = cursor.getString(4);
	                		((RgbDevice) eDevice).addressRed = cursor.getString(5);
	                		((RgbDevice) eDevice).addressGreen = cursor.getString(14);
	                		((RgbDevice) eDevice).addressBlue = cursor.getString(15);
	                		break;
	                	case rgbV2 :
	                		eDevice = new RgbV2Device(device.id, device.roomId, device.deviceType);
	                		((RgbV2Device) eDevice).lastColor = cursor.getString(4);
	                		((RgbV2Device) eDevice).addressRed = cursor.getString(5);
	                		((RgbV2Device) eDevice).addressGreen = cursor.getString(14);
	                		((RgbV2Device) eDevice).addressBlue = cursor.getString(15);
	                		break;
	                	// Same mapping as getClimmDeviceByRoom: the ClimmType ordinal comes from
	                	// TYPE1 and the climm is looked up by the id in INELS_NAME1.
	                	case climms :
	                		eDevice = new ClimmDevice(device.id, device.roomId, device.deviceType);
	                		((ClimmDevice) eDevice).type = ClimmType.values()[cursor.getInt(14)];
	                		((ClimmDevice) eDevice).climm = ClimmMeta.getClimm(cr,cursor.getInt(4));
	                		break;
	                	case heatControl4 :
	                		eDevice = new HeatDevice(device.id, device.roomId, device.deviceType);
	                		// INELS_NAME1 "a,b" gives the required heating address "a" and the
	                		// cooling address "b"; a single value leaves _RequiredCoolThermAin
	                		// null.
	                		String[] input = cursor.getString(4).split(",");
	                		((HeatDevice) eDevice)._RequiredThermAin = input[0];
	                		if(input.length>1){
	                			((HeatDevice) eDevice)._RequiredCoolThermAin = input[1];
	                		}
		                	((HeatDevice) eDevice)._ActualThermAin = cursor.getString(5);
		                	((HeatDevice) eDevice)._RequiredHeatDin = cursor.getString(8);
		                	((HeatDevice) eDevice)._RequiredCoolDin = cursor.getString(10);
		                	// TYPE1 must split into at least three parts and TYPE2 into at least
		                	// four, or indexing throws ArrayIndexOutOfBoundsException. The later
		                	// parts are optional and guarded by the length checks below. Rows
		                	// written by insertDevice always carry nine and six parts, so all
		                	// flags are read; shorter rows keep the default true flags.
		                	input = cursor.getString(14).split(",");
		                	String[] input2 = cursor.getString(15).split(",");
		                	((HeatDevice) eDevice)._ModeDin = input[0];
		                	((HeatDevice) eDevice)._StatusDin = input[1];
		                	((HeatDevice) eDevice)._Controller = input[2];
		                	if(input.length > 3){
		                		((HeatDevice) eDevice)._ControlTypeAout = input[3];
		                	}
		                	if(input.length > 4){
		                		((HeatDevice) eDevice).canControlHeat = Boolean.parseBoolean(input[4]);
		                		((HeatDevice) eDevice).canControlCool = Boolean.parseBoolean(input[5]);
		                	}
		                	if(input.length > 6){
		                		((HeatDevice) eDevice).hasNormalPlan = Boolean.parseBoolean(input[6]);
		                		((HeatDevice) eDevice).hasHolidayPlan = Boolean.parseBoolean(input[7]);
		                		((HeatDevice) eDevice).hasPublicHolidayPlan = Boolean.parseBoolean(input[8]);
		                	}
		                	((HeatDevice) eDevice)._ControlOut = input2[0];
		                	((HeatDevice) eDevice)._ControlHCOut = input2[1];
		                	((HeatDevice) eDevice)._ControlManualOut = input2[2];
		                	((HeatDevice) eDevice)._ControlPlanOut = input2[3];
		                	if(input2.length > 4){
		                		((HeatDevice) eDevice)._ManualCoolThermAin = input2[4];
		                		((HeatDevice) eDevice)._ManualThermAin = input2[5];
		                	}
		    				((HeatDevice) eDevice).rele = cursor.getString(17);
		    				((HeatDevice) eDevice)._2nd_rele = cursor.getString(13);
	                		break;
	                	// The second circuit's addresses come from MIN_DISP (8) and MAX_DISP (10).
	                	// addressesRead and addressesWrite come from TYPE1 and TYPE2, which
	                	// updateHeatType3 fills with comma lists.
	                	case heatControl3 :
	                		eDevice = new HeatDevice(device.id, device.roomId, device.deviceType);
	                		((HeatDevice) eDevice).stateTH = cursor.getString(4);
		                	((HeatDevice) eDevice).thermoTH = cursor.getString(5);
		                	((HeatDevice) eDevice)._2nd_stateTH = cursor.getString(8);
		                	((HeatDevice) eDevice)._2nd_thermoTH = cursor.getString(10);
		                	((HeatDevice) eDevice).addressesRead = cursor.getString(14);
		                	((HeatDevice) eDevice).addressesWrite = cursor.getString(15);
		                	((HeatDevice) eDevice).rele = cursor.getString(17);
		                	((HeatDevice) eDevice)._2nd_rele = cursor.getString(13);
		                	// DECIMAL_DIGITS holds the TypeOfHeatControl ordinal as text, so "1"
		                	// gives both given the enum order classic, both, hc, ch. A null value
		                	// keeps the default classic.
		                	if(cursor.getString(11)!=null)
		                		((HeatDevice) eDevice).heatControlType = HeatDevice.TypeOfHeatControl.values()[Integer.valueOf(cursor.getString(11))];
	                		break;
	                	case heatControl2 :
	                		eDevice = new HeatDevice(device.id, device.roomId, device.deviceType);
	                		((HeatDevice) eDevice).stateTH = cursor.getString(4);
		                	((HeatDevice) eDevice).thermoTH = cursor.getString(5);
		                	((HeatDevice) eDevice).addressesRead = cursor.getString(14);
		                	((HeatDevice) eDevice).addressesWrite = cursor.getString(15);
		                	((HeatDevice) eDevice).rele = cursor.getString(17);
		                	((HeatDevice) eDevice)._2nd_rele = cursor.getString(13);
		                	if(cursor.getString(11)!=null)
		                		((HeatDevice) eDevice).heatControlType = HeatDevice.TypeOfHeatControl.values()[Integer.valueOf(cursor.getString(11))];
	                		break;
	                	case heatControl :
	                		eDevice = new HeatDevice(device.id, device.roomId, device.deviceType);
	                		((HeatDevice) eDevice).stateTH = cursor.getString(4);
		                	((HeatDevice) eDevice).thermoTH = cursor.getString(5);
		                	((HeatDevice) eDevice).addressesRead = cursor.getString(14);
		                	((HeatDevice) eDevice).addressesWrite = cursor.getString(15);
		                	((HeatDevice) eDevice).rele = cursor.getString(17);
		                	if(cursor.getString(11)!=null)
		                		((HeatDevice) eDevice).heatControlType = HeatDevice.TypeOfHeatControl.values()[Integer.valueOf(cursor.getString(11))];
	                		break;
	                	// These two values are looked up by column name; they resolve to the same
	                	// values as indices 17 and 4.
	                	case twoState:
	                		eDevice = new TwoState(device.id, device.roomId, device.deviceType);
	                		((TwoState) eDevice).relay = cursor.getString(cursor.getColumnIndex(PLACEMENT));
	                		((TwoState) eDevice).program = cursor.getString(cursor.getColumnIndex(INELS_NAME1));
	                		break;
	                	case twoStatePlan:
	                		eDevice = new TwoStatePlan(device.id, device.roomId, device.deviceType);
	                		((TwoStatePlan) eDevice).adress = cursor.getString(4);
		                	((TwoStatePlan) eDevice).type = cursor.getString(14);
		                	break;
	                	// Null or empty min, max and preset text is skipped, so those fields keep
	                	// 0. Once TYPE2 is non-empty it must hold at least six comma parts, each
	                	// an integer.
	                	case tunableWhite:
	                		eDevice = new TunableWhiteDevice(device.id, device.roomId, device.deviceType);
	                		((TunableWhiteDevice) eDevice).addressColour = cursor.getString(4);
	                		((TunableWhiteDevice) eDevice).addressBrightness = cursor.getString(5);
							if (!TextUtils.isEmpty(cursor.getString(8))) {
								((TunableWhiteDevice) eDevice).valueMin = Integer.valueOf(cursor.getString(8));
							}
							if (!TextUtils.isEmpty(cursor.getString(10))) {
								((TunableWhiteDevice) eDevice).valueMax = Integer.valueOf(cursor.getString(10));
							}
							if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(TYPE2)))) {
								String[] inputParts = cursor.getString(cursor.getColumnIndex(TYPE2)).split(",");
								((TunableWhiteDevice) eDevice).valuePreset1 = Integer.valueOf(inputParts[0]);
								((TunableWhiteDevice) eDevice).valuePreset2 = Integer.valueOf(inputParts[1]);
								((TunableWhiteDevice) eDevice).valuePreset3 = Integer.valueOf(inputParts[2]);
								((TunableWhiteDevice) eDevice).valuePreset4 = Integer.valueOf(inputParts[3]);
								((TunableWhiteDevice) eDevice).valuePreset5 = Integer.valueOf(inputParts[4]);
								((TunableWhiteDevice) eDevice).valuePreset6 = Integer.valueOf(inputParts[5]);
							}
	                		break;
						// needBar is set only when the value type is exactly "REAL" and the device
						// is lamps, lights or blank; the null check keeps equals from being called
						// on a missing type.
						default:
							eDevice = new EpsnetDevice(device.id, device.roomId, device.deviceType);
		                	((EpsnetDevice) eDevice).adress = cursor.getString(4);
		                	((EpsnetDevice) eDevice).type = cursor.getString(14);
		                	if(((EpsnetDevice) eDevice).type!=null && ((EpsnetDevice) eDevice).type.equals("REAL")){
		            			switch (eDevice.deviceType)
				            	{
				            		case lamps :
				            		case lights :
				            		case blank :
				            			((EpsnetDevice) eDevice).needBar = true;
				            			break;
				            	}
		            		}
		                	break;
						case scenes :
							eDevice = new SceneDevice(device.id, device.roomId,device.deviceType);
							((SceneDevice) eDevice).addresses = cursor.getString(4);
		                	((SceneDevice) eDevice).abs_path = cursor.getString(5);
		                	break;
						// Unlike the thermal branches, the meter parses its numbers without a try
						// block, so null or bad text throws out of this method; the finally block
						// still closes the cursor.
						case meter :
							eDevice = new MeteoDevice(device.id, device.roomId,device.deviceType);

							((MeteoDevice) eDevice).minDisp = Double.valueOf(cursor.getString(8));
	            			((MeteoDevice) eDevice).maxDisp = Double.valueOf(cursor.getString(10));
	            			((MeteoDevice) eDevice).koefAdd = Double.valueOf(cursor.getString(12));
	            			((MeteoDevice) eDevice).koefMulti = Double.valueOf(cursor.getString(9));
	            			((MeteoDevice) eDevice).decimalDigits = Integer.valueOf(cursor.getString(11));
	            			((MeteoDevice) eDevice).unit = cursor.getString(13);

	            			((MeteoDevice) eDevice).adress = cursor.getString(4);
		            		((MeteoDevice) eDevice).type = cursor.getString(14);
		                	break;
						// The switch addresses come from TYPE1 and TYPE2 and the tear address from
						// UNIT (13), mirroring insertDevice.
						case shutters_v2 :
							eDevice = new ShutterV2Device(device.id, device.roomId,device.deviceType);
	                		((ShutterV2Device) eDevice).addressUp = cursor.getString(4);
	                		((ShutterV2Device) eDevice).addressDown = cursor.getString(5);
	                		((ShutterV2Device) eDevice).addressUpSwitch = cursor.getString(14);
	                		((ShutterV2Device) eDevice).addressDownSwitch = cursor.getString(15);
	                		((ShutterV2Device) eDevice).addressTear = cursor.getString(13);
	                		break;
					}

					
					// roomId is set again from the same column the constructor already used; the
					// name, row, column and readOnly fill the Device-level fields shared by all
					// types.
					eDevice.roomId = cursor.getInt(1);
					eDevice.name = cursor.getString(3);
					eDevice.row = cursor.getInt(6);
					eDevice.column = cursor.getInt(7);
					eDevice.readOnly = cursor.getInt(16) > 0 ? true : false;
					devices[i]=eDevice;
					i++;
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}
		return devices;
	}

	/**
	 * Gives a device a default display row by type, for example gate and garage get 2, scenes and
	 * heatControl 1 to 3 get 5, and twoStatePlan gets 6. Types without a case keep -1, yet
	 * updateRow still runs and writes that unchanged value back.
	 */
	private static void assingRow(ContentResolver cr, Device device){
		//asign only in case that there is not asigned to any row
		if(device.row!=-1) return;
		switch (device.deviceType){
			case airing:
			case meter:
			case heating:
			case conditioning:
			case dehumidify:
			case thermals:
			case thermalsMeteo:
				device.row = 1;
				break;
			case gate:
			case garage:
				device.row = 2;
				break;
			case on_off:
				device.row = 3;
				break;
			case scenes:
			case heatControl:
			case heatControl2:
			case heatControl3:
				device.row = 5;
				break;
			case rgb:
			case watering:
			case lamps:
			case lights:
			case rfDevice:
			case shutters:
			case shutters_v2:
				device.row = 0;
				break;
			case twoStatePlan:
				device.row = 6;
				break;
		}
		//setting updated value
		updateRow(cr, device);
	}

	/**
	 * Updates only ROW, and only on the row whose _ID equals device.id.
	 */
	private static void updateRow(ContentResolver cr, Device device){
		ContentValues val = new ContentValues();
		val.put(ROW, device.row);
		cr.update(CONTENT_URI, val,  _ID + "="+device.id, null);
	}

	/**
	 * Post-processes every stored device. The empty type array makes getEpsnetDevices use a null
	 * selection, so all rows are returned. The export is loaded once, before the loop, because
	 * assignInelsType asks client.Type for addresses. Each device first gets its row and then its
	 * type, and each step issues its own update.
	 */
	public static void prepareDevices(ContentResolver cr){
		EpsnetClient client = new EpsnetClient();
		client.loadExportPub();

		Device[] devices = getEpsnetDevices(cr, new DeviceType[] {});
		for (Device device : devices)
		{
			assingRow(cr, device);
			assignInelsType(cr, device, client);
		}
	}

	/**
	 * Works per type. Shutters and plain EpsnetDevices get value types from client.Type;
	 * heatControl 1 to 3 derive address names from stateTH and store them in TYPE1 and TYPE2;
	 * heatControl4 and the other listed types are left unchanged. The default cast means any
	 * unlisted type must be an EpsnetDevice.
	 */
	private static void assignInelsType(ContentResolver cr, Device device, EpsnetClient client){
		switch (device.deviceType){
			case shutters:
				ShutterDevice shDevice = (ShutterDevice)device;
				shDevice.typeUp = client.Type(shDevice.addressUp);
				shDevice.typeDown = client.Type(shDevice.addressDown);
				updateShuttersType(cr, device);
				break;
			case heatControl4:
				break;
			case heatControl3:
				HeatDevice hDevice3 = (HeatDevice)device;
				String adress3 = "";
                String adress3_2nd = "";
                // The base name is stateTH without the "_StateTH" suffix, or otherwise with
                // "_StateTC" removed. For example, "HC1_StateTH" gives "HC1"; a value with neither
                // suffix stays unchanged. String.replace removes every occurrence, not just the
                // suffix.
                if(hDevice3.stateTH.endsWith("_StateTH")){
                	adress3 = hDevice3.stateTH.replace("_StateTH", "");
                }else{
                	adress3 = hDevice3.stateTH.replace("_StateTC", "");
                }
                if(hDevice3._2nd_stateTH.endsWith("_StateTH")){
                	adress3_2nd= hDevice3._2nd_stateTH.replace("_StateTH", "");
                }else{
                	adress3_2nd = hDevice3._2nd_stateTH.replace("_StateTC", "");
                }
                Log.e(adress3, adress3_2nd);
                
                // The first set of names is built only for both and hc, and the second set, from
                // the _2nd_stateTH base, only for both and ch; classic fills neither. From the
                // base "HC1", _StateM becomes "HC1_StateM" and ONOFF becomes "HC1_OnOFF", with
                // that exact capitalisation.
                if(hDevice3.heatControlType.equals(HeatDevice.TypeOfHeatControl.both) || hDevice3.heatControlType.equals(HeatDevice.TypeOfHeatControl.hc)){
	                hDevice3._StateM = adress3.concat("_StateM");
	                hDevice3._StateU = adress3.concat("_StateU");
	                hDevice3._StateN = adress3.concat("_StateN");
	                hDevice3._StateK = adress3.concat("_StateK");
	                hDevice3._StateVMode = adress3.concat("_StateVMode");
	                hDevice3._StateOnOFF = adress3.concat("_StateOnOFF");
	                
	                hDevice3._VM = adress3.concat("_VM");
	                hDevice3._VU = adress3.concat("_VU");
	                hDevice3._VN = adress3.concat("_VN");
	                hDevice3._VK = adress3.concat("_VK");
	                hDevice3.RES = adress3.concat("_RES");
	                hDevice3.ONOFF = adress3.concat("_OnOFF");
                }
                
                if(hDevice3.heatControlType.equals(HeatDevice.TypeOfHeatControl.both) || hDevice3.heatControlType.equals(HeatDevice.TypeOfHeatControl.ch)){
	                hDevice3._2nd_StateM = adress3_2nd.concat("_StateM");
	                hDevice3._2nd_StateU = adress3_2nd.concat("_StateU");
	                hDevice3._2nd_StateN = adress3_2nd.concat("_StateN");
	                hDevice3._2nd_StateK = adress3_2nd.concat("_StateK");
	                hDevice3._2nd_StateVMode = adress3_2nd.concat("_StateVMode");
	                hDevice3._2nd_StateOnOFF = adress3_2nd.concat("_StateOnOFF");
	                
	                hDevice3._2nd_VM = adress3_2nd.concat("_VM");
	                hDevice3._2nd_VU = adress3_2nd.concat("_VU");
	                hDevice3._2nd_VN = adress3_2nd.concat("_VN");
	                hDevice3._2nd_VK = adress3_2nd.concat("_VK");
	                hDevice3._2nd_RES = adress3_2nd.concat("_RES");
	                hDevice3._2nd_ONOFF = adress3_2nd.concat("_OnOFF");
                }
                updateHeatType3(cr, hDevice3);
				break;
			// heatControl2 builds both sets from one base, with "_2nd_" inserted for the second
			// set: "HC1" gives "HC1_StateM" and "HC1_2nd_StateM".
			case heatControl2:
				HeatDevice hDevice2 = (HeatDevice)device;
				String adress2;
				if(hDevice2.stateTH.endsWith("_StateTH")){
					adress2 = hDevice2.stateTH.replace("_StateTH", "");
				}else{
					adress2 = hDevice2.stateTH.replace("_StateTC", "");
				}
				hDevice2._StateM = adress2.concat("_StateM");
				hDevice2._StateU = adress2.concat("_StateU");
				hDevice2._StateN = adress2.concat("_StateN");
				hDevice2._StateK = adress2.concat("_StateK");
				hDevice2._StateVMode = adress2.concat("_StateVMode");
				hDevice2._StateOnOFF = adress2.concat("_StateOnOFF");
				hDevice2._2nd_StateM = adress2.concat("_2nd_StateM");
				hDevice2._2nd_StateU = adress2.concat("_2nd_StateU");
				hDevice2._2nd_StateN = adress2.concat("_2nd_StateN");
				hDevice2._2nd_StateK = adress2.concat("_2nd_StateK");
				hDevice2._2nd_StateVMode = adress2.concat("_2nd_StateVMode");
				hDevice2._2nd_StateOnOFF = adress2.concat("_2nd_StateOnOFF");

				hDevice2._VM = adress2.concat("_VM");
				hDevice2._VU = adress2.concat("_VU");
				hDevice2._VN = adress2.concat("_VN");
				hDevice2._VK = adress2.concat("_VK");
				hDevice2.RES = adress2.concat("_RES");
				hDevice2.ONOFF = adress2.concat("_OnOFF");
				hDevice2._2nd_VM = adress2.concat("_2nd_VM");
				hDevice2._2nd_VU = adress2.concat("_2nd_VU");
				hDevice2._2nd_VN = adress2.concat("_2nd_VN");
				hDevice2._2nd_VK = adress2.concat("_2nd_VK");
				hDevice2._2nd_RES = adress2.concat("_2nd_RES");
				hDevice2._2nd_ONOFF = adress2.concat("_2nd_OnOFF");
				updateHeatType2(cr, hDevice2);
				break;
			// The single-circuit control gets five state names and five value names and no on/off
			// address.
			case heatControl:
				HeatDevice hDevice = (HeatDevice)device;
				String adress;
				if(hDevice.stateTH.endsWith("_StateTH")){
					adress = hDevice.stateTH.replace("_StateTH", "");
				}else{
					adress = hDevice.stateTH.replace("_StateTC", "");
				}
				hDevice._StateM = adress.concat("_StateM");
				hDevice._StateU = adress.concat("_StateU");
				hDevice._StateN = adress.concat("_StateN");
				hDevice._StateK = adress.concat("_StateK");
				hDevice._StateVMode = adress.concat("_StateVMode");
				hDevice._VM = adress.concat("_VM");
				hDevice._VU = adress.concat("_VU");
				hDevice._VN = adress.concat("_VN");
				hDevice._VK = adress.concat("_VK");
				hDevice.RES = adress.concat("_RES");

				updateHeatType(cr, hDevice);				
				break;
			case twoState:
				break;
			case twoStatePlan:
				break;
			case climms:
				break;
			case scenes:
				break;
			case rgb:
				break;
			case rgbV2:
				break;
			case shutters_v2:
				break;
			case rfDevice:
				break;
			// A plain device's value type is looked up by its address and stored in TYPE1 through
			// updateType.
			default :
				EpsnetDevice eDevice = (EpsnetDevice)device;
				eDevice.type = client.Type(eDevice.adress);
				updateType(cr, device);
				break;
		}

	}

	/**
	 * Overwrites TYPE1 and TYPE2 with the value types of the up and down addresses, the same slots
	 * insertDevice used for shutters.
	 */
	private static void updateShuttersType(ContentResolver cr, Device device){

		ContentValues val = new ContentValues();
		ShutterDevice shDevice = (ShutterDevice)device;
		val.put(TYPE1, shDevice.typeUp);
		val.put(TYPE2, shDevice.typeDown);

		cr.update(CONTENT_URI, val,  _ID + "="+device.id, null);
	}

	/**
	 * For both, each column gets twelve comma-separated names, first set then second; for hc, only
	 * the six names of the first set; for ch, only the six of the second; for classic, nothing is
	 * put. The reader later loads these columns into addressesRead and addressesWrite, and the
	 * prepare* methods split them on commas.
	 */
	private static void updateHeatType3(ContentResolver cr, HeatDevice device){
		ContentValues val = new ContentValues();
		if (device.heatControlType.equals(HeatDevice.TypeOfHeatControl.both)) {
			val.put(TYPE1, device._StateM + "," + device._StateU + ","
					+ device._StateN + "," + device._StateK + ","
					+ device._StateVMode + "," + device._StateOnOFF + ","
					+ device._2nd_StateM + "," + device._2nd_StateU + ","
					+ device._2nd_StateN + "," + device._2nd_StateK + ","
					+ device._2nd_StateVMode + "," + device._2nd_StateOnOFF);
			val.put(TYPE2, device._VM + "," + device._VU + "," + device._VN
					+ "," + device._VK + "," + device.RES + ","
					+ device.ONOFF + "," + device._2nd_VM + ","
					+ device._2nd_VU + "," + device._2nd_VN + ","
					+ device._2nd_VK + "," + device._2nd_RES + ","
					+ device._2nd_ONOFF);
		} else if (device.heatControlType.equals(HeatDevice.TypeOfHeatControl.hc)) {
			val.put(TYPE1, device._StateM + "," + device._StateU + ","
					+ device._StateN + "," + device._StateK + ","
					+ device._StateVMode + "," + device._StateOnOFF);
			val.put(TYPE2, device._VM + "," + device._VU + "," + device._VN
					+ "," + device._VK + "," + device.RES + "," + device.ONOFF);
		} else if (device.heatControlType.equals(HeatDevice.TypeOfHeatControl.ch)) {
			val.put(TYPE1, device._2nd_StateM + "," + device._2nd_StateU + ","
					+ device._2nd_StateN + "," + device._2nd_StateK + ","
					+ device._2nd_StateVMode + "," + device._2nd_StateOnOFF);
			val.put(TYPE2, device._2nd_VM + "," + device._2nd_VU + ","
					+ device._2nd_VN + "," + device._2nd_VK + ","
					+ device._2nd_RES + "," + device._2nd_ONOFF);

		}

		cr.update(CONTENT_URI, val, _ID + "=" + device.id, null);
	}
	/**
	 * Always writes twelve names per column, because heatControl2 always has both sets.
	 */
	private static void updateHeatType2(ContentResolver cr, HeatDevice device){
		ContentValues val = new ContentValues();
		val.put(TYPE1, device._StateM + "," + device._StateU + "," + device._StateN + "," + device._StateK + "," + device._StateVMode + "," + device._StateOnOFF +
				"," + device._2nd_StateM + "," + device._2nd_StateU + "," + device._2nd_StateN + "," + device._2nd_StateK + "," + device._2nd_StateVMode + "," + device._2nd_StateOnOFF);
		val.put(TYPE2, device._VM + "," + device._VU + "," + device._VN + "," + device._VK + "," + device.RES + "," + device.ONOFF +
				"," + device._2nd_VM + "," + device._2nd_VU + "," + device._2nd_VN + "," + device._2nd_VK + "," + device._2nd_RES + "," + device._2nd_ONOFF);

		cr.update(CONTENT_URI, val,  _ID + "="+device.id, null);
	}
	
	/**
	 * Writes five names per column, for example
	 * "HC1_StateM,HC1_StateU,HC1_StateN,HC1_StateK,HC1_StateVMode" for the base "HC1".
	 */
	private static void updateHeatType(ContentResolver cr, HeatDevice device){

		ContentValues val = new ContentValues();
		val.put(TYPE1, device._StateM + "," + device._StateU + "," + device._StateN + "," + device._StateK + "," + device._StateVMode);
		val.put(TYPE2, device._VM + "," + device._VU + "," + device._VN + "," + device._VK + "," + device.RES);

		cr.update(CONTENT_URI, val,  _ID + "="+device.id, null);
	}

	/**
	 * Only TYPE1 is updated; the cast requires an EpsnetDevice.
	 */
	private static void updateType(ContentResolver cr, Device device){

		ContentValues val = new ContentValues();
		val.put(TYPE1, ((EpsnetDevice)device).type);

		cr.update(CONTENT_URI, val,  _ID + "="+device.id, null);
	}

	/**
	 * A null selection deletes every row under CONTENT_URI.
	 */
	public static void deleteAll(ContentResolver cr){
		cr.delete(CONTENT_URI, null, null);
	}

	/**
	 * Collects the addresses of a room's devices, with zone, climms and scenes already excluded by
	 * getEpsnetDevicesByRoom, into one list. Each address appears once, in first-seen order.
	 * rfDevice and twoStatePlan add nothing, and null or empty entries are removed at the end.
	 */
	public static String[] prepareEpsnetDevices(ContentResolver cr, int room){
		Device[] epsnetDevices = getEpsnetDevicesByRoom(cr, room);
		ArrayList<String> list = new ArrayList<String>();
        for (Device device : epsnetDevices)
        {
            switch (device.deviceType)
            {
            	case rfDevice:
            		break;
            	case shutters:
        			ShutterDevice shDevice = (ShutterDevice)device;
                    if (!list.contains(shDevice.addressDown))
                        list.add(shDevice.addressDown);
                    if (!list.contains(shDevice.addressUp))
                        list.add(shDevice.addressUp);
                    break;
                case shutters_v2 :
                	ShutterV2Device shv2Device = (ShutterV2Device)device;
                	if (!list.contains(shv2Device.addressDown))
                        list.add(shv2Device.addressDown);
                    if (!list.contains(shv2Device.addressUp))
                        list.add(shv2Device.addressUp);
                    if (!list.contains(shv2Device.addressDownSwitch))
                        list.add(shv2Device.addressDownSwitch);
                    if (!list.contains(shv2Device.addressUpSwitch))
                        list.add(shv2Device.addressUpSwitch);
                    if (!list.contains(shv2Device.addressTear))
                        list.add(shv2Device.addressTear);
                    break;

                case heatControl :
                	HeatDevice hDevice = (HeatDevice)device;
                	// A heatControl device without addressesRead adds nothing, not even its
                	// thermo, state or relay addresses, because the break leaves the case.
                	if (hDevice.addressesRead == null)
                		break;
                	for (String s : hDevice.addressesRead.split(","))
                		if (!list.contains(s))
                			list.add(s);
                    if (!list.contains(hDevice.thermoTH))
                        list.add(hDevice.thermoTH);
                    if (!list.contains(hDevice.stateTH))
                        list.add(hDevice.stateTH);
                    if (!list.contains(hDevice.rele))
                        list.add(hDevice.rele);
                	break;
                    
                case heatControl2 :
                	hDevice = (HeatDevice)device;
                	if(hDevice.addressesRead!=null){
                		// heatControl2 read addresses are added with the prefix "@!HC2_", so
                		// "HC1_StateM" becomes "@!HC2_HC1_StateM"; the duplicate check uses the
                		// prefixed form.
                		for (String s : hDevice.addressesRead.split(","))
                			if (!list.contains("@!HC2_" + s))
                				list.add("@!HC2_" + s);
                    
                		// Only the bare value is checked, but two entries are added, the value
                		// itself and its "_2nd_Temperature" variant; "T1_Temperature" adds
                		// "T1_2nd_Temperature". The state and relay pairs below follow the same
                		// pattern, with the state given the "_StateTH" and "_2nd_StateTH"
                		// suffixes.
                		if (!list.contains(hDevice.thermoTH)){
                			list.add(hDevice.thermoTH);
                			list.add(hDevice.thermoTH.replace("_Temperature", "_2nd_Temperature"));
                		}
                		if (!list.contains(hDevice.stateTH)){
                			list.add(hDevice.stateTH.concat("_StateTH"));
                			list.add(hDevice.stateTH.concat("_2nd_StateTH"));
                		}
                		if (!list.contains(hDevice.rele)){
                			list.add(hDevice.rele);
                			list.add(hDevice._2nd_rele);
                		}
                	}
                	break;
                case heatControl3 :
                	hDevice = (HeatDevice)device;
                	if(hDevice.addressesRead!=null){
                		for (String s : hDevice.addressesRead.split(","))
                			if (!list.contains("@!HC3_" + s))
                				list.add("@!HC3_" + s);
                    
                		// heatControl3 adds the first circuit's entries only for both and hc and
                		// the second circuit's only for both and ch. The state entries get
                		// "_StateTH" appended.
                		if (!list.contains(hDevice.thermoTH) && (hDevice.heatControlType == HeatDevice.TypeOfHeatControl.both || hDevice.heatControlType == HeatDevice.TypeOfHeatControl.hc))           	
                			list.add(hDevice.thermoTH);
                		if (!list.contains(hDevice._2nd_thermoTH) && (hDevice.heatControlType == HeatDevice.TypeOfHeatControl.both || hDevice.heatControlType == HeatDevice.TypeOfHeatControl.ch))           	
                			list.add(hDevice._2nd_thermoTH);
                		if (!list.contains(hDevice.stateTH) && (hDevice.heatControlType == HeatDevice.TypeOfHeatControl.both || hDevice.heatControlType == HeatDevice.TypeOfHeatControl.hc))
                			list.add(hDevice.stateTH.concat("_StateTH"));
                		if (!list.contains(hDevice._2nd_stateTH) && (hDevice.heatControlType == HeatDevice.TypeOfHeatControl.both || hDevice.heatControlType == HeatDevice.TypeOfHeatControl.ch))
                			list.add(hDevice._2nd_stateTH.concat("_StateTH"));
                		if (!list.contains(hDevice.rele) && (hDevice.heatControlType == HeatDevice.TypeOfHeatControl.both || hDevice.heatControlType == HeatDevice.TypeOfHeatControl.hc))
                			list.add(hDevice.rele);
                		if (!list.contains(hDevice._2nd_rele) && (hDevice.heatControlType == HeatDevice.TypeOfHeatControl.both || hDevice.heatControlType == HeatDevice.TypeOfHeatControl.ch))
                			list.add(hDevice._2nd_rele);
                	}
                	break;
                // heatControl4 contributes all fifteen addresses plus both relays; any that are
                // null, such as a missing cooling address, are removed by the final filter.
                case heatControl4 :
                	hDevice = (HeatDevice)device;
                	if (!list.contains(hDevice._RequiredThermAin))
            			list.add(hDevice._RequiredThermAin);
                	if (!list.contains(hDevice._RequiredCoolThermAin))
            			list.add(hDevice._RequiredCoolThermAin);     
                	if (!list.contains(hDevice._ActualThermAin))
            			list.add(hDevice._ActualThermAin);
                	if (!list.contains(hDevice._RequiredHeatDin))
            			list.add(hDevice._RequiredHeatDin);
                	if (!list.contains(hDevice._RequiredCoolDin))
            			list.add(hDevice._RequiredCoolDin);
                	if (!list.contains(hDevice._ModeDin))
            			list.add(hDevice._ModeDin);
                	if (!list.contains(hDevice._StatusDin))
            			list.add(hDevice._StatusDin);
                	if (!list.contains(hDevice._Controller))
            			list.add(hDevice._Controller);
                	if (!list.contains(hDevice._ControlTypeAout))
            			list.add(hDevice._ControlTypeAout);
                	if (!list.contains(hDevice._ControlOut))
            			list.add(hDevice._ControlOut);
                	if (!list.contains(hDevice._ControlHCOut))
            			list.add(hDevice._ControlHCOut);
                	if (!list.contains(hDevice._ControlManualOut))
            			list.add(hDevice._ControlManualOut);
                	if (!list.contains(hDevice._ControlPlanOut))
            			list.add(hDevice._ControlPlanOut);
                	if (!list.contains(hDevice._ManualCoolThermAin))
            			list.add(hDevice._ManualCoolThermAin);
                	if (!list.contains(hDevice._ManualThermAin))
            			list.add(hDevice._ManualThermAin);
                	if (!list.contains(hDevice.rele))
            			list.add(hDevice.rele);
                	if (!list.contains(hDevice._2nd_rele))
            			list.add(hDevice._2nd_rele);
                	break;
                case twoStatePlan :
                	break;
                // Only the relay of a twoState device is listed; its program is not.
                case twoState :
                	TwoState tsDevice = (TwoState)device;
                	if (!list.contains(tsDevice.relay))
            			list.add(tsDevice.relay);
                	break;
                case rgb:
                	RgbDevice rDevice = (RgbDevice)device;
                	if (!list.contains(rDevice.addressBrightness))
                        list.add(rDevice.addressBrightness);
                    if (!list.contains(rDevice.addressRed))
                        list.add(rDevice.addressRed);
                    if (!list.contains(rDevice.addressGreen))
                        list.add(rDevice.addressGreen);
                    if (!list.contains(rDevice.addressBlue))
                        list.add(rDevice.addressBlue);
                    break;
                // Only the three colour addresses are listed; lastColor is not.
                case rgbV2:
                	RgbV2Device rDeviceV2 = (RgbV2Device)device;
                	if (!list.contains(rDeviceV2.addressRed))
                        list.add(rDeviceV2.addressRed);
                    if (!list.contains(rDeviceV2.addressGreen))
                        list.add(rDeviceV2.addressGreen);
                    if (!list.contains(rDeviceV2.addressBlue))
                        list.add(rDeviceV2.addressBlue);
                    break;
                case tunableWhite:
					TunableWhiteDevice tunableWhiteDevice = (TunableWhiteDevice) device;
					if (!list.contains(tunableWhiteDevice.addressColour)) {
						list.add(tunableWhiteDevice.addressColour);
					}
					if (!list.contains(tunableWhiteDevice.addressBrightness)) {
						list.add(tunableWhiteDevice.addressBrightness);
					}
					break;
                // Any type without a case must be an EpsnetDevice, and it contributes its single
                // adress.
                default:
                	EpsnetDevice eDevice = (EpsnetDevice)device;
                    if (!list.contains(eDevice.adress))
                        list.add(eDevice.adress);
                    break;
            }
        }

        // This second pass drops null and "" entries, since TextUtils.isEmpty treats both as
        // empty; an unset _RequiredCoolThermAin, for instance, ends here.
        ArrayList<String> tmp = new ArrayList<String>();
        for(String s : list){
        	if(!TextUtils.isEmpty(s)){
        		tmp.add(s);
        	}
        }
        return tmp.toArray(new String[tmp.size()]);
	}
	
	/**
	 * Lists each distinct eID of the room's RF devices, skipping those whose type is "scene".
	 * Devices of other types are ignored.
	 */
	public static String[] prepareRFDevices(ContentResolver cr, int room) {
		Device[] epsnetDevices = getEpsnetDevicesByRoom(cr, room);
		ArrayList<String> list = new ArrayList<String>();
		for (Device device : epsnetDevices) {
			if (device.deviceType == DeviceType.rfDevice) {
				RFDevice rfDevice = (RFDevice) device;
				if (!list.contains(rfDevice.eID) && !rfDevice.type.equals("scene"))
					list.add(rfDevice.eID);
			}
		}

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Works like prepareEpsnetDevices, but takes its devices from
	 * getEpsnetDevicesByRoomAndTypeNegative. Unlike that method, read addresses are added without
	 * a prefix, heatControl3 adds both circuits whatever its heatControlType, and there is no
	 * final empty filter, so null entries can remain in the result.
	 */
	public static String[] prepareEpsnetDevicesByType(ContentResolver cr, DeviceType[] types,int id_room){
		Device[] epsnetDevices = getEpsnetDevicesByRoomAndTypeNegative(cr, types, id_room);
		ArrayList<String> list = new ArrayList<String>();
        for (Device device : epsnetDevices)
        {
            switch (device.deviceType)
            {
                case shutters:
                	ShutterDevice shDevice = (ShutterDevice)device;                	
                    if (!list.contains(shDevice.addressDown))
                        list.add(shDevice.addressDown);
                    if (!list.contains(shDevice.addressUp))
                        list.add(shDevice.addressUp);
                    break;
                case shutters_v2 :
                	ShutterV2Device shv2Device = (ShutterV2Device)device;
                	if (!list.contains(shv2Device.addressDown))
                        list.add(shv2Device.addressDown);
                    if (!list.contains(shv2Device.addressUp))
                        list.add(shv2Device.addressUp);
                    if (!list.contains(shv2Device.addressDownSwitch))
                        list.add(shv2Device.addressDownSwitch);
                    if (!list.contains(shv2Device.addressUpSwitch))
                        list.add(shv2Device.addressUpSwitch);
                    if (!list.contains(shv2Device.addressTear))
                        list.add(shv2Device.addressTear);
                    break;
                case heatControl :
                	HeatDevice hDevice = (HeatDevice)device;
                	if (hDevice.addressesRead != null)
                	for (String s : hDevice.addressesRead.split(","))
                		if (!list.contains(s))
                			list.add(s);
                    if (!list.contains(hDevice.thermoTH))
                        list.add(hDevice.thermoTH);
                    if (!list.contains(hDevice.stateTH))
                        list.add(hDevice.stateTH.concat("_StateTH"));
                    break;
                case heatControl2 :
                	hDevice = (HeatDevice)device;
                	if (hDevice.addressesRead != null)
                	for (String s : hDevice.addressesRead.split(","))
                		if (!list.contains(s))
                			list.add(s);
                    if (!list.contains(hDevice.thermoTH)){
                        list.add(hDevice.thermoTH);
                        list.add(hDevice.thermoTH.replace("_Temperature", "_2nd_Temperature"));
                    }
                    if (!list.contains(hDevice.stateTH)){
                        list.add(hDevice.stateTH.concat("_StateTH"));
                        list.add(hDevice.stateTH.concat("_2nd_StateTH"));
                    }
                    break;
                case heatControl3 :
                	hDevice = (HeatDevice)device;
                	if (hDevice.addressesRead != null)
                	for (String s : hDevice.addressesRead.split(","))
                		if (!list.contains(s))
                			list.add(s);
                	if (!list.contains(hDevice.thermoTH))
                        list.add(hDevice.thermoTH);
                	if (!list.contains(hDevice._2nd_thermoTH))
                        list.add(hDevice._2nd_thermoTH);
                	if (!list.contains(hDevice.stateTH))
                        list.add(hDevice.stateTH.concat("_StateTH"));
                	if (!list.contains(hDevice._2nd_stateTH))
                        list.add(hDevice._2nd_stateTH.concat("_StateTH"));
                    break;
                case heatControl4 :
                	hDevice = (HeatDevice)device;
                	if (!list.contains(hDevice._RequiredThermAin))
            			list.add(hDevice._RequiredThermAin);
                	if (!list.contains(hDevice._RequiredCoolThermAin))
            			list.add(hDevice._RequiredCoolThermAin); 
                	if (!list.contains(hDevice._ActualThermAin))
            			list.add(hDevice._ActualThermAin);
                	if (!list.contains(hDevice._RequiredHeatDin))
            			list.add(hDevice._RequiredHeatDin);
                	if (!list.contains(hDevice._RequiredCoolDin))
            			list.add(hDevice._RequiredCoolDin);
                	if (!list.contains(hDevice._ModeDin))
            			list.add(hDevice._ModeDin);
                	if (!list.contains(hDevice._StatusDin))
            			list.add(hDevice._StatusDin);
                	if (!list.contains(hDevice._Controller))
            			list.add(hDevice._Controller);
                	if (!list.contains(hDevice._ControlTypeAout))
            			list.add(hDevice._ControlTypeAout);
                	if (!list.contains(hDevice._ControlOut))
            			list.add(hDevice._ControlOut);
                	if (!list.contains(hDevice._ControlHCOut))
            			list.add(hDevice._ControlHCOut);
                	if (!list.contains(hDevice._ControlManualOut))
            			list.add(hDevice._ControlManualOut);
                	if (!list.contains(hDevice._ControlPlanOut))
            			list.add(hDevice._ControlPlanOut);
                	if (!list.contains(hDevice._ManualCoolThermAin))
            			list.add(hDevice._ManualCoolThermAin);
                	if (!list.contains(hDevice._ManualThermAin))
            			list.add(hDevice._ManualThermAin);
                	if (!list.contains(hDevice.rele))
            			list.add(hDevice.rele);
                	if (!list.contains(hDevice._2nd_rele))
            			list.add(hDevice._2nd_rele);
                	break;
                case twoStatePlan :
                	break;
                case twoState :
                	TwoState tsDevice = (TwoState)device;
                	if (!list.contains(tsDevice.relay))
            			list.add(tsDevice.relay);
                	break;
                case rgb:
                	RgbDevice rDevice = (RgbDevice)device;
                	if (!list.contains(rDevice.addressBrightness))
                        list.add(rDevice.addressBrightness);
                    if (!list.contains(rDevice.addressRed))
                        list.add(rDevice.addressRed);
                    if (!list.contains(rDevice.addressGreen))
                        list.add(rDevice.addressGreen);
                    if (!list.contains(rDevice.addressBlue))
                        list.add(rDevice.addressBlue);
                    break;
                case rgbV2:
                	RgbV2Device rDeviceV2 = (RgbV2Device)device;
                	if (!list.contains(rDeviceV2.addressRed))
                        list.add(rDeviceV2.addressRed);
                    if (!list.contains(rDeviceV2.addressGreen))
                        list.add(rDeviceV2.addressGreen);
                    if (!list.contains(rDeviceV2.addressBlue))
                        list.add(rDeviceV2.addressBlue);
                    break;
                case tunableWhite:
					TunableWhiteDevice tunableWhiteDevice = (TunableWhiteDevice) device;
					if (!list.contains(tunableWhiteDevice.addressColour)) {
						list.add(tunableWhiteDevice.addressColour);
					}
					if (!list.contains(tunableWhiteDevice.addressBrightness)) {
						list.add(tunableWhiteDevice.addressBrightness);
					}
					break;
				default:
                	// continue applies to the enclosing for loop, so a device that is not an
                	// EpsnetDevice is skipped instead of failing the cast.
                	if(!(device instanceof EpsnetDevice)) continue;
                	EpsnetDevice eDevice = (EpsnetDevice)device;
                    if (!list.contains(eDevice.adress))
                        list.add(eDevice.adress);
                    break;
            }
        }

        return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Adds the display fields shared by every stored device; getEpsnetDevices fills them from
	 * NAME, ROW, COLUMN and READ_ONLY.
	 */
	public static class Device extends BaseDevice{
		public Device(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}

		/**
		 * For devices that do not come from the table: id and roomId are -1 and only the type and
		 * name are set. AlarmDevice and MieleDevice use this constructor.
		 */
		public Device(DeviceType alarm, String shortName) {
			super(-1, -1, alarm);
			this.name = shortName;
		}
		
		/**
		 * -1 means no row has been assigned; assingRow fills only devices still at -1.
		 */
		public int row = -1;
		public int column;

		public boolean readOnly;
		public String name;
		
		@Override
		public String toString(){
			// Prints the name followed by the enum constant, for example "Hall lights".
			return name + " " + deviceType.name();
		}
	}

	/**
	 * From the table, a climate device reads only its type and climm; the connection, mode,
	 * temperature and fan fields are runtime state set elsewhere.
	 */
	public static class ClimmDevice extends Device{
		public ClimmDevice(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}

		public boolean statusConnected = false;
		public int errorCode = 0;
		public String errorStatus;
		
        public boolean lockOn;
        
        public boolean isOn;
    	public ClimmType type;
    	public ClimmMeta.Climm climm;
    	public enum ClimmMode{
    		klimatizace,
    		odvlhceni,
    		ventilace,
    		auto,
    		topeni
    	}
    	public ClimmMode climmMode;
    	public AtreaMode climmModeAtrea;
    	public ClimmModeMitsubishi climmModeMitsubishi;


		/**
		 * Maps "menu", "temp" and "attrs" to their ClimmType; any other string yields mode.
		 */
		public static ClimmType getClimmDeviceType (String type){
			if(type.equals("menu")){
				return (ClimmType.menu);
			}else if(type.equals("temp")){
				return (ClimmType.temp);
			}else if(type.equals("attrs")){
				return (ClimmType.attrs);
			}
			return (ClimmType.mode);
		}

		public double airTempOut1;
		public double airTempOut2;

		public double airTempIn1;
		public double airTempIn2;

		public boolean airWeeekend;
		public boolean airBypassOnOff;
		public boolean airBypassMan;


		public String atreaAirHandling;
		public String atreaTempHandling;
		public String atreaVentHandling;

		public boolean atreaVentMode;

		public AtreaRegulation atreaRegulation;

		public enum AtreaRegulation{
			directControl,
			constantFlow,
			constantPressure,
			in1OrIn2,
			constantFlowR5
		}

		public enum AtreaMode {
    		ventilation,
    		periodicVentilation,
    		periodic,
    		nightPrecooling,
    		balancing,
    		overpressure,
    		auto
    	}
    	
    	public enum ClimmModeMitsubishi{
			auto,
    		heating,
    		ventilation,
    		cooling,
    		dry
    	}
    	public ClimmModeDaikin climmModeDaikin;
    	public enum ClimmModeDaikin{
    		auto,
    		heating,
    		ventilation,
    		cooling,
    		dry
    	}
    	
    	public enum FanMode{
    		low,
    		normal,
    		high,
    		auto
    	}
    	
    	public enum SwingDirection{
    		auto,
    		swing,
    		position_1,
    		position_2,
    		position_3,
    		position_4,
    		position_5
    	}
    	public SwingDirection direction;

		public enum FanModeDaikin {
    		level_1,
    		level_2,
    		level_3
    	}

		public enum FanModeMitsubishi {
    		auto,
    		level_1,
    		level_2,
    		level_3,
    		level_4
    	}

		public FanModeMitsubishi mitsubishiFanMode;
    	public FanModeDaikin daikinFanMode;
    	public FanMode fanMode;
    	
    	public boolean plasmaOn;
        public double tempActual;
        public double tempSet;
        public int regulation;
        public int fanSpeed;
        public boolean heatSeason;
        
        public enum CoolmasterMode {
            Cool,
            Dry,
            Fan,
            Auto,
            Heat
        }
        public enum CoolmasterModeFan {
            Low,
            Med,
            High,
            Top,
            Auto
        }
        public CoolmasterModeFan coolFanMode;
        public boolean autoSwingOn;

    	public HashMap<Object, Object> limits = new HashMap<>();
        
        public Integer requestFanSpeed;

		/**
		 * With a String argument, returns true when it equals climm.name, so climm must be set.
		 * Any other argument falls back to the inherited Object identity check.
		 */
		@Override
		public boolean equals(Object device){
			if(device instanceof String){
				return(climm.name.equals((String)device));
			}else{
				return super.equals(device);
			}
		}
	}
	
	/**
	 * Shutter and shutter-v2 devices start in initial until a state is assigned.
	 */
	public enum ShutterState
	{
		up,
		down,
		initial,
		goingUp,
		goingDown;
	}
	
	public static class ShutterDevice extends Device{
		public ShutterDevice(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
    	public ShutterState state = ShutterState.initial;
		public String addressDown;
		public String addressUp;
    	public boolean resultDownOld;
    	public boolean resultUpOld;
    	public String typeUp;
    	public String typeDown;
	}

	public enum ShutterSwitchState
	{
		up,
		down,
		initial,
		goingUp,
		goingDown;
	}
	
	public static class ShutterV2Device extends Device{
		public ShutterV2Device(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
    	public ShutterState state = ShutterState.initial;
    	public ShutterSwitchState stateSwitch = ShutterSwitchState.initial;
		public String addressDown;
		public String addressUp;
		public String addressDownSwitch;
		public String addressUpSwitch;
		public String addressTear;
		public boolean resultDownOld;
		public boolean resultUpOld;
		public boolean resultDownSwitchOld;
		public boolean resultUpSwitchOld;
		public boolean roztrzeni;
	}

	/**
	 * Holds the addresses of all heat-control variants. Which fields are used depends on
	 * deviceType and, for heatControl3, on heatControlType.
	 */
	public static class HeatDevice extends Device{

		public HeatDevice(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
    	public String _StateN;
		public String _StateOnOFF;
		public String _StateVMode;
		public String _StateM;
		public String _StateU;
		public String _StateK;
		public String _VM;
		public String _VU;
		public String _VN;
		public String _VK;
		public String RES;
    	public String stateTH;
    	public String thermoTH;
		public String ONOFF;

		public String _2nd_StateN;
		public String _2nd_StateOnOFF;
		public String _2nd_StateVMode;
		public String _2nd_StateM;
		public String _2nd_StateU;
		public String _2nd_StateK;
		public String _2nd_VM;
		public String _2nd_VU;
		public String _2nd_VN;
		public String _2nd_VK;
		public String _2nd_RES;
		public String _2nd_stateTH;
		public String _2nd_thermoTH;
		public String _2nd_ONOFF;

		/**
		 * The comma lists read from TYPE1 and TYPE2, as written by the update*Type helpers; the
		 * prepare* methods split them into single addresses.
		 */
		public String addressesRead;
		public String addressesWrite;
		
		
		public String _RequiredThermAin;
		public String _RequiredCoolThermAin;
		public String _ActualThermAin;
		public String _ControlTypeAout;
		public String _RequiredHeatDin;
		public String _RequiredCoolDin;
		public String _ModeDin;
		public String _StatusDin;
		public String _Controller;
		public String _ControlOut;
		public String _ControlHCOut;
		public String _ControlManualOut;
		public String _ControlPlanOut;
		public String _ManualThermAin;
		public String _ManualCoolThermAin;

		public String rele;
    	public String _2nd_rele;
    	
    	public double setTemp;
        public double setTempCool;
              
        public double actualTemp;
        
        public boolean heatOn;
        public boolean auto;
        public boolean auto2;
        public boolean isRunning;
        public StateOfHeatControl isHeating;
        public HeatControlType controlType = HeatControlType.usercontrol;
        public HeatControlManual controlManual = HeatControlManual.off;

		/**
		 * Maps "1" to "7" to the manual modes in declaration order after off; any other text
		 * yields off.
		 */
		public static HeatControlManual getHeatControlManual(String string){
			if(string.equalsIgnoreCase("1")) return HeatControlManual.manFav1;
			if(string.equalsIgnoreCase("2")) return HeatControlManual.manFav2;
			if(string.equalsIgnoreCase("3")) return HeatControlManual.manFav3;
			if(string.equalsIgnoreCase("4")) return HeatControlManual.manFav4;
			if(string.equalsIgnoreCase("5")) return HeatControlManual.manAnti;
			if(string.equalsIgnoreCase("6")) return HeatControlManual.manMax;
			if(string.equalsIgnoreCase("7")) return HeatControlManual.manual;
			return HeatControlManual.off;
		}
		/**
		 * The order of checks matters: "HOLIDAY_HEAT" also contains "HEAT", so the more specific
		 * tests come first. "X_FEAST_COOL", for example, returns the cool-feast string rather than
		 * the plain cool one. When nothing matches, the controller label is returned; all labels
		 * come from string resources.
		 */
		public static String replacePlanType(String string){
			if(string.contains("HOLIDAY_HEAT")) return ITPMApplication.getStringValue(R.string.heat_holiday_plan_type);
			if(string.contains("HOLIDAY_COOL")) return ITPMApplication.getStringValue(R.string.cool_holiday_plan_type);
			if(string.contains("FEAST_HEAT")) return ITPMApplication.getStringValue(R.string.heat_feast_plan_type);
			if(string.contains("FEAST_COOL")) return ITPMApplication.getStringValue(R.string.cool_feast_plan_type);
			if(string.contains("HEAT")) return ITPMApplication.getStringValue(R.string.heat_plan_type);
			if(string.contains("COOL")) return ITPMApplication.getStringValue(R.string.cool_plan_type);
			return ITPMApplication.getStringValue(R.string.controller);
		}
		/**
		 * Accepts both the integer and the one-decimal form, so "2" and "2.0" both give
		 * autonomousOneTemp; anything else gives usercontrol.
		 */
		public static HeatControlType getHeatControlType(String string){
			if(string.equalsIgnoreCase("1") || string.equalsIgnoreCase("1.0")) return HeatControlType.autonomousTwoTemp;
			if(string.equalsIgnoreCase("2") || string.equalsIgnoreCase("2.0")) return HeatControlType.autonomousOneTemp;
			return HeatControlType.usercontrol;
		}
		public enum StateOfHeatControl{
		    heating,
            gooling,
            off
	    }
		public enum HeatControlType{
			usercontrol,
			autonomousTwoTemp,
			autonomousOneTemp
		}
		public enum HeatControlManual{
			off,
			manFav1,
			manFav2,
			manFav3,
			manFav4,
			manAnti,
			manMax,
			manual
		}
		public enum HeatMode{
    		minimalni,
    		usporny,
    		normal,
    		komfort,
			holiday,
			feast
    	}
    	/**
    	 * Both circuits start in minimalni, and heatControlType starts as classic until a row's
    	 * DECIMAL_DIGITS sets it.
    	 */
    	public HeatMode actualMode = HeatMode.minimalni;
		public HeatMode actualMode2 = HeatMode.minimalni;
		public TypeOfHeatControl heatControlType = TypeOfHeatControl.classic;

		/**
		 * Decides by suffix. Anything not ending in "_StateM", "_StateU" or "_StateN", including
		 * "_StateK", gives komfort.
		 */
		public static HeatMode getHeatMode(String string){
			if(string.endsWith("_StateM")) return HeatMode.minimalni;
			if(string.endsWith("_StateU")) return HeatMode.usporny;
			if(string.endsWith("_StateN")) return HeatMode.normal;
			return HeatMode.komfort;
		}

    	/**
    	 * Only the exact strings "64" and "128" map to holiday and feast; everything else is
    	 * normal.
    	 */
    	public static HeatMode getHeat4Mode(String string){
    		if(string.equalsIgnoreCase("64")) return HeatMode.holiday;
    		if(string.equalsIgnoreCase("128")) return HeatMode.feast;
    		return HeatMode.normal;
    	}

		public enum TypeOfHeatControl {
			classic,
			both,
			hc,
			ch
		}
		/**
		 * Decides by suffix, for example "Z1_HC" gives hc and "Z1_&" gives both; any other ending
		 * gives classic.
		 */
		public static TypeOfHeatControl getTypeOfHC(String string){
			if(string.endsWith("_&")) return TypeOfHeatControl.both;
			if(string.endsWith("_HC")) return TypeOfHeatControl.hc;
			if(string.endsWith("_CH")) return TypeOfHeatControl.ch;
			return TypeOfHeatControl.classic;
		}
		/**
		 * The empty setTH test comes first, so two empty strings give hc. An empty stateTH alone
		 * gives ch, and two non-empty strings give both.
		 */
		public static TypeOfHeatControl getTypeOfHC3(String stateTH, String setTH){
			if(setTH.equals("")){
				return TypeOfHeatControl.hc;
			} else if(stateTH.equals("")){
				return TypeOfHeatControl.ch;
			} else {
				return TypeOfHeatControl.both;
			}
		}

        /**
         * These flags default to true; heatControl4 rows overwrite them only when TYPE1 has more
         * than four or more than six parts.
         */
        public boolean canControlHeat = true;
        public boolean canControlCool = true;

		public boolean hasNormalPlan = true;
		public boolean hasHolidayPlan = true;
		public boolean hasPublicHolidayPlan = true;
	}
	
	public static class RgbDevice extends EpsnetDevice{
		public RgbDevice(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
		public String addressBrightness;
	    public String addressRed;
	    public String addressGreen;
	    public String addressBlue;

	    public double valueRed;
		public double valueGreen;
		public double valueBlue;
		public double valueBrightness;
	}
	
	public static class RgbV2Device extends EpsnetDevice{
		public RgbV2Device(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
		public String addressRed;
		public String addressGreen;
		public String addressBlue;
		public String lastColor;
		public double valueRed;
		public double valueGreen;
		public double valueBlue;
	}

	/**
	 * A device with one address and its value type. RgbDevice, RgbV2Device, TunableWhiteDevice,
	 * ThermoDevice, MeteoDevice and ISceneRele all extend it.
	 */
	public static class EpsnetDevice extends Device{
		public EpsnetDevice(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
		public String adress;
		public boolean on;
		/**
		 * Initial values: oldState 100 and state 0, with on false.
		 */
		public double oldState = 100.0;
		public double state = 0.0;
		public String type;
		
		public boolean needBar;
	}
	
	public static class TunableWhiteDevice extends EpsnetDevice {
		public TunableWhiteDevice(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
		public String addressBrightness;
		public String addressColour;
		public double valueBrightness;
		public double valueColour;
		public int valueMin = 0;
		public int valueMax = 0;
		public int valuePreset1;
		public int valuePreset2;
		public int valuePreset3;
		public int valuePreset4;
		public int valuePreset5;
		public int valuePreset6;

		/**
		 * Clamps the value to 0..100, so -5 gives 0, 150 gives 100 and 42 stays 42.
		 */
		public static int checkAndFixValue(int valueIn) {
			if (valueIn < 0) {
				return 0;
			} else if (valueIn > 100) {
				return 100;
			} else {
				return valueIn;
			}
		}
	}
	
	public static class AlarmDevice extends Device{
		public AlarmDevice(DeviceType alarm, String shortName) {
			super(alarm, shortName);
		}
		
		public boolean isOn;
	}
	public static class MieleDevice extends Device{
		public MieleDevice(DeviceType alarm, String shortName) {
			super(alarm, shortName);
		}
		
		public boolean isOn;
	}
	public static class ThermoDevice extends EpsnetDevice{
		public ThermoDevice(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
		public int isOut;
		
		public String unit;
		
		public double minDisp;
		public double maxDisp;

		public double koefMulti;
		public double koefAdd;

    	public int decimalDigits;
		public String customize;
		/**
		 * The raw value is scaled as s*koefMulti+koefAdd. A result at or above 2147483645 is set
		 * to 2147483647 (Integer.MAX_VALUE) and is not clamped to maxDisp; any other result is
		 * clamped to minDisp..maxDisp. For example, raw 235 with koefMulti 0.1 and koefAdd 0 gives
		 * 23.5, which becomes 20 when maxDisp is 20.
		 */
		public void setState(double s){
			s = (s*koefMulti)+koefAdd;
			if(s>=2147483645) s=2147483647;
			if(s>maxDisp && s!=2147483647){
				s = maxDisp;
			}else if(s<minDisp) s =  minDisp;
			state = s;
		}
	}
	
	public static class MeteoDevice extends EpsnetDevice{
		public MeteoDevice(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
		public String unit;
		
		public double minDisp;
		public double maxDisp;
		
		public double koefMulti;
		public double koefAdd;
		
    	public int decimalDigits;
		/**
		 * Same scaling as ThermoDevice but without the large-value exception. For example,
		 * 200*0.1-5 gives 15, clamped to 10 when maxDisp is 10; the result is logged.
		 */
		public void setState(double s){
			s = (s*koefMulti)+koefAdd;
			if(s>maxDisp){
				s = maxDisp;
			}else if(s<minDisp) s =  minDisp;
			state = s;
			Log.d("meter", "setState "+state);
		}
	}

	/**
	 * Not an EpsnetDevice, so it declares its own on and state fields. Only eID, firstAction and
	 * type are stored in the table.
	 */
	public static class RFDevice extends Device {
		public RFDevice(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
		public String eID;
		public String type;
		public String firstAction;
		public String secondAction;

		public boolean on;
		public double oldState = 100.0;
		public double state = 0.0;

		public String RGBColors;
	}
	
	public static class SceneDevice extends Device{
		public SceneDevice(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
		public String addresses;
		public String abs_path;
	}

	/**
	 * program and relay come from INELS_NAME1 and PLACEMENT; state is runtime only.
	 */
	public static class TwoState extends Device{
		public TwoState(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
		public String program;
		public String relay;
		public boolean state;
	}

	public static class TwoStatePlan extends Device{
		public TwoStatePlan(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
		public String adress;
		public String type;
	}

	/**
	 * adress is read from INELS_NAME1 and writeAdress from INELS_NAME2, so reads and writes can
	 * use different addresses.
	 */
	public static class ISceneRele extends EpsnetDevice{
		public ISceneRele(int id, int roomId, DeviceType deviceType){
			super(id, roomId, deviceType);
		}
		public String writeAdress;
	}
	
	public static enum RfDeviceType{
		light,
		lamp,
		dimmed,
		rgb,
		heating,
		ventilation,
		climatization,
		blinds,
		gate,
		irrigation,
		dehumidifier,
		appliance,
		thermometer,
		detector,
	}

}
