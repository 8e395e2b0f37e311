/*
 * Shows a chart of consumption or price series for the selected zones, water and gas, and lets the
 * user change the zones, the period mode, the value type and a date range. Series come from the
 * launching intent or saved state and are refreshed through connectionManager requests. Their
 * replies arrive in onGet, where parseData merges them into the values and prizes lists before
 * paintData rebuilds the chart. downloadDataAll fills the dataDownload queue with one request
 * group per selected zone and sends them one after another, and the poll flag tracks whether
 * queued requests still wait behind the current one. In total mode makeTotalData folds zone and
 * water series into summed series, and the settings panel shrinks to electricity, water and gas.
 */
package cz.dratemex.ihcma.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.GraphData;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.view.ChartView;
import cz.dratemex.ihcma.view.DatePickerFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.afree.chart.AFreeChart;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.NumberTickUnit;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYDifferenceRenderer;
import org.afree.data.Range;
import org.afree.data.xy.XYDataItem;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;

/**
 * Acts as the click listener for the two date fields and the refresh button, as the date-set
 * callback of the picker, and as the SendGetListener that receives request replies and connection
 * errors.
 */
public class ActivityEnergyGraph extends ActivityRoot implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, SendGetListener {

    /**
     * Switches the chart between consumption values and prices. A click on the control that is
     * already checked is ignored, so exactly one of the two controls stays checked.
     */
    private View.OnClickListener typeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckedTextView current = (CheckedTextView) v;
            if (current.isChecked()) {
                return;
            }

            current.setChecked(true);
            // mType still holds the old type at this point, so these lines clear the controls of
            // the type being left before the clicked one is marked.
            if (mType == DataType.values) {
                ((CheckedTextView) findViewById(R.id.energy_graf_data_big_chbx)).setChecked(false);
                ((CheckBox) findViewById(R.id.energyGrafHandleData)).setChecked(false);
            } else {
                ((CheckedTextView) findViewById(R.id.energy_graf_money_big_chbx)).setChecked(false);
                ((CheckBox) findViewById(R.id.energyGrafHandleMoney)).setChecked(false);
            }

            // Only the data control selects values; the other view wired to this listener selects
            // prizes.
            if (v.getId() == R.id.energy_graf_data_big_chbx) {
                ((CheckBox) findViewById(R.id.energyGrafHandleData)).setChecked(true);
                mType = DataType.values;
            } else {
                ((CheckBox) findViewById(R.id.energyGrafHandleMoney)).setChecked(true);
                mType = DataType.prize;
            }

            // makeTotalData works only on the list that mType selects, so totals are rebuilt for
            // the newly active list before drawing. No download is made on a type change.
            if (isTotal) {
                makeTotalData(false);
            }

