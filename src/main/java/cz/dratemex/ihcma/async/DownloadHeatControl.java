/*
 * Runs XML-RPC exchanges with the heating server off the UI thread and turns their results into
 * dialogs or messages. The constructor's method code picks one flow: list a controller's plans,
 * load one chosen plan, or write a plan or controller settings back. The listing flow shows a
 * FragPicker, and its choice returns through onDialogEnd, which starts a second task in
 * GET_SELECTED_PLAN mode. That task sets mType from the server data, and onPostExecute uses it to
 * open either a schedule dialog or a controller dialog. Progress text goes through publishProgress
 * to the shared ProgressDialog, which onPostExecute always dismisses.
 */
package cz.dratemex.ihcma.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.activity.ActivityMain;
import cz.dratemex.ihcma.common.DeviceType;
import cz.dratemex.ihcma.heating.HeatControllerDialog;
import cz.dratemex.ihcma.heating.HeatScheduleTimeDialog;
import cz.dratemex.ihcma.heating.TempSchedule;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.IPAddressMeta;
import cz.dratemex.ihcma.view.FragPicker;

import java.util.Arrays;
import java.util.HashMap;

import org.caltetec.android.XMLRPCClient;

public class DownloadHeatControl extends AsyncTask<Object,String,Object[]> implements OnDialogEndListener {
    /**
     * Method codes compared against mMethod; each task runs only the branches for the code given
     * to its constructor.
     */
    public static int GET_CONTROLLER_PLAN=0;
    public static int GET_SELECTED_PLAN=1;
    public static int SEND_PLAN=2;
    public static int SEND_CONTROLLER=3;

    /**
     * Plan kinds written to mType during GET_SELECTED_PLAN; TYPE_CONTROLLER sends the result to
     * HeatControllerDialog instead of HeatScheduleTimeDialog.
     */
    public static int TYPE_DAY=1;
    public static int TYPE_WEEK=0;
    public static int TYPE_CONTROLLER=2;
    private Context mContext;
    private ProgressDialog mProgressDialog;

    /**
     * Used only by SEND_PLAN and SEND_CONTROLLER to report the write result, so tasks started from
     * onDialogEnd pass null for both.
     */
    private HeatScheduleTimeDialog mDialog;
    private HeatControllerDialog mControllerDialog;

    private FragmentManager mFragmentManager;

    private int mMethod;
    /**
     * Set only in doInBackground from the server's "type" entry and read later in onPostExecute;
     * its default 0 equals TYPE_WEEK.
     */
    private int mType;


    /**
     * progressDialog may be null, in which case no progress text is published; fm is used to show
     * every picker and dialog.
     */
    public DownloadHeatControl(Context ctx, ProgressDialog progressDialog, HeatScheduleTimeDialog dialog, HeatControllerDialog conDialog, FragmentManager fm, int method){
        mContext=ctx;
        mProgressDialog=progressDialog;
        mDialog=dialog;
        mControllerDialog=conDialog;
        mFragmentManager=fm;
        mMethod=method;

    }


