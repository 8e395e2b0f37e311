/*
 * Binds a list of home-control tiles to row views for an Android list, where each row is either
 * one full-width tile or a pair of half tiles with one device per half. getView picks the row kind
 * from the item and inflates a layout only when no recycled view is offered. It keeps the inner
 * views in a holder stored as the row's tag, then refreshes every shown field from the current
 * device state. getItemViewType packs the left and right half types into one TileType ordinal, so
 * a recycled row goes only to items whose halves need the same inner layouts. Binding an RGB tile
 * may also push its colour into the open colour picker dialog, using adapter-wide fields so that
 * only changes are sent.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.activity.FragColorPickerDialog;
import cz.dratemex.ihcma.common.ResourceManager;
import cz.dratemex.ihcma.common.TextFormatter;
import cz.dratemex.ihcma.common.Tile;
import cz.dratemex.ihcma.common.TileArrayList;
import cz.dratemex.ihcma.provider.BaseDevice;

import java.text.DecimalFormat;
import java.util.Locale;

import org.linphone.core.Log;

/**
 * The items are Tile objects held in a TileArrayList. The constructor's layout and text view ids
 * go straight to ArrayAdapter, but getView does not call the superclass and inflates its own
 * layouts, so those ids are not used for rows here.
 */
public class DeviceAdapter extends ArrayAdapter<Tile> {
    /**
     * Shared by every instance. Locale.US makes the decimal separator a point, and "#0.0" gives
     * exactly one decimal with at least one integer digit, so 21.34 becomes "21.3", 0.5 stays
     * "0.5" and -3 becomes "-3.0".
     */
    private static final DecimalFormat df;

    static {
        df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        df.applyPattern("#0.0");
    }
    /**
     * Resources of the construction context, used for every drawable lookup during binding.
     */
    private Resources res;
    /**
     * One touch listener shared by every half tile and by the extra heat controls inside them; it
     * is attached only when a half row is first inflated, and full rows never get it.
     */
    private View.OnTouchListener listener;
    private LayoutInflater mInflater;
    /**
     * Both holder fields are scratch space, overwritten on each getView call before use; the
     * lasting copy of each holder lives in its row view's tag, so nothing passes from one call to
     * the next through these fields.
     */
    private FullTileHolder fullHolder;
    private HalfTileHolder halfHolder;

    /**
     * Only stores the inflater, listener and resources. ArrayAdapter keeps the passed list as its
     * backing list, so later changes to that list show once notifyDataSetChanged is called.
     */
    public DeviceAdapter(Context context, int resource,
                         int textViewResourceId, TileArrayList objects, View.OnTouchListener listener) {
        super(context, resource, textViewResourceId, objects);

        mInflater = LayoutInflater.from(context);
        this.listener = listener;
        res = context.getResources();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The fullTile flag must agree with the item's class, because each inflate method casts
        // the item to Tile.FullTile or Tile.HalfTile and a mismatch throws ClassCastException.
        if (getItem(position).fullTile) {
            return inflateFullTile(position, convertView, parent);
        } else {
            return inflateHalfTile(position, convertView, parent);
        }
    }

