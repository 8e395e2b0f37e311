/*
 * Binds a list of home-automation devices to list rows, choosing a row layout from each device's
 * type, filling it with name, icon, value and state, and greying the text of devices that are off.
 * getView dispatches by device type to one inflate method per row kind. Each inflate method either
 * builds a new row and tags it with a ViewHolder, or reuses a recycled row's holder, and then
 * binds the current device. getItemViewType must return the same kind for each device as the
 * layout its inflate method picks, so that a recycled row has the views the bind code expects.
 * While the color picker dialog is open for a device, rebinding that device's row pushes changed
 * color values to the dialog, and the old* fields remember what was last pushed.
 */
package cz.dratemex.ihcma.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.activity.FragColorPickerDialog;
import cz.dratemex.ihcma.async.DownloadHeatControl;
import cz.dratemex.ihcma.async.DownloadTwoState;
import cz.dratemex.ihcma.common.DeviceType;
import cz.dratemex.ihcma.common.ResourceManager;
import cz.dratemex.ihcma.common.TextFormatter;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.BaseDevice.EpsnetDevice;
import cz.dratemex.ihcma.provider.BaseDevice.HeatDevice;
import cz.dratemex.ihcma.provider.BaseDevice.RFDevice;
import cz.dratemex.ihcma.provider.BaseDevice.RgbDevice;
import cz.dratemex.ihcma.provider.BaseDevice.RgbV2Device;
import cz.dratemex.ihcma.provider.BaseDevice.SceneDevice;
import cz.dratemex.ihcma.provider.BaseDevice.ShutterDevice;
import cz.dratemex.ihcma.provider.BaseDevice.ShutterState;
import cz.dratemex.ihcma.provider.BaseDevice.ShutterV2Device;
import cz.dratemex.ihcma.provider.BaseDevice.ThermoDevice;
import cz.dratemex.ihcma.provider.BaseDevice.TwoStatePlan;

import java.util.ArrayList;