    @Override
    protected void onPostExecute(Object[] result) {
        super.onPostExecute(result);

        if(result!=null) {
            if (result.length > 0 && mMethod==GET_CONTROLLER_PLAN){
                FragPicker fragmentPicker = FragPicker.newInstance((String[]) result, OnDialogEndListener.DialogType.hc4planTypes);
                fragmentPicker.setOnDialogEndListener(this);
                fragmentPicker.show(mFragmentManager, "hc4planTypesPicker");
            }

            // result[1] is the map from readUserData; an empty map is reported as a failed
            // download rather than opening an empty dialog.
            if (result.length > 0 && mMethod==GET_SELECTED_PLAN && mType!=TYPE_CONTROLLER) {
                if (((HashMap) result[1]).size() > 0)
                    HeatScheduleTimeDialog.newInstance(new TempSchedule(result[1],(String)result[0])).show(mFragmentManager,"heatdialog");
                else
                    Toast.makeText(ITPMApplication.getApplication(),R.string.download_fail,Toast.LENGTH_SHORT).show();
            }
            if (result.length > 0 && mMethod==GET_SELECTED_PLAN && mType==TYPE_CONTROLLER) {
                if (((HashMap) result[1]).size() > 0)
                    HeatControllerDialog.newInstance(result[1], (String) result[0], (Double) result[2],(Boolean)result[3]).show(mFragmentManager, "heatController");
                else
                    Toast.makeText(ITPMApplication.getApplication(),R.string.download_fail,Toast.LENGTH_SHORT).show();
            }

            if (result.length > 0 && mMethod==SEND_PLAN){
                // result[0] is the value returned by writeUserData; the dialog closes only on
                // true, so the user can retry after a failure.
                if ((Boolean)result[0]){
                    mDialog.showMessage(R.string.download_ok);
                    mDialog.dismiss();
                }
                else
                    mDialog.showMessage(R.string.download_fail);
            }
            if (result.length > 0 && mMethod==SEND_CONTROLLER){
                if ((Boolean)result[0]){
                    mControllerDialog.showMessage(R.string.download_ok);
                    mControllerDialog.dismiss();
                }
                else
                    mControllerDialog.showMessage(R.string.download_fail);
            }
        }
        else
            Toast.makeText(ITPMApplication.getApplication(),R.string.download_fail,Toast.LENGTH_SHORT).show();
        // Reached after every outcome, including a null result.
        if(mProgressDialog!=null)
            mProgressDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (mProgressDialog == null) {
            return;
        }

        mProgressDialog.setMessage(values[0]);
        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
    }