            paintData();
        }
    };

    /**
     * Changes the period mode. As with the type controls, clicking the mode that is already
     * checked does nothing.
     */
    private View.OnClickListener timeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckedTextView current = (CheckedTextView) v;
            if (current.isChecked()) {
                return;
            }
            current.setChecked(true);
            // Clears the control of the mode being left. Timespan has no control here and falls to
            // default.
            switch (mMode) {
                case day:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettDay)).setChecked(false);
                    break;
                case week:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettWeek)).setChecked(false);
                    break;
                case month:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettMonth)).setChecked(false);
                    break;
                case year:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettYear)).setChecked(false);
                    break;
                default:
                    break;

            }
            // An id not listed leaves mMode unchanged, and the data are still downloaded again.
            switch (v.getId()) {
                case R.id.energyGrafSettDay:
                    mMode = FragEnergySettings.DataMode.day;
                    break;
                case R.id.energyGrafSettWeek:
                    mMode = FragEnergySettings.DataMode.week;
                    break;
                case R.id.energyGrafSettMonth:
                    mMode = FragEnergySettings.DataMode.month;
                    break;
                case R.id.energyGrafSettYear:
                    mMode = FragEnergySettings.DataMode.year;
                    break;
                default:
                    break;
            }
            // Every selected zone is requested again for the new mode. The chart is repainted only
            // after the replies arrive in onGet.
            downloadDataAll();
        }
    };

    /**
     * Toggles one series. Unlike the other controls, its checked state flips on each click, and
     * the new state decides whether the zone is dropped or loaded.
     */
    private View.OnClickListener zoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckedTextView current = (CheckedTextView) v;
            current.setChecked(!current.isChecked());

            // In total mode the zone 1 control stands for the energy sum and the hot-water control
            // for the water sum. currZone stays null for any other id.
            GraphZone currZone = null;
            switch (v.getId()) {
                case R.id.energyGrafSettZone1:
                    currZone = isTotal ? GraphZone.energy: GraphZone.Z1;
                    break;
                case R.id.energyGrafSettZone2:
                    currZone = GraphZone.Z2;
                    break;
                case R.id.energyGrafSettZone3:
                    currZone = GraphZone.Z3;
                    break;
                case R.id.energyGrafSettZone4:
                    currZone = GraphZone.Z4;
                    break;
                case R.id.energyGrafSettZone5:
                    currZone = GraphZone.Z5;
                    break;
                case R.id.energyGrafSettColdWater:
                    currZone = GraphZone.coldWater;
                    break;
                case R.id.energyGrafSettHotWater:
                    currZone = isTotal ? GraphZone.water : GraphZone.hotWater;
                    break;
                case R.id.energyGrafSettGas:
                    currZone = GraphZone.gas;
            }
            // Dropping a zone sends no request. The data stay in the lists, and only the chart,
            // legend label and controls are updated.
            if (!current.isChecked()) {
                mZone.remove(currZone);
                unselect(currZone);
                paintData();
                adjustSettings();
            } else {
                // A request is sent only for a zone not yet in mZone. mZone gets the zone right
                // away, before its data arrive, and tempZoneValues records it so onGet can fall
                // back to it when the reply is empty.
                if (!mZone.contains(currZone)) {
                    downloadData(currZone);
                }
                tempZoneValues = currZone;
                mZone.add(currZone);
            }
        }
    };


    /**
     * Zones currently shown. Position i here is dataset index i in paintData, and the list is
     * saved and restored as enum ordinals.
     */
    private List<GraphZone> mZone;
    private FragEnergySettings.DataMode mMode;
    /**
     * Series per key for consumption (values) and for price (prizes). mType picks which list
     * findZoneData, paintData and makeTotalData read.
     */
    private ArrayList<GraphData> values;
    private ArrayList<GraphData> prizes;
    /**
     * Bounds of the date range, null when unset. Only timespan downloads read them.
     */
    private Calendar from;
    private Calendar to;
    private DataType mType;
    private ProgressDialog dialog;
    /**
     * Pending request groups (energy, water or gas). Each reply handled in onGet sends the next
     * one.
     */
    private Queue<GraphZone> dataDownload;
    /**
     * True while queued requests still wait behind the one in flight. It decides which zone onGet
     * drops when a reply carries no data.
     */
    private boolean poll;
    /**
     * Zone passed to the latest downloadData call, used by onGet to find the zone whose reply was
     * empty.
     */
    private GraphZone lastTempZone;
    /**
     * Zone last checked in the zone panel. onGet uses it when lastTempZone is not in mZone.
     */
    private GraphZone tempZoneValues;
    private boolean hotWater;
    private boolean coldWater;
    private boolean waterValues;
    private boolean energyValues;
    private boolean gasValues;
    /**
     * Total mode: zone and water series are shown as sums built by makeTotalData.
     */
    private boolean isTotal;

    public static class ChartDataStructure {
        public Object dataSet;
        public String unit;
    }

    /**
     * One font shared by the axis labels and the tick labels.
     */
    private static final Font yLabel = new Font(Typeface.DEFAULT, 0, 18);
    private static final PaintType grey = new SolidColor(Color.parseColor("#ffffff"));
    /**
     * Fully transparent, so the chart and plot backgrounds let the layout behind them show
     * through.
     */
    private static final PaintType translucent = new SolidColor(Color.argb(0, 0, 0, 0));

    /**
     * Wires the controls and restores state, from the saved bundle when there is one or else from
     * the launching intent. Nothing is drawn here; drawing waits for notifyConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first, before any listener can enqueue downloads.
        dataDownload = new LinkedList<>();
        setContentView(R.layout.energy_graf);

        findViewById(R.id.energyGrafSettHotWater).setOnClickListener(zoneListener);
        findViewById(R.id.energyGrafSettColdWater).setOnClickListener(zoneListener);
        findViewById(R.id.energyGrafSettGas).setOnClickListener(zoneListener);
        findViewById(R.id.energyGrafSettZone1).setOnClickListener(zoneListener);
        findViewById(R.id.energyGrafSettZone2).setOnClickListener(zoneListener);
        findViewById(R.id.energyGrafSettZone3).setOnClickListener(zoneListener);
        findViewById(R.id.energyGrafSettZone4).setOnClickListener(zoneListener);
        findViewById(R.id.energyGrafSettZone5).setOnClickListener(zoneListener);
        findViewById(R.id.energyGrafSettDay).setOnClickListener(timeListener);
        findViewById(R.id.energyGrafSettWeek).setOnClickListener(timeListener);
        findViewById(R.id.energyGrafSettMonth).setOnClickListener(timeListener);
        findViewById(R.id.energyGrafSettYear).setOnClickListener(timeListener);
        findViewById(R.id.energyGrafSettingsFrom).setOnClickListener(this);
        findViewById(R.id.energyGrafSettingsTo).setOnClickListener(this);
        findViewById(R.id.energyRefresh).setOnClickListener(this);
        findViewById(R.id.energy_graf_data_big_chbx).setOnClickListener(typeListener);
        findViewById(R.id.energy_graf_money_big_chbx).setOnClickListener(typeListener);

        // Filled below from ordinals. An ordinal outside GraphZone's range throws.
        mZone = new ArrayList<>();
        if (savedInstanceState == null) {
            // A fresh launch always starts with consumption values, whatever the caller shows.
            mMode = (FragEnergySettings.DataMode) getIntent().getSerializableExtra("timeMode");
            mType = DataType.values;
            isTotal = getIntent().getBooleanExtra("isTotal", false);
            values = getIntent().getParcelableArrayListExtra("values");
            prizes = getIntent().getParcelableArrayListExtra("prizes");
            hotWater = getIntent().getBooleanExtra("hotWater", false);
            coldWater = getIntent().getBooleanExtra("coldWater", false);
            waterValues = getIntent().getBooleanExtra("waterValues", false);
            energyValues = getIntent().getBooleanExtra("energyValues", false);
            gasValues = getIntent().getBooleanExtra("gasValues", false);
            // A time of 0 means the bound was not passed, which leaves from as null.
            if (getIntent().getLongExtra("from", 0) != 0) {
                from = Calendar.getInstance();
                from.setTimeInMillis(getIntent().getLongExtra("from", 0));
            }

            if (getIntent().getLongExtra("to", 0) != 0) {
                to = Calendar.getInstance();
                to.setTimeInMillis(getIntent().getLongExtra("to", 0));
            }

            // Ordinals map to GraphZone by declaration order, so a caller must use the same
            // ordinals that makeZoneList writes.
            ArrayList<Integer> temp = getIntent().getIntegerArrayListExtra("zones");
            for (Integer zone : temp) {
                mZone.add(GraphZone.values()[zone]);
            }

        } else {
            mMode = (FragEnergySettings.DataMode)savedInstanceState.getSerializable("timeMode");
            // The value type is stored under the "isSum" key.
            mType = (DataType)savedInstanceState.getSerializable("isSum");
            isTotal = savedInstanceState.getBoolean("isTotal", false);
            values = savedInstanceState.getParcelableArrayList("values");
            prizes = savedInstanceState.getParcelableArrayList("prizes");
            ArrayList<Integer> temp = savedInstanceState.getIntegerArrayList("zones");
            hotWater = savedInstanceState.getBoolean("hotWater", false);
            coldWater = savedInstanceState.getBoolean("coldWater", false);
            waterValues = savedInstanceState.getBoolean("waterValues", false);
            energyValues = savedInstanceState.getBoolean("energyValues", false);
            gasValues = savedInstanceState.getBoolean("gasValues", false);
            for (Integer zone : temp) {
                mZone.add(GraphZone.values()[zone]);
            }

            if (savedInstanceState.getLong("from", 0) != 0) {
                from = Calendar.getInstance();
                from.setTimeInMillis(savedInstanceState.getLong("from", 0));
            }

            if (savedInstanceState.getLong("to", 0) != 0) {
                to = Calendar.getInstance();
                to.setTimeInMillis(savedInstanceState.getLong("to", 0));
            }
        }
    }

    /**
     * Runs with the connection service. It builds the shared progress dialog that downloadData
     * shows, so no download may start before this call. It then registers for replies and either
     * starts a fresh total load or paints the data already held.
     */
    @Override
    public void notifyConnected(ConnectionService service) {
        dialog = new ProgressDialog(ActivityEnergyGraph.this);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.waiting_pls));

        service.registerSendGetEvents(this);

        // Total mode discards any passed series and reloads every group. The chart gets an empty
        // plot until the replies come back through onGet.
        if (isTotal) {
            prizes = new ArrayList<>();
            values = new ArrayList<>();
            downloadDataAll();
            XYPlot xyplot = new XYPlot();
            xyplot.setOutlineVisible(false);
            xyplot.setBackgroundPaintType(translucent);
            xyplot.setDomainGridlinesVisible(false);
            xyplot.setRangeGridlinesVisible(false);
            AFreeChart mChart = new AFreeChart(xyplot);
            mChart.setBackgroundPaintType(translucent);
            mChart.setBorderVisible(false);
            mChart.setPadding(new RectangleInsets(10, 0, 0, 10));
            mChart.removeLegend();
            ((ChartView) findViewById(R.id.graf)).setChart(mChart);
            // Hides the controls total mode does not use and applies user-set names.
            adjustTotalSettings();

        } else {
            adjustSettings();
            paintData();
        }
    }

    /**
     * Rebuilds the active list (values or prizes, chosen by mType) for total mode. Zones Z1 to Z5
     * are summed into one series keyed "E". Cold and hot water are summed into one series keyed
     * "W". Gas, energy and water series are passed through unchanged, so a list already summed
     * keeps its "W"; a new water sum replaces the "W" passed through. It does nothing unless
     * water or energy is among the selected zones. The loadStats argument is not read.
     */
    private void makeTotalData(boolean loadStats) {
        if (mZone.contains(GraphZone.water) || mZone.contains(GraphZone.energy)) {
            // The raw list is copied first because the active list is cleared below and refilled
            // from this copy.
            List<GraphData> newData;
            if (DataType.values == mType) {
                newData = new ArrayList<>(values);
            } else {
                newData = new ArrayList<>(prizes);
            }

            // findZoneData returns a new GraphData that shares the stored array. Setting values to
            // null here therefore detaches the copy and leaves the stored series untouched.
            GraphData consumtionTotal = findZoneData(GraphZone.energy);

            if (consumtionTotal == null) {
                consumtionTotal = new GraphData();
                consumtionTotal.key = "E";
            }else {
                consumtionTotal.values = null;
            }

            GraphData waterTotal  = findZoneData(GraphZone.water);
            if (waterTotal == null) {
                waterTotal = new GraphData();
                waterTotal.key = "W";
            } else {
                waterTotal.values = null;
            }

            if (DataType.values == mType) {
                values.clear();
            } else {
                prizes.clear();
            }

            boolean isCons = false;
            boolean isWater = false;
            for (GraphData data: newData) {
                try {
                    // The sum arrays follow the length of each series, and a series of another
                    // length reallocates them, which drops what was summed so far. Example: Z1 [1,
                    // 2] then Z2 [3, 4] give E [4, 6].
                    if (consumtionTotal.values == null || consumtionTotal.values.length != data.values.length) {
                        consumtionTotal.values = new double[data.values.length];
                    }

                    if (waterTotal.values == null || waterTotal.values.length != data.values.length) {
                        waterTotal.values = new double[data.values.length];
                    }

                    // zones are summed into the consumption total, cold and hot water into the water total
                    switch (GraphZone.parseZone(data.key)) {
                        case Z1:
                        case Z2:
                        case Z3:
                        case Z4:
                        case Z5:
                            for (int i = 0; i < data.values.length; i++) {
                                consumtionTotal.values[i] += data.values[i];
                            }

                            if (consumtionTotal.unit == null) {
                                consumtionTotal.unit = data.unit;
                            }
                            isCons = true;
                            break;

                        case coldWater:
                        case hotWater:
                            for (int i = 0; i < data.values.length; i++) {
                                waterTotal.values[i] += data.values[i];
                            }

                            if (waterTotal.unit == null) {
                                waterTotal.unit = data.unit;
                            }
                            isWater = true;
                            break;

                        case gas:
                        case energy:
                        case water:
                            if (DataType.values == mType) {
                                values.add(data);
                            } else {
                                prizes.add(data);
                            }

                            break;
                    }
                } catch (NullPointerException npe) {
                    Log.w("nullpointerexception", npe.getMessage());
                }
            }

            // Totals are added only when at least one series actually contributed, so an empty "E"
            // or "W" never reaches the chart. A new "W" takes the place of the one passed through.
            if (DataType.values == mType) {
                if (isCons) {
                    values.add(consumtionTotal);
                }

                if (isWater) {
                    // waterTotal is a copy, not the stored object, so whether the old "W" is found
                    // and removed depends on GraphData.equals.
                    values.remove(waterTotal);
                    values.add(waterTotal);
                }
            } else {
                if (isCons) {
                    prizes.add(consumtionTotal);
                }
                if (isWater) {
                    prizes.remove(waterTotal);
                    prizes.add(waterTotal);
                }
            }

        }
    }

    /**
     * Stops reply delivery and closes the dialog. connectionManager may still be null if no
     * connection was made.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (connectionManager != null) {
            connectionManager.unregisterSendGetEvents(this);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Voice commands are ignored on this screen.
     */
    @Override
    public void voiceCommandsReceived(List<String> commands) {
    }

    /**
     * Saves the mode, type, total flag, both lists, zone ordinals and date bounds. Unset bounds
     * are left out, so the restore reads 0 and keeps them null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("timeMode", mMode);
        outState.putSerializable("isSum", mType);
        outState.putBoolean("isTotal", isTotal);
        outState.putParcelableArrayList("values", values);
        outState.putParcelableArrayList("prizes", prizes);
        outState.putIntegerArrayList("zones", makeZoneList());
        if (from != null) {
            outState.putLong("from", from.getTimeInMillis());
        }
        if (to != null) {
            outState.putLong("to", to.getTimeInMillis());
        }
    }

    /**
     * Converts mZone to ordinals for a bundle, keeping order and any repeats.
     */
    private ArrayList<Integer> makeZoneList() {
        ArrayList<Integer> temp = new ArrayList<>();
        for (GraphZone zone : mZone) {
            temp.add(zone.ordinal());
        }
        return temp;
    }

    /**
     * Builds a new chart on each call from mZone and the active list and replaces the one in the
     * ChartView. The zone at position i gets dataset and renderer index i.
     */
    private void paintData() {
        XYPlot xyplot = new XYPlot();
        NumberAxis domain = new NumberAxis("");
        domain.setLabelPaintType(grey);
        domain.setLabelFont(yLabel);
        // In timespan mode the axis picks its own ticks and range. Other modes use the fixed tick
        // unit and x range below.
        if (mMode != FragEnergySettings.DataMode.timespan) {
            domain.setTickUnit(getTickUnit());
        }

        domain.setAxisLinePaintType(grey);
        domain.setTickLabelPaintType(grey);
        domain.setTickLabelFont(yLabel);
        if (mMode != FragEnergySettings.DataMode.timespan) {
            // The true flag turns auto range off, so the x axis spans the whole period even when a
            // series is shorter.
            domain.setRange(geAutoRange(), true, false);
        }
        NumberAxis range = new NumberAxis();
        range.setAxisLinePaintType(grey);
        range.setTickLabelPaintType(grey);
        range.setTickLabelFont(yLabel);
        range.setLabelFont(yLabel);
        range.setLabelPaintType(grey);
        // The y range is fitted to the data without forcing zero into it.
        range.setAutoRangeIncludesZero(false);
        range.setAxisLineVisible(true);

        xyplot.setDomainAxis(domain);
        xyplot.setRangeAxis(range);
        xyplot.setOutlineVisible(false);
        xyplot.setBackgroundPaintType(translucent);
        xyplot.setDomainGridlinesVisible(false);
        xyplot.setRangeGridlinesVisible(false);
        int counter = 0;
        String unit = "";
        // counter advances even when a zone fails, which keeps dataset indexes aligned with
        // positions in mZone.
        for (GraphZone zone : mZone) {
            try {
                xyplot.setDataset(counter, makeData(zone));
                xyplot.setRenderer(counter, makeRenderer(zone));
                // A zone without data makes findZoneData return null. The NullPointerException is
                // caught, and the empty dataset and renderer already set for that index stay.
                String temp = findZoneData(zone).unit;
                // Units are joined with commas, and one already contained in the text is skipped.
                // kWh and m3 give "kWh,m3,", and the label then drops the trailing comma to read
                // "kWh,m3".
                if (!unit.contains(temp)) {
                    unit += temp + ",";
                }
            } catch (NullPointerException npe) {
                Log.w("NULL POINTER EXCEPTION:", npe.getMessage());
            }
            counter++;
        }
        range.setLabel(unit.contains(",") ? unit.substring(0, unit.lastIndexOf(",")) : unit);

        AFreeChart mChart = new AFreeChart(xyplot);
        mChart.setBackgroundPaintType(translucent);
        mChart.setBorderVisible(false);
        mChart.setPadding(new RectangleInsets(10, 0, 0, 10));
        mChart.removeLegend();
        ((ChartView) findViewById(R.id.graf)).setChart(mChart);

    }

    /**
     * Fixed x extents per mode that match makeData's x values starting at 1: 1 to 24 for day, 1 to
     * 7 for week, 1 to 32 for month and 1 to 12 for year. Timespan gets null, but paintData never
     * passes it on.
     */
    private Range geAutoRange() {
        switch (mMode) {
            case day:
                return new Range(1, 24);
            case week:
                return new Range(1, 7);
            case month:
                return new Range(1, 32);
            case year:
                return new Range(1, 12);
        }
        return null;
    }

    /**
     * Draws the series as a 1.5-wide line in the zone's line colour with no point shapes. The
     * positive paint uses the zone's translucent fill colour.
     */
    private XYDifferenceRenderer makeRenderer(GraphZone zone) {
        Paint paint = new Paint();
        paint.setColor(getPaintBcgColor(zone));
        XYDifferenceRenderer renderer = new XYDifferenceRenderer();
        renderer.setPositivePaint(paint);
        renderer.setShapesVisible(false);
        renderer.setSeriesStroke(0, 1.5f);
        renderer.setSeriesPaintType(0, getPaintColor(zone), false);
        return renderer;
    }

    /**
     * Turns the zone's values into one XY series named by its key, with x running 1, 2, 3 and so
     * on, so value i sits at x = i + 1. A zone without data gets an empty collection, so the plot
     * still receives a dataset at that index.
     */
    private XYSeriesCollection makeData(GraphZone zone) {
        ChartDataStructure ret = new ChartDataStructure();
        GraphData newData = findZoneData(zone);
        if (newData == null) {
            return new XYSeriesCollection();
        }
        ret.unit = newData.unit;
        XYSeries series = new XYSeries(newData.key);
        int x = 1;
        XYSeriesCollection set = new XYSeriesCollection();
        for (double y : newData.values) {
            // Adding without notify avoids one change event per point. The finished series is then
            // handed to the collection.
            series.add(new XYDataItem(x++, y), false);
        }

        set.addSeries(series);
        return set;
    }

    /**
     * Looks up the active list by key, that is the GraphZone value, and returns null when the key
     * is missing. The result is a new GraphData whose values array is the stored array, so writing
     * values[i] changes the stored series but assigning a new array does not.
     */
    private GraphData findZoneData(GraphZone zone) {
        for (GraphData gd : mType == DataType.values ? values : prizes) {
            if (gd.key.equals(zone.getValue())) {
                GraphData data = new GraphData();
                data.key = gd.key;
                data.unit = gd.unit;
                data.values = gd.values;
                return data;
            }
        }
        return null;
    }

    /**
     * Tick spacing on the x axis per mode. Timespan gets null, and paintData sets no tick unit in
     * that mode.
     */
    private NumberTickUnit getTickUnit() {
        switch (mMode) {
            case day:
                return new NumberTickUnit(3);
            case week:
                return new NumberTickUnit(1);
            case month:
                return new NumberTickUnit(3);
            case year:
                return new NumberTickUnit(3);
        }
        return null;
    }


    /**
     * Fill colours with a low alpha in the leading byte of the #AARRGGBB form, and otherwise the
     * same RGB as getPaintColor. Energy uses the same colour as Z1, and water or any other zone
     * falls to the hot-water red.
     */
    private int getPaintBcgColor(GraphZone zone) {
        switch (zone) {
            case Z1:
                return Color.parseColor("#2200cc50");
            case Z2:
                return Color.parseColor("#22ff00ff");
            case Z3:
                return Color.parseColor("#22ffffff");
            case Z4:
                return Color.parseColor("#223100ff");
            case Z5:
                return Color.parseColor("#2200ffff");
            case hotWater:
                return Color.parseColor("#22ff0000");
            case coldWater:
                return Color.parseColor("#220096ff");
            case gas:
                return Color.parseColor("#22ffee00");
            case energy:
                return Color.parseColor("#2200cc50");
        }
        return Color.parseColor("#22ff0000");
    }

    /**
     * Opaque line colour per zone. The fallback is the same red as hot water.
     */
    private PaintType getPaintColor(GraphZone zone) {
        switch (zone) {
            case Z1:
                return new SolidColor(Color.parseColor("#00cc50"));
            case Z2:
                return new SolidColor(Color.parseColor("#ff00ff"));
            case Z3:
                return new SolidColor(Color.parseColor("#ffffff"));
            case Z4:
                return new SolidColor(Color.parseColor("#3100ff"));
            case Z5:
                return new SolidColor(Color.parseColor("#00ffff"));
            case hotWater:
                return new SolidColor(Color.parseColor("#ff0000"));
            case coldWater:
                return new SolidColor(Color.parseColor("#0096ff"));
            case gas:
                return new SolidColor(Color.parseColor("#ffee00"));
            case energy:
                return new SolidColor(Color.parseColor("#00cc50"));
        }
        return new SolidColor(Color.parseColor("#ff0000"));
    }

    /**
     * Reduces the zone panel to three controls for total mode: zone 1 becomes electricity, hot
     * water becomes water, and gas stays. A non-empty name stored in SharedSettingsHelper under
     * the zone's key replaces the default text.
     */
    private void adjustTotalSettings() {
        ((CheckedTextView)findViewById(R.id.energyGrafSettZone2)).setVisibility(View.INVISIBLE);
        ((CheckedTextView)findViewById(R.id.energyGrafSettZone3)).setVisibility(View.INVISIBLE);
        ((CheckedTextView)findViewById(R.id.energyGrafSettZone4)).setVisibility(View.INVISIBLE);
        ((CheckedTextView)findViewById(R.id.energyGrafSettZone5)).setVisibility(View.INVISIBLE);
        ((CheckedTextView)findViewById(R.id.energyGrafSettColdWater)).setVisibility(View.INVISIBLE);
        // While isTotal is set, zoneListener maps a click on this control to GraphZone.water.
        CheckedTextView waterZone = (CheckedTextView)findViewById(R.id.energyGrafSettHotWater);
        waterZone.setText(R.string.energyTitleWater);
        if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.water.getValue()))) {
            waterZone.setText(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.water.getValue()));
        }
        CheckedTextView consZone = (CheckedTextView)findViewById(R.id.energyGrafSettZone1);
        consZone.setText(R.string.energyTitleElectricity);
        if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.energy.getValue()))) {
            consZone.setText(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.energy.getValue()));
        }

        CheckedTextView gasView = (CheckedTextView)findViewById(R.id.energyGrafSettGas);
        if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.gas.getValue()))) {
            gasView.setText(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.gas.getValue()));
        }
    }

    /**
     * Pushes the current state into the controls: type checkboxes from mType, date texts from the
     * bounds, each selected zone's setting control and legend label, and the mode control. It only
     * checks and shows things; removed zones are cleared by uncheck and unselect instead.
     */
    private void adjustSettings() {
        ((CheckedTextView) findViewById(R.id.energy_graf_money_big_chbx)).setChecked(mType == DataType.prize);
        ((CheckBox) findViewById(R.id.energyGrafHandleMoney)).setChecked(mType == DataType.prize);
        ((CheckedTextView) findViewById(R.id.energy_graf_data_big_chbx)).setChecked(mType == DataType.values);
        ((CheckBox) findViewById(R.id.energyGrafHandleData)).setChecked(mType == DataType.values);
        if (from != null) {
            ((TextView) findViewById(R.id.energyGrafSettingsFrom)).setText(FragEnergySettings.sdf.format(from.getTime()));
        }
        if (to != null) {
            ((TextView) findViewById(R.id.energyGrafSettingsTo)).setText(FragEnergySettings.sdf.format(to.getTime()));
        }
        // Energy reuses the zone 1 controls and water reuses the hot-water controls, matching how
        // zoneListener maps them in total mode.
        for (GraphZone zone : mZone) {
            switch (zone) {
                case Z1:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettZone1)).setChecked(true);
                    ((CheckedTextView) findViewById(R.id.energyGrafSettZone1)).setText(R.string.energyTitleZone1);
                    ((CheckedTextView) findViewById(R.id.energy_graf_zone1)).setVisibility(View.VISIBLE);
                    ((CheckedTextView) findViewById(R.id.energy_graf_zone1)).setText(R.string.energyTitleZone1);
                    break;
                case Z2:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettZone2)).setChecked(true);
                    ((CheckedTextView) findViewById(R.id.energy_graf_zone2)).setVisibility(View.VISIBLE);
                    break;
                case Z3:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettZone3)).setChecked(true);
                    ((CheckedTextView) findViewById(R.id.energy_graf_zone3)).setVisibility(View.VISIBLE);
                    break;
                case Z4:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettZone4)).setChecked(true);
                    ((CheckedTextView) findViewById(R.id.energy_graf_zone4)).setVisibility(View.VISIBLE);
                    break;
                case Z5:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettZone5)).setChecked(true);
                    ((CheckedTextView) findViewById(R.id.energy_graf_zone5)).setVisibility(View.VISIBLE);
                    break;
                case hotWater:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettHotWater)).setChecked(true);
                    ((CheckedTextView) findViewById(R.id.energyGrafSettHotWater)).setText(R.string.energyTitleHotWater);
                    ((CheckedTextView) findViewById(R.id.energyGraphHotWater)).setVisibility(View.VISIBLE);
                    ((CheckedTextView) findViewById(R.id.energyGraphHotWater)).setText(R.string.energyTitleHotWater);
                    break;
                case coldWater:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettColdWater)).setChecked(true);
                    ((CheckedTextView) findViewById(R.id.energyGraphColdWater)).setVisibility(View.VISIBLE);
                    break;
                case gas:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettGas)).setChecked(true);
                    ((CheckedTextView) findViewById(R.id.energyGraphGas)).setVisibility(View.VISIBLE);
                    // A user-set gas name, when present, labels both the setting control and the
                    // legend.
                    if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.gas.getValue()))) {
                        ((CheckedTextView)findViewById(R.id.energyGrafSettGas)).setText(
                                SharedSettingsHelper.INSTANCE.getValueString(GraphZone.gas.getValue()));
                        ((CheckedTextView)findViewById(R.id.energyGraphGas)).setText(
                                SharedSettingsHelper.INSTANCE.getValueString(GraphZone.gas.getValue()));

                    }
                    break;
                case water:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettHotWater)).setChecked(true);
                    ((CheckedTextView) findViewById(R.id.energyGrafSettHotWater)).setText(R.string.energyTitleWater);
                    if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.water.getValue()))) {
                        ((CheckedTextView) findViewById(R.id.energyGrafSettHotWater)).setText(
                                SharedSettingsHelper.INSTANCE.getValueString(GraphZone.water.getValue()));
                    }

                    ((CheckedTextView) findViewById(R.id.energyGraphHotWater)).setVisibility(View.VISIBLE);
                    ((CheckedTextView) findViewById(R.id.energyGraphHotWater)).setText(R.string.energyTitleWater);
                    if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.water.getValue()))) {
                        ((CheckedTextView) findViewById(R.id.energyGraphHotWater)).setText(
                                SharedSettingsHelper.INSTANCE.getValueString(GraphZone.water.getValue()));
                    }
                    break;
                case energy:
                    ((CheckedTextView) findViewById(R.id.energyGrafSettZone1)).setChecked(true);
                    ((CheckedTextView) findViewById(R.id.energyGrafSettZone1)).setText(R.string.energyTitleElectricity);
                    if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.energy.getValue()))) {
                        ((CheckedTextView) findViewById(R.id.energyGrafSettZone1)).setText(
                                SharedSettingsHelper.INSTANCE.getValueString(GraphZone.energy.getValue()));
                    }

                    ((CheckedTextView) findViewById(R.id.energy_graf_zone1)).setVisibility(View.VISIBLE);
                    ((CheckedTextView) findViewById(R.id.energy_graf_zone1)).setText(R.string.energyTitleElectricity);
                    if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.energy.getValue()))) {
                        ((CheckedTextView) findViewById(R.id.energy_graf_zone1)).setText(
                                SharedSettingsHelper.INSTANCE.getValueString(GraphZone.energy.getValue()));
                    }

                    break;
                default:
                    break;
            }
        }
        // Timespan has no mode control, so nothing is checked for it.
        switch (mMode) {
            case day:
                ((CheckedTextView) findViewById(R.id.energyGrafSettDay)).setChecked(true);
                break;
            case week:
                ((CheckedTextView) findViewById(R.id.energyGrafSettWeek)).setChecked(true);
                break;
            case month:
                ((CheckedTextView) findViewById(R.id.energyGrafSettMonth)).setChecked(true);
                break;

            case year:
                ((CheckedTextView) findViewById(R.id.energyGrafSettYear)).setChecked(true);
                break;
        }
    }


    /**
     * Hides the legend label of a zone. Energy and water hide the labels they share with zone 1
     * and hot water.
     */
    private void unselect(GraphZone currZone) {
        switch (currZone) {
            case Z1:
                ((CheckedTextView) findViewById(R.id.energy_graf_zone1)).setVisibility(View.INVISIBLE);
                break;
            case Z2:
                ((CheckedTextView) findViewById(R.id.energy_graf_zone2)).setVisibility(View.INVISIBLE);
                break;
            case Z3:
                ((CheckedTextView) findViewById(R.id.energy_graf_zone3)).setVisibility(View.INVISIBLE);
                break;
            case Z4:
                ((CheckedTextView) findViewById(R.id.energy_graf_zone4)).setVisibility(View.INVISIBLE);
                break;
            case Z5:
                ((CheckedTextView) findViewById(R.id.energy_graf_zone5)).setVisibility(View.INVISIBLE);
                break;
            case hotWater:
                ((CheckedTextView) findViewById(R.id.energyGraphHotWater)).setVisibility(View.INVISIBLE);
                break;
            case coldWater:
                ((CheckedTextView) findViewById(R.id.energyGraphColdWater)).setVisibility(View.INVISIBLE);
                break;
            case gas:
                ((CheckedTextView) findViewById(R.id.energyGraphGas)).setVisibility(View.INVISIBLE);
                break;
            case energy:
                ((CheckedTextView) findViewById(R.id.energy_graf_zone1)).setVisibility(View.INVISIBLE);
                break;
            case water:
                ((CheckedTextView) findViewById(R.id.energyGraphHotWater)).setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the setting control of a zone, with the same sharing as unselect. onGet calls it when
     * it drops a zone whose reply had no data.
     */
    private void uncheck(GraphZone currZone) {
        switch (currZone) {
            case Z1:
                ((CheckedTextView) findViewById(R.id.energyGrafSettZone1)).setChecked(false);
                break;
            case Z2:
                ((CheckedTextView) findViewById(R.id.energyGrafSettZone2)).setChecked(false);
                break;
            case Z3:
                ((CheckedTextView) findViewById(R.id.energyGrafSettZone3)).setChecked(false);
                break;
            case Z4:
                ((CheckedTextView) findViewById(R.id.energyGrafSettZone4)).setChecked(false);
                break;
            case Z5:
                ((CheckedTextView) findViewById(R.id.energyGrafSettZone5)).setChecked(false);
                break;
            case hotWater:
                ((CheckedTextView) findViewById(R.id.energyGrafSettHotWater)).setChecked(false);
                break;
            case coldWater:
                ((CheckedTextView) findViewById(R.id.energyGrafSettColdWater)).setChecked(false);
                break;
            case gas:
                ((CheckedTextView) findViewById(R.id.energyGrafSettGas)).setChecked(false);
                break;
            case energy:
                ((CheckedTextView) findViewById(R.id.energyGrafSettZone1)).setChecked(false);
                break;
            case water:
                ((CheckedTextView) findViewById(R.id.energyGrafSettHotWater)).setChecked(false);
                break;
        }
    }



    /**
     * Applies a date picked in the fragment tagged "datePicker", and that fragment's isCurrent()
     * decides whether the to or the from bound is set. The calendar keeps the present time of day,
     * so picking today never counts as after now. Nothing is downloaded here.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        DatePickerFragment dpf = (DatePickerFragment) getSupportFragmentManager().findFragmentByTag("datePicker");
        boolean isTo = dpf.isCurrent();
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, monthOfYear);
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        if (isTo) {
            // A future date shows a toast and leaves the bound unchanged.
            if (date.after(Calendar.getInstance())) {
                Toast.makeText(ITPMApplication.getApplication(), "Nelze jit do budoucna", Toast.LENGTH_SHORT).show();
                return;
            }
            to = date;
        } else {
            if (date.after(Calendar.getInstance())) {
                Toast.makeText(ITPMApplication.getApplication(), "Nelze jit do budoucna", Toast.LENGTH_SHORT).show();
                return;
            }

            // A from date is also refused when it falls after a set to date. When to is unset, any
            // past from is accepted.
            if (to != null && date.after(to)) {
                Toast.makeText(ITPMApplication.getApplication(), "Datum od nesm\ufffd\ufffd\ufffd b\ufffd\ufffd\ufffdt po datu do", Toast.LENGTH_SHORT).show();
                return;
            }
            from = date;
        }

        ((TextView) findViewById(isTo ? R.id.energyGrafSettingsTo : R.id.energyGrafSettingsFrom))
                .setText(isTo ? FragEnergySettings.sdf.format(to.getTime()) :
                        FragEnergySettings.sdf.format(from.getTime()));
    }

    /**
     * The date fields open the picker with the current bound in milliseconds, or -1 when it is
     * unset. Refresh requests every selected zone again with the current mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.energyGrafSettingsFrom:
                DatePickerFragment.newInstance(true, from != null ? from.getTimeInMillis() : -1)
                        .setOnDateSetListener(this).show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.energyGrafSettingsTo:
                DatePickerFragment.newInstance(false, to != null ? to.getTimeInMillis() : -1)
                        .setOnDateSetListener(this).show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.energyRefresh:
                downloadDataAll();
                break;
        }
    }

    /**
     * Back first closes the sliding drawer when it is open, and leaves the screen only when the
     * drawer is already closed.
     */
    @Override
    public void onBackPressed() {
        SlidingDrawer sd = (SlidingDrawer) findViewById(R.id.imageDrawer);
        if (sd.isOpened()) {
            sd.close();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sends one request for the zone's group, as given by dataToRPC, in the current mode. Day,
     * week, month and year ask for the period that contains today, not the stored bounds; only
     * timespan reads from and to, which must then be set. The dialog created in notifyConnected
     * must already exist.
     */
    protected void downloadData(GraphZone zone) {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        lastTempZone = zone;
        Calendar curr = Calendar.getInstance();
        switch (mMode) {
            case day:
                // Calendar months start at 0, so adding 1 gives 1 to 12: March goes out as 3.
                connectionManager.sendGet("eManGetDay", dataToRPC(zone), curr.get(Calendar.YEAR), (curr.get(Calendar.MONTH) + 1), curr.get(Calendar.DAY_OF_MONTH));
                break;
            case week:
                // WEEK_OF_YEAR follows the week rules of the default locale.
                connectionManager.sendGet("eManGetWeek", dataToRPC(zone), curr.get(Calendar.YEAR), curr.get(Calendar.WEEK_OF_YEAR));
                break;
            case month:
                connectionManager.sendGet("eManGetMonth", dataToRPC(zone), curr.get(Calendar.YEAR), (curr.get(Calendar.MONTH) + 1));
                break;
            case year:
                connectionManager.sendGet("eManGetYear", dataToRPC(zone), curr.get(Calendar.YEAR));
                break;
            case timespan:
                long fr = from.getTimeInMillis();
                long t = to.getTimeInMillis();
                // Bounds go out as whole seconds: 90500 ms becomes 90.
                connectionManager.sendGet("eManGetFromTo", dataToRPC(zone), fr / 1000, t / 1000);
                break;
        }
        // With nothing left in the queue behind this request, a later empty reply is handled as a
        // single request.
        if (dataDownload.size() == 0) {
            poll = false;
        }
    }

    /**
     * Queues one group per selected zone: zones 1 to 5 and energy ask for energy, the water zones
     * for water, and gas for gas. Two zones of one group queue it twice, so Z1 plus Z2 sends two
     * energy requests. Only the first request is sent here, and onGet sends the rest one at a
     * time.
     */
    protected void downloadDataAll() {
        for (GraphZone gr: mZone) {
            poll = false;
            switch (gr) {

                // default sits before Z1 and falls through, so energy and any other constant join
                // the energy group.
                default:
                case Z1:
                case Z2:
                case Z3:
                case Z4:
                case Z5:
                    dataDownload.add(GraphZone.energy);
                    break;
                case hotWater:
                case coldWater:
                case water:
                    dataDownload.add(GraphZone.water);
                    break;
                case gas:
                    dataDownload.add(GraphZone.gas);
                    break;

            }
        }
        // poll turns true only when something is queued. downloadData sets it back to false if the
        // queue is empty after this poll.
        if (!dataDownload.isEmpty()) {
            poll = true;
            downloadData(dataDownload.poll());
        } else {
            poll = false;
        }
    }

    /**
     * Maps a zone to the key of the group the server is asked for, with the same grouping as
     * downloadDataAll.
     */
    private Object dataToRPC(GraphZone zone) {
        switch (zone) {
            default:
            case Z1:
            case Z2:
            case Z3:
            case Z4:
            case Z5:
                return GraphZone.energy.getValue();
            case hotWater:
            case coldWater:
            case water:
                return GraphZone.water.getValue();
            case gas:
                return GraphZone.gas.getValue();
        }
    }

    /**
     * onGet also calls this to end a load: it closes the dialog and drops queued requests, so no
     * further request follows.
     */
    @Override
    public void onConnectionError(String param) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dataDownload.clear();
    }

    /**
     * Handles each reply. A null reply, or one whose "unit" entry is a map, counts as no data: a
     * zone leaves mZone along with its controls and a toast is shown. If requests are still queued
     * the next one is sent; otherwise the chart is repainted and the load ends. Any other reply is
     * parsed, and then the next request or the repaint runs on the UI thread.
     */
    @Override
    public void onGet(Object obj, int callid) {
        if (null == obj) {
            if (dataDownload.size() == 0) {
                poll = false;
            }

            // Without a queue, the zone dropped is the one last requested, else the one last
            // checked, else the last in mZone. Example: a newly checked gas zone with an empty
            // reply is found through lastTempZone and removed.
            if (!poll) {

                int index = mZone.indexOf(lastTempZone);
                if (index < 0) {
                    index = mZone.indexOf(tempZoneValues);
                }
                if (index >= 0) {
                    uncheck(mZone.get(index));
                    unselect(mZone.get(index));
                    toastNotice(mZone.get(index));
                    mZone.remove(index);
                } else {

                    uncheck(mZone.get(mZone.size() - 1));
                    unselect(mZone.get(mZone.size() - 1));
                    toastNotice(mZone.get(mZone.size() - 1));
                    mZone.remove(mZone.size() - 1);
                }

            } else {
                // During a queued load the first zone in mZone is dropped, whichever request the
                // reply belonged to.
                uncheck(mZone.get(0));
                unselect(mZone.get(0));
                toastNotice(mZone.get(0));
                mZone.remove(0);

                if (!dataDownload.isEmpty()) {
                    GraphZone temp = dataDownload.poll();
                    downloadData(temp);
                    return;
                }
            }

            // Reached when nothing is left to send: the chart is redrawn without the dropped zone
            // and the load ends.
            paintData();
            onConnectionError("");
            return;
        }
        // The reply is read as a map holding "unit", "currency", "values" and "pricesValues".
        HashMap<Object, Object> elements = (HashMap<Object, Object>) obj;
        if (!(elements.get("unit") instanceof HashMap)) {
            parseData(elements);
            // poll is cleared after any parsed reply, so for the rest of a queued load an empty
            // reply drops the zone found through lastTempZone instead of the first in mZone.
            poll = false;

            // runOnUiThread puts the next request and the view updates on the UI thread when this
            // callback runs on another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the reply that leaves the queue empty repaints, resyncs the controls
                    // and closes the dialog.
                    if (!dataDownload.isEmpty()) {
                        downloadData(dataDownload.poll());
                        return;
                    }
                    paintData();
                    adjustSettings();
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                }
            });

            return;
        }
        // A reply whose "unit" is a map is treated the same way as a null reply.
        if (dataDownload.size() == 0) {
            poll = false;
        }

        if (!poll) {
            int index = mZone.indexOf(lastTempZone);
            if (index < 0) {
                index = mZone.indexOf(tempZoneValues);
            }
            if (index >= 0) {
                uncheck(mZone.get(index));
                unselect(mZone.get(index));
                toastNotice(mZone.get(index));
                mZone.remove(index);
            } else {
                uncheck(mZone.get(mZone.size() - 1));
                unselect(mZone.get(mZone.size() - 1));
                toastNotice(mZone.get(mZone.size() - 1));
                mZone.remove(mZone.size() - 1);
            }

        } else {
            uncheck(mZone.get(0));
            unselect(mZone.get(0));
            toastNotice(mZone.get(0));
            mZone.remove(0);

            if (!dataDownload.isEmpty()) {
                GraphZone temp = dataDownload.poll();
                downloadData(temp);
                return;
            }
        }
        paintData();
        // Ends the load as in the null case: the dialog closes and the queue is cleared.
        onConnectionError("noData");
    }

    /**
     * Shows the "no values" text prefixed by the zone's name. Gas, energy and water use a user-set
     * name when one is stored.
     */
    private void toastNotice(GraphZone zone) {
        String note = getString(R.string.noValues);
        String zoneName = "";
        switch (zone) {
            case Z1:
                zoneName = getString(R.string.energyTitleZone1);
                break;
            case Z2:
                zoneName = getString(R.string.energyTitleZone2);
                break;
            case Z3:
                zoneName = getString(R.string.energyTitleZone3);
                break;
            case Z4:
                zoneName = getString(R.string.energyTitleZone4);
                break;
            case Z5:
                zoneName = getString(R.string.energyTitleZone5);
                break;
            case hotWater:
                zoneName = getString(R.string.energyTitleHotWater);
                break;
            case coldWater:
                zoneName = getString(R.string.energyTitleColdWater);
                break;
            case gas:
                zoneName = getString(R.string.energyTitleGas);
                if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.gas.getValue()))) {
                    zoneName = SharedSettingsHelper.INSTANCE.getValueString(GraphZone.gas.getValue());
                }
                break;

            case energy:
                zoneName = getString(R.string.energyTitleElectricity);
                if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.energy.getValue()))) {
                    zoneName = SharedSettingsHelper.INSTANCE.getValueString(GraphZone.energy.getValue());
                }
                break;

            case water:
                zoneName = getString(R.string.energyTitleWater);
                if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(GraphZone.water.getValue()))) {
                    zoneName = SharedSettingsHelper.INSTANCE.getValueString(GraphZone.water.getValue());
                }
                break;
        }
        Toast.makeText(getApplicationContext(), zoneName + ": " + note, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts a reply into GraphData series. Each entry of "pricesValues" becomes a price series
     * in the "currency" unit, and each entry of "values" becomes a consumption series in "unit",
     * keyed by the map key. A number may be an Integer or a Double: the int cast throws
     * ClassCastException for a Double, which is caught so the Double is read instead, while any
     * other type throws from the catch block.
     */
    private void parseData(HashMap<Object, Object> data) {
        GraphData gd;
        for (Map.Entry<Object, Object> element : ((HashMap<Object, Object>) data.get("pricesValues")).entrySet()) {
            gd = new GraphData();
            gd.key = (String) element.getKey();
            gd.values = new double[((Object[]) element.getValue()).length];
            gd.unit = (String) data.get("currency");
            for (int i = 0; i < ((Object[]) element.getValue()).length; i++) {
                try {
                    gd.values[i] = (int) ((Object[]) element.getValue())[i];
                } catch (Exception ex) {
                    gd.values[i] = (Double) ((Object[]) element.getValue())[i];
                }
            }

            // A series that matches an existing one by GraphData.equals replaces it at the same
            // position; otherwise it is appended.
            if (!prizes.contains(gd)) {
                prizes.add(gd);
            } else {
                prizes.set(prizes.indexOf(gd), gd);
            }
        }
        for (Map.Entry<Object, Object> element : ((HashMap<Object, Object>) data.get("values")).entrySet()) {
            gd = new GraphData();
            gd.key = (String) element.getKey();
            gd.values = new double[((Object[]) element.getValue()).length];
            gd.unit = (String) data.get("unit");
            for (int i = 0; i < ((Object[]) element.getValue()).length; i++) {
                try {
                    gd.values[i] = (int) ((Object[]) element.getValue())[i];
                } catch (Exception ex) {
                    gd.values[i] = (Double) ((Object[]) element.getValue())[i];
                }
            }

            if (!values.contains(gd)) {
                values.add(gd);
            } else {
                values.set(values.indexOf(gd), gd);
            }
        }

        // Total mode folds the new series into sums for the list mType selects, and the other list
        // keeps its raw series.
        if (isTotal) {
            makeTotalData(true);
        }
    }

    /**
     * Series keys shared with the server data and GraphData.key. Declaration order also gives the
     * ordinals stored by makeZoneList, so inserting a constant shifts what saved lists mean.
     */
    public enum GraphZone {
        Z1("Z1"), Z2("Z2"), Z3("Z3"), Z4("Z4"), Z5("Z5"), gas("G"),
        hotWater("H"), coldWater("C"), energy("E"), water("W");

        private String mValue;

        GraphZone(String val) {
            mValue = val;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Maps a key back to its zone. Any unmatched string, not only "W", gives water, and a null
         * key throws.
         */
        public static GraphZone parseZone(String data) {
            if (data.equals("Z1")) {
                return Z1;
            } else if (data.equals("Z2")) {
                return Z2;
            } else if (data.equals("Z3")) {
                return Z3;
            } else if (data.equals("Z4")) {
                return Z4;
            } else if (data.equals("Z5")) {
                return Z5;
            } else if (data.equals("G")) {
                return gas;
            } else if (data.equals("H")) {
                return hotWater;
            } else if (data.equals("C")) {
                return coldWater;
            } else if (data.equals("E")) {
                return energy;
            }
            return water;
        }
    }

    /**
     * Chooses between the price list (prize) and the consumption list (values) for lookup, totals
     * and drawing.
     */
    public enum DataType {
        prize, values
    }

}