    /**
     * Full rows show the fixed label "Multimedia" whatever the device is, and the icon at index 0
     * of ResourceManager.getDeviceIcon, the index other tiles use when a device counts as off. No
     * touch listener is attached, and nothing else about the device is read.
     */
    private View inflateFullTile(int position, View convertView, ViewGroup parent) {
        Tile.FullTile tile = (Tile.FullTile) getItem(position);

        // A null convertView means the list has no recycled row to offer. Otherwise the cast in
        // the else branch relies on the list passing back only rows of the same view type, which
        // is what getItemViewType decides.
        if (convertView == null) {
            fullHolder = new FullTileHolder();

            // attachToRoot is false so the parent only supplies layout params; the list, not this
            // code, adds the row to itself.
            convertView = mInflater.inflate(R.layout.full_tile_item, parent, false);
            fullHolder.tileName = (TextView) convertView.findViewById(R.id.tileName);
            fullHolder.tileIcon = (ImageView) convertView.findViewById(R.id.tileImage);

            convertView.setTag(fullHolder);
        } else {
            fullHolder = (FullTileHolder) convertView.getTag();
        }
        fullHolder.tileName.setText("Multimedia");
        fullHolder.tileIcon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(tile.device)[0]));

        return convertView;
    }

    /**
     * The inner tile layouts are chosen once, when the row is first inflated, from the item's left
     * and right types. A recycled row keeps those layouts and only its contents are refreshed,
     * which is why the view type must differ whenever the layouts differ. Example: left
     * heatControl and right real give heat_tile on the left, real_tile on the right, and view type
     * heatControlReal.
     */
    private View inflateHalfTile(int position, View convertView, ViewGroup parent) {
        Tile.HalfTile tile = (Tile.HalfTile) getItem(position);

        if (convertView == null) {
            halfHolder = new HalfTileHolder();

            convertView = mInflater.inflate(R.layout.half_tile_item, parent, false);

            FrameLayout leftLayout = (FrameLayout) convertView.findViewById(R.id.leftHalfTile);
            // The tile is inflated unattached and added below, so it takes the FrameLayout's
            // layout params and can be kept in the holder. The root of each tile layout must be a
            // RelativeLayout, or this cast throws.
            halfHolder.leftTile = (RelativeLayout) mInflater.inflate(getDeviceLayout(tile.typeLeft), leftLayout, false);
            // Heat layouts have two more touch targets, the mode flipper and the left half of the
            // tile, and both get the same shared listener as the whole tile. Any layout used for
            // these two types must contain both ids, or findViewById returns null here.
            if (tile.typeLeft.equals(Tile.SimpleTileType.heatControl) || tile.typeLeft.equals(Tile.SimpleTileType.heatControl4)) {
                halfHolder.leftTile.findViewById(R.id.heatFlipper).setOnTouchListener(listener);
                halfHolder.leftTile.findViewById(R.id.leftHalfOfTile).setOnTouchListener(listener);
            }
            leftLayout.addView(halfHolder.leftTile);
            FrameLayout rightLayout = (FrameLayout) convertView.findViewById(R.id.rightHalfTile);

            // Whether a right half exists depends on deviceRight, not on typeRight. Without a
            // right device, halfHolder.rightTile stays null and the empty FrameLayout itself takes
            // touches; refreshDevice later returns at once for that null layout.
            if (tile.deviceRight != null) {
                halfHolder.rightTile = (RelativeLayout) mInflater.inflate(getDeviceLayout(tile.typeRight), rightLayout, false);
                if (tile.typeRight.equals(Tile.SimpleTileType.heatControl) || tile.typeRight.equals(Tile.SimpleTileType.heatControl4)) {
                    halfHolder.rightTile.findViewById(R.id.heatFlipper).setOnTouchListener(listener);
                    halfHolder.rightTile.findViewById(R.id.leftHalfOfTile).setOnTouchListener(listener);
                }
                rightLayout.addView(halfHolder.rightTile);
                halfHolder.rightTile.setOnTouchListener(listener);
                // The two halves of a row share one listener; the ids R.id.leftTile and
                // R.id.rightTile are what set them apart. Every row reuses the same two ids.
                halfHolder.rightTile.setId(R.id.rightTile);
            } else {
                rightLayout.setOnTouchListener(listener);
            }

            halfHolder.leftTile.setId(R.id.leftTile);
            halfHolder.leftTile.setOnTouchListener(listener);

            // The holder is stored only when the row is built; every later call for this row reads
            // it back in the else branch.
            convertView.setTag(halfHolder);
        } else {
            halfHolder = (HalfTileHolder) convertView.getTag();
        }
        // The refresh runs on every call, fresh or recycled, so everything shown comes from the
        // current item rather than from whatever item the row showed before.
        refreshDevice(halfHolder.leftTile, tile.deviceLeft, tile.typeLeft);
        refreshDevice(halfHolder.rightTile, tile.deviceRight, tile.typeRight);

        return convertView;
    }

    /**
     * Maps a half type to its layout. real and white share real_tile, and rgb and rgbV2 share
     * rgb_tile. Any type not listed, such as bool, classic or nothing, gets the generic half_tile.
     * This table and the view-type tables below have to agree, or a recycled row could hold the
     * wrong inner layout.
     */
    private int getDeviceLayout(Tile.SimpleTileType tileType) {
        switch (tileType) {
            case real:
                return R.layout.real_tile;
            case thermoMeteo:
                return R.layout.temp_tile;
            case meteo:
                return R.layout.meteo_tile;
            case rgb:
                return R.layout.rgb_tile;
            case rgbV2:
                return R.layout.rgb_tile;
            case shutters:
                return R.layout.shutters_tile;
            case twoState:
                return R.layout.two_state_tile;
            case heatControl:
                return R.layout.heat_tile;
            case heatControl4:
                return R.layout.heat4_tile;
            case white:
                return R.layout.real_tile;
            default:
                return R.layout.half_tile;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Full rows use type 0. Half rows get the ordinal of a TileType chosen from both halves;
        // for example, left shutters with right meteo gives TileType.shuttersMeteo.ordinal().
        if (getItem(position).fullTile) {
            return 0;
        } else {
            return getHalfTileViewType(position);
        }
    }

    /**
     * The view type is picked from the left type first, then the right type. Pairs whose layouts
     * are the same share a type: rgb and rgbV2 map to the same value, and white is treated like
     * real. heatControl and heatControl4 have different layouts and so different types. A left
     * type not listed here gives -1.
     */
    private int getHalfTileViewType(int position) {
        // The -1 result equals Adapter.IGNORE_ITEM_VIEW_TYPE, so the list never hands such rows
        // back as convertView and they are inflated fresh each time.
        Tile.HalfTile tile = (Tile.HalfTile) getItem(position);

        switch (tile.typeLeft) {
            case real:
                return getRealType(tile.typeRight);
            case thermoMeteo:
                return getThermoMeteoType(tile.typeRight);
            case meteo:
                return getMeteoType(tile.typeRight);
            case shutters:
                return getShuttersType(tile.typeRight);
            case heatControl:
                return getHeatControlType(tile.typeRight);
            case rgb:
                return getRgbType(tile.typeRight);
            case rgbV2:
                return getRgbType(tile.typeRight);
            case heatControl4:
                return getHeatControl4Type(tile.typeRight);
            case twoState:
                return getTwoStateType(tile.typeRight);
            case bool:
                return getBoolType(tile.typeRight);
            case classic:
                return getClassicType(tile.typeRight);
            case white:
                return getRealType(tile.typeRight);
            default:
                return -1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Because the count is the number of TileType constants, every ordinal the lookup tables
        // return is within range. Adding a new pairing means adding a constant, which raises the
        // count as well.
        return TileType.values().length;
    }

    /**
     * Sets the status bar's visibility on generic tiles. An Epsnet device shows it only when its
     * type string is exactly "BOOL", an RF device always shows it, and any other device hides it.
     * An Epsnet device with a null type returns early and leaves the visibility the recycled row
     * already had.
     */
    private void showBar(BaseDevice device, View bar) {
        if (bar == null)
            return;

        if (device instanceof BaseDevice.EpsnetDevice) {
            BaseDevice.EpsnetDevice epsnetDevice=(BaseDevice.EpsnetDevice)device;
            if(epsnetDevice.type==null){
                return;
            }
            if(!epsnetDevice.type.equals("BOOL")){
                bar.setVisibility(View.GONE);
            }else{
                bar.setVisibility(View.VISIBLE);
            }
        }else if(device instanceof BaseDevice.RFDevice){
            bar.setVisibility(View.VISIBLE);
        }else{
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * The steps run in a fixed order. Name, icon and background are set first for every device,
     * then the colour circle according to the device class, then values according to the half
     * type. Cases in the final switch that return skip refreshTileState; only shutters, twoState
     * and unlisted types reach it. A null layout or device returns at once, which covers rows with
     * no right half.
     */
    private void refreshDevice(RelativeLayout tileLayout, BaseDevice device, Tile.SimpleTileType tileType) {
        if (tileLayout == null || device == null)
            return;

        refreshDeviceText(tileLayout, device);
        refreshDeviceIcon(tileLayout.findViewById(R.id.tileImage), device);
        refreshBcg(tileLayout, device);

        // For RF devices, the "rgb light" type draws its colour circle and may update the picker.
        // Other RF types hide the circle, except blinds and devices whose firstAction is
        // "brightness", where it is left as it was.
        if(device instanceof BaseDevice.RFDevice){
            if(((BaseDevice.RFDevice) device).type.equals("rgb light")){
                double val;
                int nj;
                // The state is read as a 0..255 brightness and turned into a rounded percent: 255
                // gives 100, and 128 gives 50.2, rounded to 50. A negative state counts as 0.
                if(((BaseDevice.RFDevice)device).state>=0f){
                    val=((((BaseDevice.RFDevice)device).state)/255.0)*100.0;
                    nj=(int)Math.round(val);
                }else{
                    nj=0;
                }
                if(((BaseDevice.RFDevice)device).RGBColors!=null) {
                    // Each part is read as a 0..255 channel, as the RF unit reports it, and used
                    // as the colour as is, e.g. "255,100,0" gives (255, 100, 0). Fewer than three
                    // parts or a non-numeric part throws here, and this branch has no try block.
                    String lala[] = ((BaseDevice.RFDevice) device).RGBColors.split(",");
                    tileLayout.findViewById(R.id.rgbColorCircle).setVisibility(View.VISIBLE);
                    // The circle is two ovals: the fixed-colour oval at index 0 is drawn first and
                    // the device colour on top. Under LayerDrawable's default nested padding, the
                    // bottom oval's padding of 10 on each side insets the top oval, leaving a ring
                    // of the fixed colour around the device colour. LayerDrawable resizes its
                    // layers to its own bounds, so the view's size sets the final size.
                    ShapeDrawable oval = new ShapeDrawable(new OvalShape());
                    oval.setIntrinsicHeight(60);
                    oval.setIntrinsicWidth(60);
                    oval.setBounds(new Rect(0, 0, 60, 60));
                    oval.getPaint().setColor(Color.argb(255, Integer.valueOf(lala[0]), Integer.valueOf(lala[1]), Integer.valueOf(lala[2])));
                    ShapeDrawable oval2 = new ShapeDrawable(new OvalShape());
                    oval2.setIntrinsicHeight(10);
                    oval2.setIntrinsicWidth(10);
                    oval2.setBounds(new Rect(0, 0, 10, 10));
                    oval2.getPaint().setColor(Color.rgb(123, 130, 136));
                    oval2.setPadding(10, 10, 10, 10);
                    Drawable[] layers = new Drawable[2];
                    layers[0] = oval2;
                    layers[1] = oval;
                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    // The picker is updated only while its dialog is open and its device id is
                    // this device's id. The old* fields hold the last values sent, so repeated
                    // refreshes of an unchanged device send nothing, while a change in any one
                    // channel or in brightness sends all four values.
                    if ((FragColorPickerDialog.isOpen) && (((BaseDevice.RFDevice) device).id == FragColorPickerDialog.idDevice)) {
                        if ((Integer.valueOf(lala[0]) != oldRed) || (Integer.valueOf(lala[1]) != oldGreen) || (Integer.valueOf(lala[2]) != oldBlue) || (nj != oldBrightness)) {
                            oldRed = Integer.valueOf(lala[0]);
                            oldGreen = Integer.valueOf(lala[1]);
                            oldBlue = Integer.valueOf(lala[2]);
                            oldBrightness=nj;
                            // Channels go to the picker as percents: 255 gives 100, 128 gives 50.2
                            // rounded to 50, and 0 gives 0. The brightness nj is already a percent
                            // from the step above.
                            double rr = (double) oldRed / 255;
                            int tg = (int) Math.round(rr * 100);
                            double gg = (double) oldGreen / 255;
                            int up = (int) Math.round(gg * 100);
                            double bb = (double) oldBlue / 255;
                            int ba = (int) Math.round(bb * 100);
                            FragColorPickerDialog.updateRgb(tg, up, ba, nj);
                        }
                    }
                    // The colour shows as the view's background, not as an image;
                    // setBackgroundDrawable is the older name for setBackground.
                    tileLayout.findViewById(R.id.rgbColorCircle).setBackgroundDrawable(layerDrawable);
                }
                }else{
                    // The then-branch is empty on purpose, so blinds and brightness RF devices
                    // keep whatever circle visibility the row already had.
                    if((((BaseDevice.RFDevice)device).type.equals("blinds"))||(((BaseDevice.RFDevice)device).firstAction.equals("brightness"))){
                    }else {
                        tileLayout.findViewById(R.id.rgbColorCircle).setVisibility(View.GONE);
                    }
                }
            }

        // RgbDevice channels are scaled by 2.55, so they are read as 0..100: 100 gives 255, 50
        // gives 127.5 rounded to 128, and 0 gives 0. Any exception while building or showing the
        // circle is caught and only logged, so the rest of the binding still runs.
        if (device instanceof BaseDevice.RgbDevice) {
            try{
                tileLayout.findViewById(R.id.rgbColorCircle).setVisibility(View.VISIBLE);

                ShapeDrawable oval = new ShapeDrawable(new OvalShape());
                oval.setIntrinsicHeight(60);
                oval.setIntrinsicWidth(60);
                oval.setBounds(new Rect(0, 0, 60, 60));
                oval.getPaint().setColor(Color.argb(255,
                        (int) Math.round(((BaseDevice.RgbDevice) device).valueRed * 2.55),
                        (int) Math.round(((BaseDevice.RgbDevice) device).valueGreen * 2.55),
                        (int) Math.round(((BaseDevice.RgbDevice) device).valueBlue * 2.55)));

                ShapeDrawable oval2 = new ShapeDrawable(new OvalShape());
                oval2.setIntrinsicHeight(10);
                oval2.setIntrinsicWidth(10);
                oval2.setBounds(new Rect(0, 0, 10, 10));
                oval2.getPaint().setColor(Color.rgb(123, 130, 136));
                oval2.setPadding(10, 10, 10, 10);

                Drawable[] layers = new Drawable[2];
                layers[0] = oval2;
                layers[1] = oval;

                LayerDrawable layerDrawable = new LayerDrawable(layers);

                // The picker path for RgbDevice runs only when the picker is not in V2 mode.
                // Values are sent unscaled, and the old* fields keep them cast to int. The same
                // four fields also serve RF rgb lights, so either kind compares against whatever
                // was sent last.
                if (!FragColorPickerDialog.isRGBV2) {
                    if ((FragColorPickerDialog.isOpen) && (((BaseDevice.RgbDevice) device).id == FragColorPickerDialog.idDevice)) {
                        if ((((BaseDevice.RgbDevice) device).valueRed != oldRed) || (((BaseDevice.RgbDevice) device).valueGreen != oldGreen) || (((BaseDevice.RgbDevice) device).valueBlue != oldBlue) || (((BaseDevice.RgbDevice) device).valueBrightness != oldBrightness)) {
                            oldRed = (int) ((BaseDevice.RgbDevice) device).valueRed;
                            oldGreen = (int) ((BaseDevice.RgbDevice) device).valueGreen;
                            oldBlue = (int) ((BaseDevice.RgbDevice) device).valueBlue;
                            oldBrightness=(int)((BaseDevice.RgbDevice) device).valueBrightness;
                            FragColorPickerDialog.updateRgb((int) ((BaseDevice.RgbDevice) device).valueRed, (int) ((BaseDevice.RgbDevice) device).valueGreen, (int) ((BaseDevice.RgbDevice) device).valueBlue, (int) ((BaseDevice.RgbDevice) device).valueBrightness);
                        }
                    }
                }
                tileLayout.findViewById(R.id.rgbColorCircle).setBackgroundDrawable(layerDrawable);
            }catch (Exception e){
                Log.e("exception");
            }
        }

            // Draws the same circle for RgbV2Device with the same 0..100 to 0..255 scaling. Its
            // picker path runs only in V2 mode, compares only the three channels against oldRedV2,
            // oldGreenV2 and oldBlueV2, and sends no brightness.
            if (device instanceof BaseDevice.RgbV2Device) {
                try{
                    tileLayout.findViewById(R.id.rgbColorCircle).setVisibility(View.VISIBLE);

                    ShapeDrawable oval = new ShapeDrawable(new OvalShape());
                    oval.setIntrinsicHeight(60);
                    oval.setIntrinsicWidth(60);
                    oval.setBounds(new Rect(0, 0, 60, 60));
                    oval.getPaint().setColor(Color.argb(255,
                            (int) Math.round(((BaseDevice.RgbV2Device) device).valueRed * 2.55),
                            (int) Math.round(((BaseDevice.RgbV2Device) device).valueGreen * 2.55),
                            (int) Math.round(((BaseDevice.RgbV2Device) device).valueBlue * 2.55)));

                    ShapeDrawable oval2 = new ShapeDrawable(new OvalShape());
                    oval2.setIntrinsicHeight(10);
                    oval2.setIntrinsicWidth(10);
                    oval2.setBounds(new Rect(0, 0, 10, 10));
                    oval2.getPaint().setColor(Color.rgb(123, 130, 136));
                    oval2.setPadding(10, 10, 10, 10);

                    Drawable[] layers = new Drawable[2];
                    layers[0] = oval2;
                    layers[1] = oval;

                    LayerDrawable layerDrawable = new LayerDrawable(layers);

                    if (FragColorPickerDialog.isRGBV2) {
                        if ((FragColorPickerDialog.isOpen) && (((BaseDevice.RgbV2Device) device).id == FragColorPickerDialog.idDevice)) {
                            if ((((BaseDevice.RgbV2Device) device).valueRed != oldRedV2) || (((BaseDevice.RgbV2Device) device).valueGreen != oldGreenV2) || (((BaseDevice.RgbV2Device) device).valueBlue != oldBlueV2)) {
                                oldRedV2 = (int) ((BaseDevice.RgbV2Device) device).valueRed;
                                oldGreenV2 = (int) ((BaseDevice.RgbV2Device) device).valueGreen;
                                oldBlueV2 = (int) ((BaseDevice.RgbV2Device) device).valueBlue;
                                FragColorPickerDialog.updateRgbV2((int) ((BaseDevice.RgbV2Device) device).valueRed, (int) ((BaseDevice.RgbV2Device) device).valueGreen, (int) ((BaseDevice.RgbV2Device) device).valueBlue);
                            }
                        }
                    }
                    tileLayout.findViewById(R.id.rgbColorCircle).setBackgroundDrawable(layerDrawable);
                }catch (Exception e){
                    Log.e("exception");
                }
            }
        // The half type, not the device class, picks what is refreshed here. Each case casts the
        // device to the class its layout needs, such as ThermoDevice, MeteoDevice or HeatDevice,
        // so a device of another class throws ClassCastException.
        switch (tileType) {
            case real:
                // real, white, rgb and rgbV2 tiles all refresh only their progress bar here;
                // refreshProgressBar itself decides per device class what the bar shows.
                refreshProgressBar(tileLayout.findViewById(R.id.tileSeekBar), device);
                return;
            case thermoMeteo:
                // A thermoMeteo tile shows a signed value with the degree Celsius sign: 21.34
                // becomes "+21.3℃" and -5 becomes "-5.0℃".
                refreshTemperatureValue(true, (TextView) tileLayout.findViewById(R.id.tempTileValue), ((BaseDevice.ThermoDevice) device).state);
                return;
            case meteo:
                refreshMeteo(tileLayout, device);
                return;
            case shutters:
                // shutters and twoState break out of the switch with no value refresh of their
                // own, so only refreshTileState below updates them.
                break;
            case heatControl:
                refreshHeatValues(tileLayout, device);
                refreshHeatState((FixFlipper) tileLayout.findViewById(R.id.heatFlipper), (BaseDevice.HeatDevice) device);
                return;
            case heatControl4:
                refreshHeat4Values(tileLayout, device);
                refreshHeat4State((FixFlipper) tileLayout.findViewById(R.id.heatFlipper), (BaseDevice.HeatDevice) device);
                return;
            case white:
                refreshProgressBar(tileLayout.findViewById(R.id.tileSeekBar), device);
                return;
            case rgb:
                refreshProgressBar(tileLayout.findViewById(R.id.tileSeekBar), device);
                return;
            case rgbV2:
                refreshProgressBar(tileLayout.findViewById(R.id.tileSeekBar), device);
                return;
            case twoState:
                break;
            default:
                // Unlisted types use the generic layout. The colour circle is hidden because the
                // RF and RGB steps above may have shown it, and the bar's visibility is settled
                // before refreshTileState reads it.
                tileLayout.findViewById(R.id.rgbColorCircle).setVisibility(View.GONE);
                showBar(device, tileLayout.findViewById(R.id.tileBar));
                break;
        }
        // Reached only after shutters, twoState and unlisted types, and it acts only if the bar is
        // visible at this point.
        refreshTileState(tileLayout, device);

    }

    /**
     * Fills the heatControl4 layout in steps, where later steps overwrite earlier ones. First the
     * single set-temperature layout is restored, then the heat/cool text is set from isHeating or
     * heatOn, then the control type adjusts the layouts and text, and finally the manual-mode
     * switch sets autoManText. Both temperatures show with no sign or unit, for example 21.0 as
     * "21.0".
     */
    private void refreshHeat4Values(RelativeLayout tileLayout, BaseDevice device){
        refreshTemperatureValue(false, ((TextView) tileLayout.findViewById(R.id.heatTileActualTemp)), ((BaseDevice.HeatDevice) device).actualTemp);
        refreshTemperatureValue(false, ((TextView) tileLayout.findViewById(R.id.heatTileSetTemp)), ((BaseDevice.HeatDevice) device).setTemp);
        (tileLayout.findViewById(R.id.heatTileSetTempLayout)).setVisibility(View.VISIBLE);
        (tileLayout.findViewById(R.id.heatTileSetTwoTempLayout)).setVisibility(View.GONE);
        // The text set here is replaced by the controlManual switch at the end, which sets
        // autoManText in every case through its default branch.
        if (((BaseDevice.HeatDevice) device).auto) {
            ((TextView) tileLayout.findViewById(R.id.autoManText)).setText(R.string.heat_A);
        } else {
            ((TextView) tileLayout.findViewById(R.id.autoManText)).setText(R.string.heat_V);
        }
        // When isHeating is null, the text comes from heatOn instead, and the view ends up visible
        // either way.
        if (((BaseDevice.HeatDevice) device).isHeating != null) {
            ((TextView) tileLayout.findViewById(R.id.heatCoolText)).setVisibility(View.VISIBLE);
            switch (((BaseDevice.HeatDevice) device).isHeating) {
                case heating:
                    ((TextView) tileLayout.findViewById(R.id.heatCoolText)).setText(R.string.heatcontrol_heat);
                    break;
                case gooling:
                    ((TextView) tileLayout.findViewById(R.id.heatCoolText)).setText(R.string.heatcontrol_cool);
                    break;
                case off:
                    ((TextView) tileLayout.findViewById(R.id.heatCoolText)).setText(R.string.heatcontrol_off);
                    break;
                default:
                    ((TextView) tileLayout.findViewById(R.id.heatCoolText)).setText("");
                    break;
            }
        } else {
            ((TextView) tileLayout.findViewById(R.id.heatCoolText)).setVisibility(View.GONE);
            if(((BaseDevice.HeatDevice)device).heatOn){
                ((TextView)tileLayout.findViewById(R.id.heatCoolText)).setText(R.string.heatcontrol_on);
            }else{
                ((TextView)tileLayout.findViewById(R.id.heatCoolText)).setText(R.string.heatcontrol_off);
            }
            ((TextView)tileLayout.findViewById(R.id.heatCoolText)).setVisibility(View.VISIBLE);
        }
        // Two-temperature control swaps the single set-temperature layout for the pair and makes
        // the heat/cool text show isRunning. The pair shows setTemp and setTempCool, for example
        // 21.0 and 25.5 as "21.0 / 25.5".
        if(((BaseDevice.HeatDevice) device).controlType== BaseDevice.HeatDevice.HeatControlType.autonomousTwoTemp){
            (tileLayout.findViewById(R.id.heatTileSetTempLayout)).setVisibility(View.GONE);
            (tileLayout.findViewById(R.id.heatTileSetTwoTempLayout)).setVisibility(View.VISIBLE);
            (tileLayout.findViewById(R.id.heatCoolText)).setVisibility(View.VISIBLE);
            if(((BaseDevice.HeatDevice)device).isRunning){
                ((TextView)tileLayout.findViewById(R.id.heatCoolText)).setText(R.string.heatcontrol_on);
            }else{
                ((TextView)tileLayout.findViewById(R.id.heatCoolText)).setText(R.string.heatcontrol_off);
            }
            refreshTemperatureTwoValue(false, ((TextView) tileLayout.findViewById(R.id.heatTileSetTwoTemp)), ((BaseDevice.HeatDevice) device).setTemp, ((BaseDevice.HeatDevice) device).setTempCool);
        }
        // One-temperature control only forces the heat/cool text to be visible; its text stays as
        // set above.
        if(((BaseDevice.HeatDevice) device).controlType== BaseDevice.HeatDevice.HeatControlType.autonomousOneTemp){
            tileLayout.findViewById(R.id.heatCoolText).setVisibility(View.VISIBLE);
        }
        // controlManual must not be null, because a switch on a null enum throws
        // NullPointerException.
        switch (((BaseDevice.HeatDevice) device).controlManual){
            case manFav1:
                ((TextView)tileLayout.findViewById(R.id.autoManText)).setText(R.string.favourite_1);
                break;
            case manFav2:
                ((TextView)tileLayout.findViewById(R.id.autoManText)).setText(R.string.favourite_2);
                break;
            case manFav3:
                ((TextView)tileLayout.findViewById(R.id.autoManText)).setText(R.string.favourite_3);
                break;
            case manFav4:
                ((TextView)tileLayout.findViewById(R.id.autoManText)).setText(R.string.favourite_4);
                break;
            case manAnti:
                ((TextView)tileLayout.findViewById(R.id.autoManText)).setText(R.string.manual_antifreeze);
                break;
            case manMax:
                ((TextView)tileLayout.findViewById(R.id.autoManText)).setText(R.string.manual_maximal);
                break;
            case manual:
                ((TextView)tileLayout.findViewById(R.id.autoManText)).setText(R.string.heat_V);
                break;
            default:
                ((TextView)tileLayout.findViewById(R.id.autoManText)).setText(R.string.heat_A);
                break;
        }
    }

    /**
     * The heatControl counterpart of refreshHeat4Values shows the same two temperatures. It takes
     * the auto/manual text from auto alone and hides the heat/cool text when isHeating is null. It
     * does not touch the set-temperature layouts.
     */
    private void refreshHeatValues(RelativeLayout tileLayout, BaseDevice device) {
        refreshTemperatureValue(false, ((TextView) tileLayout.findViewById(R.id.heatTileActualTemp)), ((BaseDevice.HeatDevice) device).actualTemp);
        refreshTemperatureValue(false, ((TextView) tileLayout.findViewById(R.id.heatTileSetTemp)), ((BaseDevice.HeatDevice) device).setTemp);

        if (((BaseDevice.HeatDevice) device).auto) {
            ((TextView) tileLayout.findViewById(R.id.autoManText)).setText(R.string.heat_A);
        } else {
            ((TextView) tileLayout.findViewById(R.id.autoManText)).setText(R.string.heat_V);
        }
        if (((BaseDevice.HeatDevice) device).isHeating != null) {
            ((TextView) tileLayout.findViewById(R.id.heatCoolText)).setVisibility(View.VISIBLE);
            switch (((BaseDevice.HeatDevice) device).isHeating) {
                case heating:
                    ((TextView) tileLayout.findViewById(R.id.heatCoolText)).setText(R.string.heatcontrol_heat);
                    break;
                case gooling:
                    ((TextView) tileLayout.findViewById(R.id.heatCoolText)).setText(R.string.heatcontrol_cool);
                    break;
                case off:
                    ((TextView) tileLayout.findViewById(R.id.heatCoolText)).setText(R.string.heatcontrol_off);
                    break;
                default:
                    ((TextView) tileLayout.findViewById(R.id.heatCoolText)).setText("");
                    break;
            }
        } else {
            ((TextView) tileLayout.findViewById(R.id.heatCoolText)).setVisibility(View.GONE);
        }
    }

    /**
     * The current value uses the device's own decimalDigits, min and max use TextFormatter's
     * simple format, and the unit text is shown as given.
     */
    private void refreshMeteo(RelativeLayout tileLayout, BaseDevice device) {
        ((TextView) tileLayout.findViewById(R.id.meteoValue)).setText(TextFormatter.formatValueVariable(((BaseDevice.MeteoDevice) device).state, ((BaseDevice.MeteoDevice) device).decimalDigits));
        ((TextView) tileLayout.findViewById(R.id.meteoUnit)).setText(((BaseDevice.MeteoDevice) device).unit);
        ((TextView) tileLayout.findViewById(R.id.meteoMin)).setText(TextFormatter.formatSimpleValue(((BaseDevice.MeteoDevice) device).minDisp));
        ((TextView) tileLayout.findViewById(R.id.meteoMax)).setText(TextFormatter.formatSimpleValue(((BaseDevice.MeteoDevice) device).maxDisp));

        // For example, state 15 with minDisp 0 and maxDisp 30 gives 0.5. State 35 gives about
        // 1.17, outside 0..1, and is passed on unchanged.
        MeteoView view = (MeteoView) tileLayout.findViewById(R.id.meteoView);
        // position of the value within the display range
        view.prepareView((((BaseDevice.MeteoDevice) device).state - ((BaseDevice.MeteoDevice) device).minDisp)
                / (((BaseDevice.MeteoDevice) device).maxDisp - ((BaseDevice.MeteoDevice) device).minDisp));
    }

    /**
     * The background follows heatOn, but an isHeating of off forces the off background whatever
     * heatOn says. The flipper then shows child 0 for minimalni, 1 for usporny, 2 for normal, and
     * 3 for any other mode. The outer check skips the switch when the displayed child already
     * equals the mode's ordinal.
     */
    private void refreshHeatState(FixFlipper flipper, BaseDevice.HeatDevice heat) {
        if (flipper == null) {
            return;
        }
        if (heat.heatOn) {
            flipper.setBackgroundResource(R.drawable.heat_state_bcg_on);
        } else {
            flipper.setBackgroundResource(R.drawable.heat_state_bcg_off);
        }
        if (heat.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.off) {
            flipper.setBackgroundResource(R.drawable.heat_state_bcg_off);
        }
        if (flipper.getDisplayedChild() != heat.actualMode.ordinal()) {
            switch (heat.actualMode) {
                case minimalni:
                    if (flipper.getDisplayedChild() != 0) {
                        flipper.setDisplayedChild(0);
                    }
                    break;
                case usporny:
                    if (flipper.getDisplayedChild() != 1) {
                        flipper.setDisplayedChild(1);
                    }
                    break;
                case normal:
                    if (flipper.getDisplayedChild() != 2) {
                        flipper.setDisplayedChild(2);
                    }
                    break;
                default:
                    if (flipper.getDisplayedChild() != 3) {
                        flipper.setDisplayedChild(3);
                    }
                    break;
            }
        }
    }

    /**
     * The heatControl4 variant uses three flipper children: 1 for holiday, 2 for feast, and 0 for
     * every other mode. Each child has its own icon, set to temp_comfort when isHeating is gooling
     * and to temp_min when it is heating. actualMode must not be null, since the switch reads it.
     */
    private void refreshHeat4State(FixFlipper flipper, BaseDevice.HeatDevice heat) {
        if (flipper == null) {
            return;
        }
        if (heat.heatOn) {
            flipper.setBackgroundResource(R.drawable.heat_state_bcg_on);
        } else {
            flipper.setBackgroundResource(R.drawable.heat_state_bcg_off);
        }
        if (heat.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.off) {
            flipper.setBackgroundResource(R.drawable.heat_state_bcg_off);
        }

        ((ImageView) flipper.findViewById(R.id.scheduleHeatCoolIconHoliday)).setImageResource(R.drawable.temp_min);

        switch (heat.actualMode) {
            case holiday:
                if (flipper.getDisplayedChild() != 1) {
                    flipper.setDisplayedChild(1);
                }
                if (heat.isHeating != null) {
                    if (heat.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling) {
                        ((ImageView) flipper.findViewById(R.id.scheduleHeatCoolIconHoliday)).setImageResource(R.drawable.temp_comfort);
                    }
                    if (heat.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {
                        ((ImageView) flipper.findViewById(R.id.scheduleHeatCoolIconHoliday)).setImageResource(R.drawable.temp_min);
                    }
                }
                break;
            case feast:
                if (flipper.getDisplayedChild() != 2) {
                    flipper.setDisplayedChild(2);
                }
                if (heat.isHeating != null) {
                    if (heat.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling) {
                        ((ImageView) flipper.findViewById(R.id.scheduleHeatCoolIconFeast)).setImageResource(R.drawable.temp_comfort);
                    }
                    if (heat.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {
                        ((ImageView) flipper.findViewById(R.id.scheduleHeatCoolIconFeast)).setImageResource(R.drawable.temp_min);
                    }
                }
                break;
            default:
                if (flipper.getDisplayedChild() != 0) {
                    flipper.setDisplayedChild(0);
                }
                if (heat.isHeating != null) {
                    if (heat.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling) {
                        ((ImageView) flipper.findViewById(R.id.scheduleHeatCoolIconNormal)).setImageResource(R.drawable.temp_comfort);
                    }
                    if (heat.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {
                        ((ImageView) flipper.findViewById(R.id.scheduleHeatCoolIconNormal)).setImageResource(R.drawable.temp_min);
                    }
                }
                break;
        }
    }

    /**
     * The plus sign is added only for values at or above zero, so 0.0 gives "+0.0℃" when the flag
     * is set; without the flag the text is just the number. The check for a missing value comes
     * last and replaces the whole text, sign and unit included.
     */
    private void refreshTemperatureValue(boolean showPlusSign, TextView view, double value) {
        if (view == null) {
            return;
        }
        String text = "";
        if (showPlusSign) {
            if (value >= 0) {
                text += "+";
            }
        }
        text += df.format(value);
        if (showPlusSign) {
            text += "\u2103";
        }
        // Integer.MAX_VALUE marks a missing value
        if (value == Integer.MAX_VALUE) {
            text = "--";
        }
        view.setText(text);
    }

    /**
     * Each value is formatted and checked on its own, then the two are joined with " / ". For
     * example, 21.0 and Integer.MAX_VALUE give "21.0 / --".
     */
    private void refreshTemperatureTwoValue(boolean showPlusSign, TextView view, double value, double value2) {
        if (view == null) {
            return;
        }
        String text = "";
        String text2 = "";
        if (showPlusSign) {
            if (value >= 0) {
                text += "+";
            }
            if (value2 >= 0) {
                text2 += "+";
            }
        }
        text += df.format(value);
        text2 += df.format(value2);
        if (showPlusSign) {
            text += "\u2103";
            text2 += "\u2103";
        }
        if (value == Integer.MAX_VALUE) {
            text = "--";
        }
        if (value2 == Integer.MAX_VALUE) {
            text2 = "--";
        }
        view.setText(text + " / " + text2);
    }

    /**
     * Picks the on or off tile background from deviceType. The miele, alarm, climms and both
     * shutter cases cast without checking, so deviceType must match the device class. The
     * twoState, rfDevice, rgb and default cases check instanceof first and fall back to off.
     * Shutters count as on only while moving up or down.
     */
    private void refreshBcg(RelativeLayout tileLayout, BaseDevice device) {
        switch (device.deviceType) {
            case miele:
                if (((BaseDevice.MieleDevice) device).isOn) {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_on));
                } else {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_off));
                }
                break;
            case alarm:
                if (((BaseDevice.AlarmDevice) device).isOn) {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_on));
                } else {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_off));
                }
                break;
            case climms:
                if (((BaseDevice.ClimmDevice) device).isOn) {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_on));
                } else {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_off));
                }
                break;
            case twoState:
                if ((device instanceof BaseDevice.TwoState) && ((BaseDevice.TwoState) device).state) {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_on));
                } else {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_off));
                }
                break;
            case rfDevice:
                if ((device instanceof BaseDevice.RFDevice) && ((BaseDevice.RFDevice) device).on) {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_on));
                } else {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_off));
                }
                break;
            case rgb:
                if ((device instanceof BaseDevice.RgbDevice) && ((BaseDevice.RgbDevice) device).valueBrightness > 0) {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_on));
                } else {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_off));
                }
                break;
            // RGB V2 counts as off only when all three channels are zero, so (100, 0, 0) shows
            // on. This also writes the result into the device's on field, so binding changes
            // device state that other code may read.
            case rgbV2:
                if (device instanceof BaseDevice.RgbV2Device) {
                    if ((((BaseDevice.RgbV2Device) device).valueRed != 0) || (((BaseDevice.RgbV2Device) device).valueGreen != 0) || (((BaseDevice.RgbV2Device) device).valueBlue != 0)) {
                        tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_on));
                        ((BaseDevice.RgbV2Device) device).on = true;
                    } else {
                        ((BaseDevice.RgbV2Device) device).on = false;
                        tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_off));
                    }
                }
                break;
            case shutters:
                switch (((BaseDevice.ShutterDevice) device).state) {
                    case goingDown:
                        tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_on));
                        break;
                    case goingUp:
                        tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_on));
                        break;
                    default:
                        tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_off));
                        break;
                }
                break;
            case shutters_v2:
                switch (((BaseDevice.ShutterV2Device) device).state) {
                    case goingDown:
                        tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_on));
                        break;
                    case goingUp:
                        tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_on));
                        break;
                    default:
                        tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_off));
                        break;
                }
                break;
            default:
                // Any device type not listed counts as on only when it is an EpsnetDevice whose on
                // field is set; every other class gets the off background.
                if ((device instanceof BaseDevice.EpsnetDevice) && ((BaseDevice.EpsnetDevice) device).on) {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_on));
                } else {
                    tileLayout.setBackgroundDrawable(res.getDrawable(R.drawable.dlazdice_off));
                }
                break;
        }
    }

    /**
     * Both thermalsMeteo branches set the same text, so every device shows its name. The device
     * must be a BaseDevice.Device, or the cast throws.
     */
    private void refreshDeviceText(RelativeLayout tileLayout, BaseDevice device) {
        switch (device.deviceType) {
            case thermalsMeteo:
                if (((BaseDevice.ThermoDevice) device).isOut > 2) {
                    ((TextView) tileLayout.findViewById(R.id.tileName)).setText(((BaseDevice.Device) device).name);
                } else {
                    ((TextView) tileLayout.findViewById(R.id.tileName)).setText(((BaseDevice.Device) device).name);
                }
                break;
            default:
                ((TextView) tileLayout.findViewById(R.id.tileName)).setText(((BaseDevice.Device) device).name);
                break;
        }
    }

    /**
     * The icon pair comes from ResourceManager.getDeviceIcon, or getRFDeviceIcon for RF devices.
     * Index 1 is used when the device counts as on and index 0 otherwise, with on-tests that
     * mirror refreshBcg. The view is made visible first, since a recycled row may have had it
     * hidden by an rgb, rgbV2 or blank device.
     */
    private void refreshDeviceIcon(View v, BaseDevice device) {
        if (v == null) {
            return;
        }
        ImageView icon = (ImageView) v;
        icon.setVisibility(View.VISIBLE);
        switch (device.deviceType) {
            case twoState:
                if ((device instanceof BaseDevice.TwoState) && ((BaseDevice.TwoState) device).state) {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[1]));
                } else {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[0]));
                }
                break;
            case miele:
                if (((BaseDevice.MieleDevice) device).isOn) {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[1]));
                } else {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[0]));
                }
                break;
            case alarm:
                if (((BaseDevice.AlarmDevice) device).isOn) {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[1]));
                } else {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[0]));
                }
                break;
            case climms:
                if (((BaseDevice.ClimmDevice) device).isOn) {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[1]));
                } else {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[0]));
                }
                break;
            case rfDevice:
                if ((device instanceof BaseDevice.RFDevice) && ((BaseDevice.RFDevice) device).on) {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getRFDeviceIcon((BaseDevice.RFDevice) device)[1]));
                } else {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getRFDeviceIcon((BaseDevice.RFDevice) device)[0]));
                }
                break;
            case shutters:
                switch (((BaseDevice.ShutterDevice) device).state) {
                    case goingDown:
                        icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[1]));
                        break;
                    case goingUp:
                        icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[1]));
                        break;
                    default:
                        icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[0]));
                        break;
                }
                break;
            case shutters_v2:
                switch (((BaseDevice.ShutterV2Device) device).state) {
                    case goingDown:
                        icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[1]));
                        break;
                    case goingUp:
                        icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[1]));
                        break;
                    default:
                        icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[0]));
                        break;
                }
                break;
            case rgb:
                // RGB tiles keep the icon invisible but still set its image; INVISIBLE keeps the
                // view's space in the layout.
                icon.setVisibility(View.INVISIBLE);
                if ((device instanceof BaseDevice.RgbDevice) && ((BaseDevice.RgbDevice) device).valueBrightness > 0) {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[1]));
                } else {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[0]));
                }
                break;
            // Uses "> 0" on each channel, where refreshBcg uses "!= 0". Both agree for
            // non-negative channels: any lit channel shows the on image.
            case rgbV2:
                icon.setVisibility(View.INVISIBLE);
                if ((device instanceof BaseDevice.RgbV2Device) && ((((BaseDevice.RgbV2Device) device).valueRed > 0) || (((BaseDevice.RgbV2Device) device).valueGreen > 0) || (((BaseDevice.RgbV2Device) device).valueBlue > 0))) {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[1]));
                } else {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[0]));
                }
                break;
            case blank:
                icon.setVisibility(View.INVISIBLE);
                break;
            default:
                // An Epsnet device picks its icon by its on field. Any other class reaching this
                // branch always gets index 0.
                if (device instanceof BaseDevice.EpsnetDevice) {
                    icon.setVisibility(View.VISIBLE);
                    if (((BaseDevice.EpsnetDevice) device).on) {
                        icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[1]));
                    } else {
                        icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[0]));
                    }
                    break;
                } else {
                    icon.setImageDrawable(res.getDrawable(ResourceManager.getDeviceIcon(device)[0]));
                }
                break;
        }
    }

    /**
     * The device is stored in the bar's tag so touch handling can find the device behind a bar.
     * Progress is the device's raw state or brightness cast to int; RGB V2 tiles hide the bar. Any
     * class not listed is cast to EpsnetDevice, so another class here throws ClassCastException.
     * The bar is shown again first, as a recycled row may come from an RGB V2 tile.
     */
    private void refreshProgressBar(View v, BaseDevice device) {
        if (v == null) {
            return;
        }
        ProgressBar bar = (ProgressBar) v;
        bar.setTag(device);
        bar.setVisibility(View.VISIBLE);
        if (device instanceof BaseDevice.RFDevice) {
            bar.setProgress((int) ((BaseDevice.RFDevice) device).state);
        } else if (device instanceof BaseDevice.RgbDevice) {
            bar.setProgress((int) ((BaseDevice.RgbDevice) device).valueBrightness);
        } else if (device instanceof BaseDevice.RgbV2Device) {
            bar.setVisibility(View.INVISIBLE);
        } else if (device instanceof BaseDevice.TunableWhiteDevice) {
            bar.setProgress((int) ((BaseDevice.TunableWhiteDevice) device).valueBrightness);
        } else {
            bar.setProgress((int) ((BaseDevice.EpsnetDevice) device).state);
        }
    }

    private void refreshTileState(RelativeLayout tileLayout, BaseDevice device) {
        // Logs the device type and id at error level on every call, before the null checks. The
        // method then acts only when the tileBar view exists and is visible; for generic tiles,
        // showBar has already set that visibility.
        Log.e("" + device.deviceType, "" + device.id);
        if (tileLayout == null) {
            return;
        }
        ImageView bar = (ImageView) tileLayout.findViewById(R.id.tileBar);
        if (bar == null) {
            return;
        }
        if (bar.getVisibility() == View.VISIBLE) {
            switch (device.deviceType) {
                case twoState:
                    // twoState layouts must contain iconA, which switches between auto_on and auto
                    // together with the bar.
                    ImageView tempMeteoIcon = (ImageView) tileLayout.findViewById(R.id.iconA);
                    if (((BaseDevice.TwoState) device).state) {
                        bar.setImageDrawable(res.getDrawable(R.drawable.signalizace_on));
                        tempMeteoIcon.setImageDrawable(res.getDrawable(R.drawable.auto_on));
                    } else {
                        bar.setImageDrawable(res.getDrawable(R.drawable.signalizace_off));
                        tempMeteoIcon.setImageDrawable(res.getDrawable(R.drawable.auto));
                    }
                    break;
                case shutters:
                    // The arrow image follows the shutter state on every call. The arrow is shown
                    // only while moving, and when stopped it is hidden with its image still
                    // updated.
                    ImageView arrow = (ImageView) tileLayout.findViewById(R.id.shuttersTileArrow);
                    arrow.setImageDrawable(res.getDrawable(ResourceManager.getShuttersArrow(((BaseDevice.ShutterDevice) device).state)));
                    switch (((BaseDevice.ShutterDevice) device).state) {
                        case goingDown:
                            bar.setImageDrawable(res.getDrawable(R.drawable.signalizace_on));
                            arrow.setVisibility(View.VISIBLE);
                            break;
                        case goingUp:
                            bar.setImageDrawable(res.getDrawable(R.drawable.signalizace_on));
                            arrow.setVisibility(View.VISIBLE);
                            break;
                        default:
                            bar.setImageDrawable(res.getDrawable(R.drawable.signalizace_off));
                            arrow.setVisibility(View.INVISIBLE);
                            break;
                    }
                    break;
                case shutters_v2:
                    ImageView arrowV2 = (ImageView) tileLayout.findViewById(R.id.shuttersTileArrow);
                    arrowV2.setImageDrawable(res.getDrawable(ResourceManager.getShuttersArrow(((BaseDevice.ShutterV2Device) device).state)));
                    switch (((BaseDevice.ShutterV2Device) device).state) {
                        case goingDown:
                            bar.setImageDrawable(res.getDrawable(R.drawable.signalizace_on));
                            arrowV2.setVisibility(View.VISIBLE);
                            break;
                        case goingUp:
                            bar.setImageDrawable(res.getDrawable(R.drawable.signalizace_on));
                            arrowV2.setVisibility(View.VISIBLE);
                            break;
                        default:
                            bar.setImageDrawable(res.getDrawable(R.drawable.signalizace_off));
                            arrowV2.setVisibility(View.INVISIBLE);
                            break;
                    }
                    break;
                case rfDevice:
                    bar.setImageDrawable(res.getDrawable(((BaseDevice.RFDevice) device).on ? R.drawable.signalizace_on : R.drawable.signalizace_off));
                    // RF blinds have no moving state here, so on selects the goingUp arrow and off
                    // selects the goingDown arrow. The arrow's visibility is not changed.
                    if(((BaseDevice.RFDevice) device).type.equals("blinds")){
                        BaseDevice.ShutterState stav= ((((BaseDevice.RFDevice) device).on) ? BaseDevice.ShutterState.goingUp : BaseDevice.ShutterState.goingDown);
                        ((ImageView)tileLayout.findViewById(R.id.shuttersTileArrow)).setImageDrawable(res.getDrawable(ResourceManager.getShuttersArrow(stav)));
                    }
                    break;
                case rgb:
                    bar.setImageDrawable(res.getDrawable(((BaseDevice.RgbDevice) device).valueBrightness > 0 ? R.drawable.signalizace_on : R.drawable.signalizace_off));
                    break;
                case rgbV2:
                    // Hiding the bar here means later refreshes of this row skip the whole switch
                    // until something makes the bar visible again.
                    bar.setVisibility(View.INVISIBLE);
                    break;
                default:
                    // Any other type is cast to EpsnetDevice, so a device of another class throws
                    // ClassCastException.
                    bar.setImageDrawable(res.getDrawable(((BaseDevice.EpsnetDevice) device).on ? R.drawable.signalizace_on : R.drawable.signalizace_off));
                    break;
            }

        }
    }

    /**
     * Right-hand type lookup for a two-state left half. real and white map to twoStateReal, rgb and
     * rgbV2 to twoStateRgb. A right type not listed, including twoState itself, gives
     * doubleTwoState.
     */
    private int getTwoStateType(Tile.SimpleTileType tile) {
        // For example, left twoState with right heatControl4 gives twoStateControl4, and twoState
        // on both sides gives doubleTwoState.
        switch (tile) {
            case bool:
                return TileType.twoStateBool.ordinal();
            case classic:
                return TileType.twoStateClassic.ordinal();
            case shutters:
                return TileType.twoStateShutters.ordinal();
            case heatControl:
                return TileType.twoStateControl.ordinal();
            case heatControl4:
                return TileType.twoStateControl4.ordinal();
            case meteo:
                return TileType.twoStateMeteo.ordinal();
            case thermoMeteo:
                return TileType.twoStateThermoMeteo.ordinal();
            case nothing:
                return TileType.twoStateNothing.ordinal();
            case real:
                return TileType.twoStateReal.ordinal();
            case white:
                return TileType.twoStateReal.ordinal();
            case rgb:
                return TileType.twoStateRgb.ordinal();
            case rgbV2:
                return TileType.twoStateRgb.ordinal();
            default:
                return TileType.doubleTwoState.ordinal();
        }
    }

    /**
     * Right-hand type lookup for an RGB left half. real and white map to rgbReal. Types not listed,
     * such as rgb and rgbV2, give doubleRgb.
     */
    private int getRgbType(Tile.SimpleTileType tile) {
        // For example, left rgb with right heatControl gives rgbControl, and left rgbV2 with right
        // rgb gives doubleRgb, since both use rgb_tile.
        switch (tile) {
            case real:
                return TileType.rgbReal.ordinal();
            case white:
                return TileType.rgbReal.ordinal();
            case bool:
                return TileType.rgbBool.ordinal();
            case classic:
                return TileType.rgbClassic.ordinal();
            case shutters:
                return TileType.rgbShutters.ordinal();
            case heatControl:
                return TileType.rgbControl.ordinal();
            case heatControl4:
                return TileType.rgbControl4.ordinal();
            case meteo:
                return TileType.rgbMeteo.ordinal();
            case thermoMeteo:
                return TileType.rgbThermoMeteo.ordinal();
            case twoState:
                return TileType.rgbTwoState.ordinal();
            case nothing:
                return TileType.rgbNothing.ordinal();
            default:
                return TileType.doubleRgb.ordinal();
        }
    }

    /**
     * Right-hand lookup for a real or white left half. rgb and rgbV2 share realRgb. real and white
     * on the right are not listed and so give doubleReal, which fits because both use real_tile.
     */
    private int getRealType(Tile.SimpleTileType tile) {
        switch (tile) {
            case rgb:
                return TileType.realRgb.ordinal();
            case bool:
                return TileType.realBool.ordinal();
            case classic:
                return TileType.realClassic.ordinal();
            case shutters:
                return TileType.realShutters.ordinal();
            case heatControl:
                return TileType.realHeatControl.ordinal();
            case heatControl4:
                return TileType.realHeatControl4.ordinal();
            case meteo:
                return TileType.realMeteo.ordinal();
            case nothing:
                return TileType.realNothing.ordinal();
            case rgbV2:
                return TileType.realRgb.ordinal();
            case thermoMeteo:
                return TileType.realThermoMeteo.ordinal();
            case twoState:
                return TileType.realTwoState.ordinal();
            default:
                return TileType.doubleReal.ordinal();
        }
    }

    /**
     * Right-hand lookup for a bool left half. rgbV2 shares boolRgb with rgb, and white shares
     * boolReal with real. bool on both sides is not listed and gives doubleBool.
     */
    private int getBoolType(Tile.SimpleTileType tile) {
        switch (tile) {
            case twoState:
                return TileType.boolTwoState.ordinal();
            case rgb:
                return TileType.boolRgb.ordinal();
            case real:
                return TileType.boolReal.ordinal();
            case classic:
                return TileType.boolClassic.ordinal();
            case shutters:
                return TileType.boolShutters.ordinal();
            case heatControl:
                return TileType.boolHeatControl.ordinal();
            case heatControl4:
                return TileType.boolHeatControl4.ordinal();
            case meteo:
                return TileType.boolMeteo.ordinal();
            case nothing:
                return TileType.boolNothing.ordinal();
            case thermoMeteo:
                return TileType.boolThermoMeteo.ordinal();
            case rgbV2:
                return TileType.boolRgb.ordinal();
            case white:
                return TileType.boolReal.ordinal();
            default:
                return TileType.doubleBool.ordinal();
        }
    }

    /**
     * Right-hand lookup for a classic left half, with the same pairing of rgb with rgbV2 and real
     * with white. classic on both sides gives doubleClassic.
     */
    private int getClassicType(Tile.SimpleTileType tile) {
        switch (tile) {
            case twoState:
                return TileType.classicTwoState.ordinal();
            case real:
                return TileType.classicReal.ordinal();
            case rgb:
                return TileType.classicRgb.ordinal();
            case rgbV2:
                return TileType.classicRgb.ordinal();
            case bool:
                return TileType.classicBool.ordinal();
            case shutters:
                return TileType.classicShutters.ordinal();
            case heatControl:
                return TileType.classicHeatControl.ordinal();
            case heatControl4:
                return TileType.classicHeatControl4.ordinal();
            case meteo:
                return TileType.classicMeteo.ordinal();
            case nothing:
                return TileType.classicNothing.ordinal();
            case thermoMeteo:
                return TileType.classicThermoMeteo.ordinal();
            case white:
                return TileType.classicReal.ordinal();
            default:
                return TileType.doubleClassic.ordinal();
        }
    }

    /**
     * Right-hand lookup for a heatControl left half. heatControl on both sides gives
     * doubleHeatControl, while heatControl4 on the right gets heatControlHeatControl4 because its
     * layout differs.
     */
    private int getHeatControlType(Tile.SimpleTileType tile) {
        switch (tile) {
            case twoState:
                return TileType.heatControlTwoState.ordinal();
            case real:
                return TileType.heatControlReal.ordinal();
            case bool:
                return TileType.heatControlBool.ordinal();
            case classic:
                return TileType.heatControlClassic.ordinal();
            case shutters:
                return TileType.heatControlShutters.ordinal();
            case meteo:
                return TileType.heatControlMeteo.ordinal();
            case rgb:
                return TileType.heatControlRgb.ordinal();
            case rgbV2:
                return TileType.heatControlRgb.ordinal();
            case nothing:
                return TileType.heatControlNothing.ordinal();
            case thermoMeteo:
                return TileType.heatControlThermoMeteo.ordinal();
            case heatControl4:
                return TileType.heatControlHeatControl4.ordinal();
            case white:
                return TileType.heatControlReal.ordinal();
            default:
                return TileType.doubleHeatControl.ordinal();
        }
    }

    /**
     * Right-hand lookup for a heatControl4 left half. heatControl on the right gets
     * heatControl4HeatControl, and heatControl4 on both sides gives doubleHeatControl4.
     */
    private int getHeatControl4Type(Tile.SimpleTileType tile) {
        switch (tile) {
            case twoState:
                return TileType.heatControl4TwoState.ordinal();
            case real:
                return TileType.heatControl4Real.ordinal();
            case white:
                return TileType.heatControl4Real.ordinal();
            case bool:
                return TileType.heatControl4Bool.ordinal();
            case classic:
                return TileType.heatControl4Classic.ordinal();
            case shutters:
                return TileType.heatControl4Shutters.ordinal();
            case meteo:
                return TileType.heatControl4Meteo.ordinal();
            case rgb:
                return TileType.heatControl4Rgb.ordinal();
            case rgbV2:
                return TileType.heatControl4Rgb.ordinal();
            case nothing:
                return TileType.heatControl4Nothing.ordinal();
            case thermoMeteo:
                return TileType.heatControl4ThermoMeteo.ordinal();
            case heatControl:
                return TileType.heatControl4HeatControl.ordinal();
            default:
                return TileType.doubleHeatControl4.ordinal();
        }
    }

    /**
     * Right-hand lookup for a meteo left half. twoState maps to meteoThermoTwoState, and rgb and
     * rgbV2 both map to meteoThermoRgb. meteo on both sides gives doubleMeteo.
     */
    private int getMeteoType(Tile.SimpleTileType tile) {
        switch (tile) {
            case twoState:
                return TileType.meteoThermoTwoState.ordinal();
            case real:
                return TileType.meteoReal.ordinal();
            case bool:
                return TileType.meteoBool.ordinal();
            case classic:
                return TileType.meteoClassic.ordinal();
            case shutters:
                return TileType.meteoShutters.ordinal();
            case heatControl:
                return TileType.meteoHeatControl.ordinal();
            case heatControl4:
                return TileType.meteoHeatControl4.ordinal();
            case rgb:
                return TileType.meteoThermoRgb.ordinal();
            case rgbV2:
                return TileType.meteoThermoRgb.ordinal();
            case nothing:
                return TileType.meteoNothing.ordinal();
            case thermoMeteo:
                return TileType.meteoThermoMeteo.ordinal();
            case white:
                return TileType.meteoReal.ordinal();
            default:
                return TileType.doubleMeteo.ordinal();
        }
    }

    /**
     * Right-hand lookup for a shutters left half, with the same pairing of rgb with rgbV2 and real
     * with white. shutters on both sides gives doubleShutters.
     */
    private int getShuttersType(Tile.SimpleTileType tile) {
        switch (tile) {
            case twoState:
                return TileType.shuttersTwoState.ordinal();
            case real:
                return TileType.shuttersReal.ordinal();
            case bool:
                return TileType.shuttersBool.ordinal();
            case classic:
                return TileType.shuttersClassic.ordinal();
            case meteo:
                return TileType.shuttersMeteo.ordinal();
            case heatControl:
                return TileType.shuttersHeatControl.ordinal();
            case heatControl4:
                return TileType.shuttersHeatControl4.ordinal();
            case rgb:
                return TileType.shuttersRgb.ordinal();
            case rgbV2:
                return TileType.shuttersRgb.ordinal();
            case nothing:
                return TileType.shuttersNothing.ordinal();
            case thermoMeteo:
                return TileType.shuttersThermoMeteo.ordinal();
            case white:
                return TileType.shuttersReal.ordinal();
            default:
                return TileType.doubleShutters.ordinal();
        }
    }

    /**
     * Right-hand lookup for a thermoMeteo left half. thermoMeteo on both sides is not listed and
     * gives doublethermoMeteo.
     */
    private int getThermoMeteoType(Tile.SimpleTileType tile) {
        switch (tile) {
            case twoState:
                return TileType.thermoMeteoTwoState.ordinal();
            case real:
                return TileType.thermoMeteoReal.ordinal();
            case bool:
                return TileType.thermoMeteoBool.ordinal();
            case classic:
                return TileType.thermoMeteoClassic.ordinal();
            case shutters:
                return TileType.thermoMeteoShutters.ordinal();
            case meteo:
                return TileType.thermoMeteoMeteo.ordinal();
            case heatControl:
                return TileType.thermoMeteoHeatControl.ordinal();
            case heatControl4:
                return TileType.thermoMeteoHeatControl4.ordinal();
            case rgb:
                return TileType.thermoMeteoRgb.ordinal();
            case rgbV2:
                return TileType.thermoMeteoRgb.ordinal();
            case nothing:
                return TileType.thermoMeteoNothing.ordinal();
            case white:
                return TileType.thermoMeteoReal.ordinal();
            default:
                return TileType.doublethermoMeteo.ordinal();
        }
    }

    /**
     * Last values sent to the colour picker, kept as one set for the whole adapter rather than per
     * device. They start at 0, so a first device whose three channels and brightness are all 0
     * sends no update.
     */
    private int oldRed = 0;
    private int oldGreen = 0;
    private int oldBlue = 0;
    private int oldBrightness = 0;
    /**
     * A separate set for RGB V2 with no brightness, compared only while the picker is in V2 mode.
     */
    private int oldRedV2 = 0;
    private int oldGreenV2 = 0;
    private int oldBlueV2 = 0;

    @Override
    public boolean isEnabled(int position) {
        // Every row is reported enabled, including half rows with no right device.
        return true;
    }

    /**
     * Views of a full row, found once at inflate time and reused through the row's tag.
     */
    public static class FullTileHolder {
        TextView tileName;
        ImageView tileIcon;
    }

    /**
     * The two inflated half tiles of a row. rightTile is null in rows built without a right
     * device.
     */
    static class HalfTileHolder {
        RelativeLayout leftTile;
        RelativeLayout rightTile;
    }

    /**
     * One constant per pair of half layouts. Only ordinals are used, as list view types, so
     * reordering the constants renumbers the types, and the number of constants sets
     * getViewTypeCount.
     */
    public enum TileType {
        doubleReal,
        doubleBool,
        doubleClassic,
        doubleShutters,
        doubleHeatControl,
        doubleMeteo,
        doublethermoMeteo,

        realBool,
        realClassic,
        realShutters,
        realHeatControl,
        realMeteo,
        realThermoMeteo,

        boolReal,
        boolClassic,
        boolShutters,
        boolHeatControl,
        boolMeteo,
        boolThermoMeteo,

        classicReal,
        classicBool,
        classicShutters,
        classicHeatControl,
        classicMeteo,
        classicThermoMeteo,

        shuttersReal,
        shuttersClassic,
        shuttersBool,
        shuttersHeatControl,
        shuttersMeteo,
        shuttersThermoMeteo,

        heatControlReal,
        heatControlClassic,
        heatControlBool,
        heatControlShutters,
        heatControlMeteo,
        heatControlThermoMeteo,

        meteoReal,
        meteoClassic,
        meteoBool,
        meteoShutters,
        meteoHeatControl,
        meteoThermoMeteo,

        thermoMeteoReal,
        thermoMeteoClassic,
        thermoMeteoBool,
        thermoMeteoShutters,
        thermoMeteoHeatControl,
        thermoMeteoMeteo,

        realNothing,
        meteoNothing,
        classicNothing,
        boolNothing,
        shuttersNothing,
        heatControlNothing,
        thermoMeteoNothing,

        rgbReal,
        rgbBool,
        rgbClassic,
        rgbShutters,
        rgbControl,
        rgbMeteo,
        rgbThermoMeteo,
        rgbNothing,
        rgbTwoState,

        realTwoState,
        boolTwoState,
        classicTwoState,
        heatControlTwoState,
        meteoThermoTwoState,
        shuttersTwoState,
        thermoMeteoTwoState,
        twoStateReal,
        twoStateBool,
        twoStateClassic,
        twoStateControl,
        twoStateMeteo,
        twoStateShutters,
        twoStateThermoMeteo,
        twoStateNothing,
        doubleRgb,

        realRgb,
        boolRgb,
        classicRgb,
        heatControlRgb,
        meteoThermoRgb,
        shuttersRgb,
        thermoMeteoRgb,
        doubleTwoState,
        twoStateRgb,

        realHeatControl4,
        boolHeatControl4,
        classicHeatControl4,
        shuttersHeatControl4,
        heatControlHeatControl4,
        meteoHeatControl4,
        thermoMeteoHeatControl4,
        rgbControl4,
        twoStateControl4,
        heatControl4Real,
        heatControl4Bool,
        heatControl4Classic,
        heatControl4Shutters,
        heatControl4HeatControl,
        heatControl4Meteo,
        heatControl4ThermoMeteo,
        heatControl4Rgb,
        heatControl4TwoState,
        heatControl4Nothing,
        doubleHeatControl4
    }


}