    @Override
    protected Object[] doInBackground(Object... params) {
        // Default return when no branch replaces it or a call throws: an empty String[], which
        // onPostExecute treats as nothing to show.
        Object result=new String[]{};
        XMLRPCClient client = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
        try{
            if(mMethod==GET_CONTROLLER_PLAN) {

                if(mProgressDialog!=null)
                    publishProgress(mProgressDialog.getContext().getString(R.string.loading_dialog));

                // The response maps each key to a map of plan id to plan attributes; each plan's
                // "type" and "address" are joined into one picker entry.
                Object response = client.call("read", new Object[]{(String)params[0]});
                if(response!=null) {
                    HashMap<Object, Object> data = (HashMap<Object, Object>) response;
                    for (Object key : data.keySet()) {
                        Object tmp=data.get(key);
                        int i = 0;
                        // One slot per plan plus a last slot for the controller's own entry,
                        // written after the loop.
                        result = new String[((HashMap<Object, Object>)tmp).size() + 1];
                        for (Object planid : ((HashMap<Object, Object>) tmp).keySet()) {
                            HashMap<Object, Object> item= (HashMap<Object, Object>) ((HashMap<Object, Object>)tmp).get(planid);
                            String plantype = "";
                            String address = "";
                            for (Object plankey : item.keySet()) {
                                Object plansubitem = item.get(plankey);
                                if(((String) plankey).equalsIgnoreCase("address")) {
                                    address = "" + plansubitem;
                                }
                                if(((String) plankey).equalsIgnoreCase("type")) {
                                    plantype = "" + plansubitem;
                                    // digit prefixes decide the order after sorting
                                    if(plantype.contains("COOL"))
                                        plantype="1"+plantype;
                                    // The checks are not exclusive: "HOLIDAY_COOL" contains
                                    // "COOL", so it becomes "1HOLIDAY_COOL" and then
                                    // "21HOLIDAY_COOL".
                                    if(plantype.contains("HOLIDAY_COOL"))
                                        plantype="2"+plantype;
                                    if(plantype.contains("FEAST_COOL"))
                                        plantype="3"+plantype;
                                    if(plantype.contains("HEAT"))
                                        plantype="4"+plantype;
                                    if(plantype.contains("HOLIDAY_HEAT"))
                                        plantype="5"+plantype;
                                    if(plantype.contains("FEAST_HEAT"))
                                        plantype="6"+plantype;
                                }
                            }
                            ((String[]) result)[i] = plantype+";"+address;
                            // Entries have the form "type;address"; the chosen one comes back
                            // through onDialogEnd as params[0] of GET_SELECTED_PLAN, which takes
                            // the part after ';'.
                            i++;
                        }

                    }
                    ((String[]) result)[((String[]) result).length-1]=(String)params[0]+";"+(String)params[0];

                    // Sorting orders entries by their digit prefix; the controller's
                    // "address;address" entry sorts by its first character.
                    Arrays.sort((String[]) result);
                }
            }
            if(mMethod==GET_SELECTED_PLAN) {

                if(mProgressDialog!=null)
                    publishProgress(mProgressDialog.getContext().getString(R.string.loading_dialog));

                // Index 1 of "type;address" is the address; a string without ';' throws here and
                // the empty array is returned.
                String selectedAddress=((String)params[0]).split(";")[1];
                String selectedAddressController="";
                Object response = client.call("getUserDataItems");
                if(response!=null) {
                    HashMap<Object, Object> data = (HashMap<Object, Object>) response;
                    boolean contains=false;
                    // Stops at the first key whose name equals the selected address or whose
                    // "address" value is contained in it. The inner loop finishes before the
                    // break, so mType and selectedAddressController come from that same key.
                    for (Object key : data.keySet()) {
                        Object tmp=data.get(key);
                        selectedAddressController=(String)key;
                        if(selectedAddress.equalsIgnoreCase(selectedAddressController)) {
                            contains = true;
                        }

                            for (Object plankey : ((HashMap<Object, Object>)tmp).keySet()) {
                                Object plansubitem = ((HashMap<Object, Object>)tmp).get(plankey);
                                if(((String) plankey).equalsIgnoreCase("address") && selectedAddress.contains(String.valueOf(plansubitem))) {
                                    contains = true;
                                }
                                if(((String) plankey).equalsIgnoreCase("type")) {
                                    if(((String) plansubitem).equalsIgnoreCase("DAY"))
                                        mType=TYPE_DAY;
                                    if(((String) plansubitem).equalsIgnoreCase("WEEK"))
                                        mType=TYPE_WEEK;
                                    if(((String) plansubitem).equalsIgnoreCase("CONTROLLER"))
                                        mType=TYPE_CONTROLLER;
                                }


                        }
                        if(contains)
                            break;
                    }
                    // null tells onPostExecute that no matching plan exists, so it shows
                    // download_fail.
                    if(TextUtils.isEmpty(selectedAddressController) || !contains){
                        return null;
                    }
                    boolean hasManualCool=false;
                    double manualCoolTemp=0;
                    // Controller plans also need the matching heatControl4 device's control type
                    // and, for autonomousTwoTemp, its manual cooling temperature.
                    if(mType==TYPE_CONTROLLER){
                        BaseDevice.Device[] items=BaseDevice.getEpsnetDevicesByType(ITPMApplication.getResolver(),new DeviceType[]{DeviceType.heatControl4});
                        BaseDevice.Device item=null;
                        for(BaseDevice.Device current : items){
                            if(((BaseDevice.HeatDevice)current)._Controller.equalsIgnoreCase(selectedAddressController)) {
                                item = current;
                                break;
                            }
                        }
                        if(item!=null){
                            // Both values are read in one call, and the response is keyed by the
                            // same names.
                            Object tmpItems=client.call("read",new Object[]{((BaseDevice.HeatDevice)item)._ManualCoolThermAin,((BaseDevice.HeatDevice)item)._ControlTypeAout});
                            if(tmpItems!=null){
                                HashMap<Object, Object> tmpData = (HashMap<Object, Object>) tmpItems;

                                // A missing key or the value "-1.0" leaves controlType unchanged
                                // and skips the temperature.
                                if(tmpData.containsKey(((BaseDevice.HeatDevice)item)._ControlTypeAout) && !String.valueOf(tmpData.get(((BaseDevice.HeatDevice)item)._ControlTypeAout)).equals("-1.0")) {
                                    ((BaseDevice.HeatDevice)item).controlType= BaseDevice.HeatDevice.getHeatControlType(String.valueOf(tmpData.get(((BaseDevice.HeatDevice)item)._ControlTypeAout)));
                                    if(((BaseDevice.HeatDevice)item).controlType== BaseDevice.HeatDevice.HeatControlType.autonomousTwoTemp){
                                        hasManualCool=true;
                                        // hasManualCool stays true even when the temperature
                                        // cannot be read, and manualCoolTemp then stays 0.
                                        if(tmpData.containsKey(((BaseDevice.HeatDevice)item)._ManualCoolThermAin) && !String.valueOf(tmpData.get(((BaseDevice.HeatDevice)item)._ManualCoolThermAin)).equals("-1.0")){
                                            manualCoolTemp= ActivityMain.formatValueTemperatureBetterWay(String.valueOf(tmpData.get(((BaseDevice.HeatDevice)item)._ManualCoolThermAin)));
                                        }
                                    }
                                }
                            }
                        }

                    }
                    // readUserData runs last; its map is what onPostExecute tests for emptiness.
                    result=new Object[]{selectedAddressController,client.call("readUserData",selectedAddressController),manualCoolTemp,hasManualCool};
                }
            }

            // Both send modes share this path and differ only in which dialog onPostExecute
            // reports to.
            if(mMethod==SEND_PLAN || mMethod==SEND_CONTROLLER) {

                if(mProgressDialog!=null)
                    publishProgress(mProgressDialog.getContext().getString(R.string.saving_dialog));

                if(params.length>2){
                    // write the manual cooling temperature to the matching heatControl4 device
                    BaseDevice.Device[] items=BaseDevice.getEpsnetDevicesByType(ITPMApplication.getResolver(),new DeviceType[]{DeviceType.heatControl4});
                    BaseDevice.Device item=null;
                    for(BaseDevice.Device current : items){
                        if(((BaseDevice.HeatDevice)current)._Controller.equalsIgnoreCase((String)params[1])) {
                            item = current;
                            break;
                        }
                    }
                    if(item!=null){
                        HashMap<Object,Object> dataToWrite=new HashMap<Object, Object>();
                        // The temperature is sent as hundredths and truncated to an int, e.g. 21.5
                        // becomes 2150 and is sent as the string "2150".
                        double tmpVal=(Double)params[2];
                        tmpVal=tmpVal*100;
                        int val=(int)tmpVal;
                        dataToWrite.put(((BaseDevice.HeatDevice)item)._ManualCoolThermAin,String.valueOf(val));
                        client.call("writeValues", new Object[]{dataToWrite});
                        // Logged once writeValues returns without throwing; its return value is
                        // not checked.
                        Log.d("DownloadHeatControl","SEND_CONTROLLER - writeValues set manual cool temp successful");
                    }

                }
                Object data=params[0];
                // writeUserData receives the target in params[1] and the data in params[0]; its
                // result is the Boolean read by onPostExecute.
                result = new Object[]{client.call("writeUserData", new Object[]{params[1],data})};
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return (Object[])result;
    }

    @Override
    public void onDialogEnd(DialogType dType, Object result) {
        if(result!=null)
            new DownloadHeatControl(mContext,mProgressDialog,null,null,mFragmentManager,GET_SELECTED_PLAN).execute(new Object[]{(String)result});
    }

    @Override
    public void onDialogEnd(DialogType dType, Object... result) {

    }
}