public class ItemEpsnetAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<BaseDevice> mDevs;
	/**
	 * Holder of the row bound most recently; every inflate method reassigns it before use, so it
	 * is only valid within one getView call.
	 */
	private ViewHolder mHolder;
	/**
	 * Stays null when the two-argument constructor is used, and then the schedule buttons of
	 * heat-control and two-state rows do nothing when clicked.
	 */
	private FragmentManager mFragmentManager;

	// Change color in picker control
	private int oldRed = 0;
	/**
	 * These hold the last values sent to the open color picker, so the picker is only updated when
	 * a bound value differs from the previous bind; the RF rgb path and the RgbDevice path both
	 * read and write the same fields.
	 */
	private int oldGreen = 0;
	private int oldBlue = 0;
	private int oldBrightness = 0;
	/**
	 * Kept apart from the fields above because the RgbV2 path sends only three channels and no
	 * brightness.
	 */
	private int oldRedV2 = 0;
	private int oldGreenV2 = 0;
	private int oldBlueV2 = 0;

	public ItemEpsnetAdapter(Context context, ArrayList<BaseDevice> devs) {
		mDevs = devs;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Needed for rows whose schedule button starts a download, since the download task receives
	 * this fragment manager.
	 */
	public ItemEpsnetAdapter(Context context, ArrayList<BaseDevice> devs, FragmentManager fragment) {
		mDevs = devs;
		mInflater = LayoutInflater.from(context);
		mFragmentManager = fragment;
	}

	@Override
	public int getCount() {
		return mDevs.size();
	}

	@Override
	public BaseDevice getItem(int position) {
		return mDevs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Decides whether a row can be clicked: shutter rows follow their readOnly flag, meter and
		// meteo thermal rows never can, scene, RF, heat-control and two-state rows always can, and
		// any other type is cast to BaseDevice.Device and follows its readOnly flag.
		switch (mDevs.get(position).deviceType) {
			case shutters:
				return !((BaseDevice.ShutterDevice) getItem(position)).readOnly;
			case shutters_v2:
				return !((BaseDevice.ShutterV2Device) getItem(position)).readOnly;
			case scenes:
				return true;
			case meter:
				return false;
			case rfDevice:
				return true;
			case heatControl4:
				return true;
			case twoStatePlan:
				return true;
			case thermalsMeteo:
				return false;
			default:
				BaseDevice.Device dev = (BaseDevice.Device) mDevs.get(position);
				return !dev.readOnly;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// 0 - shutters
		// 1 - thermals
		// 2 - scenes
		// 3 - RealLight
		// 4 - BoolLight
		// 5 - HeatControl
		// 6 - Two state control
		BaseDevice dev = getItem(position);

		// Each value must match the layout the inflate method picks for that device; for example
		// an RF device with firstAction "brightness" and type "dimmed light" gets 3 here and
		// item_light_real in inflateRFItem, while an RF "blinds" device gets 2 and item_shutter,
		// the same layout scene rows use.
		switch (dev.deviceType) {
			case shutters:
			case shutters_v2:
				return 0;
			case thermals:
				return 1;
			case thermalsMeteo:
				return 1;
			case scenes:
				return 2;
			case rfDevice:
				BaseDevice.RFDevice rfDevice = (BaseDevice.RFDevice) dev;
				// Same test as in inflateRFItem: a brightness device that is not an rgb light is a
				// real-value row, any type other than scene or blinds is a bool row, and scene or
				// blinds share kind 2 with scenes.
				if (rfDevice.firstAction.equals("brightness") && !rfDevice.type.equals("rgb light"))
					return 3;
				else if (!rfDevice.type.equals("scene") && !rfDevice.type.equals("blinds"))
					return 4;
				else
					return 2;
			case rgbV2:
			case rgb:
				return 3;
			default:
				BaseDevice.EpsnetDevice epsnetDevice = (BaseDevice.EpsnetDevice) dev;
				// A null type cannot be compared with equals, so it is treated as a bool row
				// before the "REAL" check.
				if (epsnetDevice.type == null)
					return 4;
				if (epsnetDevice.type.equals("REAL"))
					return 3;
				else
					return 4;
			case heatControl4:
				return 5;
			case twoStatePlan:
				return 6;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must be one more than the highest kind returned by getItemViewType, which returns 0
		// through 6.
		return 7;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Thermal and meteo thermal rows share one layout, and any type not listed falls through
		// to the generic device row.
		DeviceType t = getItem(position).deviceType;
		switch (t) {
			case shutters:
				return inflateShutterItem(position, convertView, parent);
			case shutters_v2:
				return inflateShutterV2Item(position, convertView, parent);
			case thermals:
				return inflateThermoItem(position, convertView, parent);
			case scenes:
				return inflateSceneItem(position, convertView, parent);
			case rfDevice:
				return inflateRFItem(position, convertView, parent);
			case thermalsMeteo:
				return inflateThermoItem(position, convertView, parent);
			case heatControl4:
				return inflateHeatControlItem(position, convertView, parent);
			case twoStatePlan:
				return inflateTwoStateControlItem(position, convertView, parent);
			case alarm:
				return inflateAlarmItem(position, convertView, parent);
			default:
				return inflateEpsnetItem(position, convertView, parent);
		}
	}

	/**
	 * Chooses one of three layouts from the RF device's firstAction and type, then binds only the
	 * holder views that layout has; views absent from the chosen layout come back null from
	 * findViewById, hence the null checks below.
	 */
	private View inflateRFItem(int position, View convertView, ViewGroup parent) {
		RFDevice device = (RFDevice) mDevs.get(position);
		if (convertView == null) {
			mHolder = new ViewHolder();
			if (device.firstAction.equals("brightness") && !device.type.equals("rgb light"))
				convertView = mInflater.inflate(R.layout.item_light_real, parent, false);
			else if (!device.type.equals("scene") && !device.type.equals("blinds"))
				convertView = mInflater.inflate(R.layout.item_light_bool, parent, false);
			else
				convertView = mInflater.inflate(R.layout.item_shutter, parent, false);
			mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
			mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
			mHolder.value = (TextView) convertView.findViewById(R.id.item_light_value);
			mHolder.state = (ImageView) convertView.findViewById(R.id.boolState);
			mHolder.light = (LightView) convertView.findViewById(R.id.lightView);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		mHolder.text.setText(device.name);
		if (mHolder.value != null)
			mHolder.value.setText(TextFormatter.formatSimpleValue(device.state));
		if (mHolder.state != null)
			mHolder.state.setImageResource(getItemBoolBcg(device.on));
		if (mHolder.light != null)
			mHolder.light.prepareView(device.state / 100.0);
		// The icon is chosen from the RF type string and the on flag by getItemRFBcg.
		mHolder.icon.setImageResource(getItemRFBcg(device.deviceType, device));
		if (device.on) {
			mHolder.text.setTextColor(Color.WHITE);
		} else {
			mHolder.text.setTextColor(Color.LTGRAY);
		}
		// Change color in picker control
		if (device.type.equals("rgb light")) {
			// Brightness is the state rescaled from 0 to 255 to a percentage: a state of 128 gives
			// 128 / 255 * 100 = 50.2, rounded to 50; a negative state leaves it at 0.
			int brightness = 0;
			if (device.state >= 0)
				brightness = (int) Math.round(((double) device.state / 255) * 100);
			String[] rgb = null;
			if (device.RGBColors != null)
				rgb = device.RGBColors.split(",");
			// Check change color
			if (rgb != null && FragColorPickerDialog.isOpen)
				if (device.id == FragColorPickerDialog.idDevice)
					if (Integer.valueOf(rgb[0]) == oldRed
							&& Integer.valueOf(rgb[1]) == oldGreen
							&& Integer.valueOf(rgb[2]) == oldBlue
							&& brightness == oldBrightness)
						;// nothing
					else {
						// Only reached when the picker is open for this device and a channel or
						// the brightness changed; the stored channels stay on the 0 to 255 scale,
						// while the picker gets percentages, so a red of 255 is sent as 100.
						oldRed = Integer.valueOf(rgb[0]);
						oldGreen = Integer.valueOf(rgb[1]);
						oldBlue = Integer.valueOf(rgb[2]);
						oldBrightness = brightness;
						int newRed = (int) Math.round(((double) oldRed / 255) * 100);
						int newGreen = (int) Math.round(((double) oldGreen / 255) * 100);
						int newBlue = (int) Math.round(((double) oldBlue / 255) * 100);
						FragColorPickerDialog.updateRgb(newRed, newGreen, newBlue, brightness);
					}
		}
		return convertView;
	}

	/**
	 * Thermal rows show the formatted temperature, an indoor icon when isOut is 2 or less and an
	 * outdoor icon above that, each in an on or off version.
	 */
	private View inflateThermoItem(int position, View convertView, ViewGroup parent) {
		ThermoDevice thermo = (ThermoDevice) mDevs.get(position);
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_thermo, parent, false);
			mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
			mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
			mHolder.value = (TextView) convertView.findViewById(R.id.thermoState);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		mHolder.text.setText(thermo.name);
		if (mHolder.value != null)
			mHolder.value.setText(TextFormatter.formatValueExtended(true, thermo.state));
		if (thermo.isOut <= 2) {
			mHolder.icon.setImageResource(thermo.on ? R.drawable.teplota_in_on : R.drawable.teplota_in_off);
		} else {
			mHolder.icon.setImageResource(thermo.on ? R.drawable.teplota_out_on : R.drawable.teplota_out_off);
		}
		if (thermo.on) {
			mHolder.text.setTextColor(Color.WHITE);
		} else {
			mHolder.text.setTextColor(Color.LTGRAY);
		}
		return convertView;
	}

	/**
	 * Generic device row: rgb, rgbV2 and "REAL" devices use the real-value layout, everything else
	 * the bool layout, in step with view kinds 3 and 4.
	 */
	private View inflateEpsnetItem(int position, View convertView, ViewGroup parent) {
		EpsnetDevice device = (EpsnetDevice) mDevs.get(position);
		if (device.deviceType.equals(DeviceType.rgbV2)) {
			RgbV2Device tmpDev = (RgbV2Device) device;
			// An RgbV2 device is marked on only when all three channels are non-zero, and this
			// writes into the device object itself before anything is bound; a device with one
			// channel at 0 keeps its existing on flag.
			if (tmpDev.valueRed != 0.0 && tmpDev.valueGreen != 0.0 && tmpDev.valueBlue != 0.0) {
				device.on = true;
			}
		}
		if (convertView == null) {
			mHolder = new ViewHolder();
			if (device.deviceType.equals(DeviceType.rgb) || device.deviceType.equals(DeviceType.rgbV2) || "REAL".equals(device.type)) {
				convertView = mInflater.inflate(R.layout.item_light_real, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.item_light_bool, parent, false);
			}
			mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
			mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
			mHolder.value = (TextView) convertView.findViewById(R.id.item_light_value);
			mHolder.state = (ImageView) convertView.findViewById(R.id.boolState);
			mHolder.light = (LightView) convertView.findViewById(R.id.lightView);
			mHolder.backgroundCirkle = (ImageView) convertView.findViewById(R.id.background_circkle);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		mHolder.text.setText(device.name);
		if (mHolder.value != null)
			mHolder.value.setText(TextFormatter.formatSimpleValue(device.state));
		if (mHolder.state != null)
			mHolder.state.setImageResource(getItemBoolBcg(device.on));
		if (mHolder.light != null)
			mHolder.light.prepareView(device.state / 100.0);

		// The RgbV2 branch below hides the light and value views, and a recycled row of the same
		// view kind may be reused for a plain rgb or "REAL" device, so visibility is restored here
		// on every bind.
		if (mHolder.light != null)
			mHolder.light.setVisibility(View.VISIBLE);
		if (mHolder.value != null)
			mHolder.value.setVisibility(View.VISIBLE);
		if (mHolder.backgroundCirkle != null)
			mHolder.backgroundCirkle.setVisibility(View.INVISIBLE);

		// INVISIBLE rather than GONE keeps the icon's space so blank rows line up with the others.
		if (device.deviceType.equals(DeviceType.blank))
			mHolder.icon.setVisibility(View.INVISIBLE);
		else {
			mHolder.icon.setVisibility(View.VISIBLE);
			mHolder.icon.setImageResource(getItemTypeBcg(device.deviceType, device.on));
		}

		// Paints a circle filled with the device's color behind the value; channels are on a 0 to
		// 100 scale and are multiplied by 2.55, so 50 becomes 127.5, rounded to 128.
		if (device instanceof RgbDevice) {
			RgbDevice rgbDevice = (RgbDevice) device;
			double red = rgbDevice.valueRed;
			double green = rgbDevice.valueGreen;
			double blue = rgbDevice.valueBlue;

			GradientDrawable bgShape = (GradientDrawable) mInflater.getContext().getResources().getDrawable(R.drawable.background_circle);
			bgShape.setColor(Color.argb(255, (int) Math.round(red * 2.55), (int) Math.round(green * 2.55), (int) Math.round(blue * 2.55)));
			bgShape.setStroke(0, mInflater.getContext().getResources().getColor(android.R.color.transparent));
			mHolder.backgroundCirkle
					.setPadding(ResourceManager.convertDpToPixel(10f, mInflater.getContext()), ResourceManager.convertDpToPixel(10f, mInflater.getContext()), ResourceManager.convertDpToPixel(10f,
							mInflater.getContext()), ResourceManager.convertDpToPixel(10f, mInflater.getContext()));
			mHolder.backgroundCirkle.setImageDrawable(bgShape);
			mHolder.backgroundCirkle.setVisibility(View.VISIBLE);

			// Weighted brightness with the 299, 587, 114 per-mille weights; red 100, green 100,
			// blue 0 gives (255 * 299 + 255 * 587) / 1000 = 225, so the value text turns black,
			// while pure blue 100 gives 29 and white text.
			int luma = (int) Math.round(red * 2.55) * 299 + (int) Math.round(green * 2.55) * 587 + (int) Math.round(blue * 2.55) * 114;
			luma /= 1000;
			if (luma >= 150) {
				mHolder.value.setTextColor(Color.BLACK);
			} else {
				mHolder.value.setTextColor(Color.WHITE);
			}

			// The dialog is static state shared with FragColorPickerDialog; only the row for the
			// device it is showing sends updates, and only when some value differs from the last
			// one sent.
			if (FragColorPickerDialog.isOpen)
				if (rgbDevice.id == FragColorPickerDialog.idDevice)
					if (rgbDevice.valueRed == oldRed
							&& rgbDevice.valueGreen == oldGreen
							&& rgbDevice.valueBlue == oldBlue
							&& rgbDevice.valueBrightness == oldBrightness)
						;// nothing
					else {
						oldRed = (int) rgbDevice.valueRed;
						oldGreen = (int) rgbDevice.valueGreen;
						oldBlue = (int) rgbDevice.valueBlue;
						oldBrightness = (int) rgbDevice.valueBrightness;
						FragColorPickerDialog.updateRgb((int) rgbDevice.valueRed, (int) rgbDevice.valueGreen, (int) rgbDevice.valueBlue, (int) rgbDevice.valueBrightness);
					}
		}
		// RgbV2 rows show only the color circle, with a smaller padding and a grey outline, and
		// hide both the light widget and the value text.
		if (device instanceof RgbV2Device) {
			mHolder.light.setVisibility(View.INVISIBLE);
			RgbV2Device rgbV2Device = (RgbV2Device) device;
			double red = rgbV2Device.valueRed;
			double green = rgbV2Device.valueGreen;
			double blue = rgbV2Device.valueBlue;

			mHolder.value.setVisibility(View.INVISIBLE);

			mHolder.backgroundCirkle
					.setPadding(ResourceManager.convertDpToPixel(5f, mInflater.getContext()), ResourceManager.convertDpToPixel(5f, mInflater.getContext()), ResourceManager.convertDpToPixel(5f,
							mInflater.getContext()), ResourceManager.convertDpToPixel(5f, mInflater.getContext()));

			// Same weighted brightness as above, which sets the color of the value text that this
			// branch has just hidden.
			int luma = (int) Math.round(red * 2.55) * 299 + (int) Math.round(green * 2.55) * 587 + (int) Math.round(blue * 2.55) * 114;
			luma /= 1000;
			if (luma >= 150) {
				mHolder.value.setTextColor(Color.BLACK);
			} else {
				mHolder.value.setTextColor(Color.WHITE);
			}
			GradientDrawable bgShape = (GradientDrawable) mInflater.getContext().getResources().getDrawable(R.drawable.background_circle);
			bgShape.setStroke(ResourceManager.convertDpToPixel(3f, mInflater.getContext()), mInflater.getContext().getResources().getColor(R.color.gray));
			bgShape.setColor(Color.argb(255, (int) Math.round(red * 2.55), (int) Math.round(green * 2.55), (int) Math.round(blue * 2.55)));
			mHolder.backgroundCirkle.setImageDrawable(bgShape);
			mHolder.backgroundCirkle.setVisibility(View.VISIBLE);

			// Brightness is not compared or sent here, because updateRgbV2 takes only the three
			// channels.
			if (FragColorPickerDialog.isOpen)
				if (rgbV2Device.id == FragColorPickerDialog.idDevice)
					if (rgbV2Device.valueRed == oldRedV2 && rgbV2Device.valueGreen == oldGreenV2 && rgbV2Device.valueBlue == oldBlueV2)
						; // nothing
					else {
						oldRedV2 = (int) rgbV2Device.valueRed;
						oldGreenV2 = (int) rgbV2Device.valueGreen;
						oldBlueV2 = (int) rgbV2Device.valueBlue;
						FragColorPickerDialog.updateRgbV2((int) rgbV2Device.valueRed, (int) rgbV2Device.valueGreen, (int) rgbV2Device.valueBlue);
					}
		}
		if (device.on)
			mHolder.text.setTextColor(Color.WHITE);
		else
			mHolder.text.setTextColor(Color.LTGRAY);

		return convertView;
	}

	/**
	 * The alarm row binds nothing from its device; it always shows the active siren icon in white
	 * text and sets no name.
	 */
	private View inflateAlarmItem(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_alarm, parent, false);
			mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
			mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		mHolder.icon.setImageResource(R.drawable.sirena_aktivni);
		mHolder.text.setTextColor(Color.WHITE);
		return convertView;
	}

	/**
	 * A shutter that is going up or down gets the moving icon and white text; any other state gets
	 * the standing icon and grey text.
	 */
	private View inflateShutterItem(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_shutter, parent, false);
			mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
			mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		ShutterDevice dev = (ShutterDevice) mDevs.get(position);
		mHolder.text.setText(dev.name);
		if (dev.state == ShutterState.goingUp || dev.state == ShutterState.goingDown) {
			mHolder.icon.setImageResource(R.drawable.item_shutters_move);
			mHolder.text.setTextColor(Color.WHITE);
		} else {
			mHolder.icon.setImageResource(R.drawable.item_shutters_stand);
			if (dev.state != ShutterState.goingUp)
				mHolder.text.setTextColor(Color.LTGRAY);
		}
		return convertView;
	}

	/**
	 * Same logic as the plain shutter row, with the V2 icons.
	 */
	private View inflateShutterV2Item(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_shutter, parent, false);
			mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
			mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		ShutterV2Device dev = (ShutterV2Device) mDevs.get(position);
		mHolder.text.setText(dev.name);
		if (dev.state == ShutterState.goingUp || dev.state == ShutterState.goingDown) {
			mHolder.icon.setImageResource(R.drawable.podokno_zaluzie_v2_on);
			mHolder.text.setTextColor(Color.WHITE);
		} else {
			mHolder.icon.setImageResource(R.drawable.podokno_zaluzie_v2_off);
			if (dev.state != ShutterState.goingUp)
				mHolder.text.setTextColor(Color.LTGRAY);
		}
		return convertView;
	}

	/**
	 * A scene row always shows the off icon and grey text, whatever the scene's state.
	 */
	private View inflateSceneItem(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_shutter, parent, false);
			mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
			mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		SceneDevice dev = (SceneDevice) mDevs.get(position);
		mHolder.text.setText(dev.name);
		mHolder.icon.setImageResource(R.drawable.sceny_item_off);
		mHolder.text.setTextColor(Color.LTGRAY);
		return convertView;
	}

	private View inflateHeatControlItem(int position, View convertView, ViewGroup parent) {
		final HeatDevice hd = (HeatDevice) mDevs.get(position);
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_heatcontrol4, parent, false);
			mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
			mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
			mHolder.btn = (Button) convertView.findViewById(R.id.scheduleBtn);
			mHolder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// The button and layout are looked up again on every bind, even for a recycled row whose
		// holder already has them.
		mHolder.btn = (Button) convertView.findViewById(R.id.scheduleBtn);
		mHolder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
		mHolder.text.setText(hd.name);
		// A new listener is set on each bind, replacing the one from the row's earlier device, so
		// a click on a recycled row acts on the device now shown.
		mHolder.btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens without a fragment manager or a controller id; otherwise a
				// non-cancelable, indeterminate progress dialog is handed to a DownloadHeatControl
				// task that fetches the plan for that controller.
				if (mFragmentManager != null && !TextUtils.isEmpty(hd._Controller)) {
					ProgressDialog progress = new ProgressDialog(mInflater.getContext());
					progress.setCancelable(false);
					progress.setIndeterminate(true);
					DownloadHeatControl dw = new DownloadHeatControl(null, progress, null, null, mFragmentManager, DownloadHeatControl.GET_CONTROLLER_PLAN);
					dw.execute(hd._Controller);
				}
			}
		});

		return convertView;
	}

	private View inflateTwoStateControlItem(int position, View convertView, ViewGroup parent) {
		final TwoStatePlan ts = (TwoStatePlan) mDevs.get(position);
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_two_state, parent, false);
			mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
			mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
			mHolder.btn = (Button) convertView.findViewById(R.id.scheduleBtn);
			mHolder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		mHolder.btn = (Button) convertView.findViewById(R.id.scheduleBtn);
		mHolder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
		mHolder.text.setText(ts.name);
		mHolder.btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check is on the plan's type, but the task is started with the plan's name as
				// its argument.
				if (mFragmentManager != null && !TextUtils.isEmpty(ts.type)) {
					ProgressDialog progress = new ProgressDialog(mInflater.getContext());
					progress.setCancelable(false);
					progress.setIndeterminate(true);
					DownloadTwoState dw = new DownloadTwoState(null, progress, null, null, mFragmentManager, DownloadTwoState.GET_TWO_STATE);
					dw.execute(ts.name);
				}
			}
		});

		return convertView;
	}

	// =========Tools===========
	public static int getItemBoolBcg(boolean on) {
		// Bool rows show an on or off state image; this is public and static so it can be used
		// without an adapter instance.
		if (on)
			return R.drawable.item_light_bool_on;
		else
			return R.drawable.item_light_bool_off;
	}

	public static int getItemTypeBcg(DeviceType type, boolean on) {
		// Picks an icon from the device type and on flag; rgb, rgbV2, on_off, twoStatePlan and
		// iSceneRele share the on/off icons, thermals, heatControl4 and heating share the heating
		// icons, and any type not listed gets the lamp icons.
		switch (type) {
			case rgb:
				if (on)
					return R.drawable.on_off_item_on;
				else
					return R.drawable.on_off_item_off;
			case rgbV2:
				if (on)
					return R.drawable.on_off_item_on;
				else
					return R.drawable.on_off_item_off;
			case on_off:
				if (on)
					return R.drawable.on_off_item_on;
				else
					return R.drawable.on_off_item_off;
			case twoStatePlan:
				if (on)
					return R.drawable.on_off_item_on;
				else
					return R.drawable.on_off_item_off;
			case thermals:
				if (on)
					return R.drawable.topeni_item_on;
				else
					return R.drawable.topeni_item_off;
			case scenes:
				if (on)
					return R.drawable.sceny_item_on;
				else
					return R.drawable.sceny_item_off;
			case heatControl4:
				if (on)
					return R.drawable.topeni_item_on;
				else
					return R.drawable.topeni_item_off;

			case airing:
				if (on)
					return R.drawable.ventilace_item_on;
				else
					return R.drawable.ventilace_item_off;
			case dehumidify:
				if (on)
					return R.drawable.dehumidity_item_on;
				else
					return R.drawable.dehumidity_item_off;
			case watering:
				if (on)
					return R.drawable.zavlazovani_item_on;
				else
					return R.drawable.zavlazovani_item_off;
			case heating:
				if (on)
					return R.drawable.topeni_item_on;
				else
					return R.drawable.topeni_item_off;
			case gate:
				if (on)
					return R.drawable.gate_item_on;
				else
					return R.drawable.gate_item_off;
			case garage:
				if (on)
					return R.drawable.garage_item_on;
				else
					return R.drawable.garage_item_off;
			case lights:
				if (on)
					return R.drawable.light_item_on;
				else
					return R.drawable.light_item_off;
			case iSceneRele:
				if (on)
					return R.drawable.on_off_item_on;
				else
					return R.drawable.on_off_item_off;

			default:
				if (on)
					return R.drawable.lamp_item_on;
				else
					return R.drawable.lamp_item_off;
		}
	}

	private int getItemRFBcg(DeviceType type, RFDevice device) {
		// Picks an icon from the RF type string alone; ventilation and climatization share the
		// ventilation icons, blinds reuse the shutter icons, appliance, detector and rgb light use
		// the on/off icons, and an unknown type gets the lamp icons.
		if (device.type.equals("light") || device.type.equals("lamp") || device.type.equals("dimmed light")) {
			if (device.on)
				return R.drawable.light_item_on;
			else
				return R.drawable.light_item_off;
		} else if (device.type.equals("heating") || device.type.equals("thermometer")) {
			if (device.on)
				return R.drawable.topeni_item_on;
			else
				return R.drawable.topeni_item_off;
		} else if (device.type.equals("gate")) {
			if (device.on)
				return R.drawable.gate_item_on;
			else
				return R.drawable.gate_item_off;
		} else if (device.type.equals("ventilation")) {
			if (device.on)
				return R.drawable.ventilace_item_on;
			else
				return R.drawable.ventilace_item_off;
		} else if (device.type.equals("climatization")) {
			if (device.on)
				return R.drawable.ventilace_item_on;
			else
				return R.drawable.ventilace_item_off;
		} else if (device.type.equals("dehumidifier")) {
			if (device.on)
				return R.drawable.dehumidity_item_on;
			else
				return R.drawable.dehumidity_item_off;
		} else if (device.type.equals("blinds")) {
			if (device.on)
				return R.drawable.item_shutters_move;
			else
				return R.drawable.item_shutters_stand;
		} else if (device.type.equals("irrigation")) {
			if (device.on)
				return R.drawable.zavlazovani_item_on;
			else
				return R.drawable.zavlazovani_item_off;
		} else if (device.type.equals("appliance") || device.type.equals("detector") || device.type.equals("rgb light")) {
			if (device.on)
				return R.drawable.on_off_item_on;
			else
				return R.drawable.on_off_item_off;
		} else if (device.type.equals("scene")) {
			if (device.on)
				return R.drawable.sceny_item_on;
			else
				return R.drawable.sceny_item_off;
		} else {
			if (device.on)
				return R.drawable.lamp_item_on;
			else
				return R.drawable.lamp_item_off;
		}
	}

	// =========Holder==========
	class ViewHolder {
		/**
		 * A field stays null when the row's layout has no view with the matching id, which is why
		 * the bind code checks value, state, light and backgroundCirkle for null before using
		 * them.
		 */
		public ImageView icon, state, backgroundCirkle;
		public Button btn;
		public TextView text, value;
		// icon - Shutter + Thermo + Bool lights + Light samples + RF elemts
		// text - Shutter + Thermo + Bool lights + Light samples + RF elemts
		// value - Thermo + Real lights
		// state - Bool lights + RF elemts
		// btn - HeatControl
	public LightView light;
	public RelativeLayout relativeLayout;
	}

}
