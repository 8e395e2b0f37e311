/*
 * Runs one XML-RPC exchange for a two-state plan off the UI thread, against the address that
 * IPAddressMeta currently formats. With GET_TWO_STATE it calls readUserData with the name in
 * params[0] and opens a TwoStatePlanTimeDialog on the returned map. With SEND_TWO_STATE it calls
 * writeUserData and reports the outcome through mDialog. Progress text goes through
 * publishProgress into the shared ProgressDialog, which onPostExecute always dismisses. As an
 * OnDialogEndListener, it starts a fresh GET task for any non-null string a dialog hands back.
 */
package cz.dratemex.ihcma.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.heating.HeatControllerDialog;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;
import cz.dratemex.ihcma.twoStatePlan.TwoStatePlanSchedule;
import cz.dratemex.ihcma.twoStatePlan.TwoStatePlanTimeDialog;

import java.util.HashMap;

import org.caltetec.android.XMLRPCClient;

public class DownloadTwoState extends AsyncTask<Object, String, Object[]> implements OnDialogEndListener{

    /**
     * Values for the method argument; doInBackground acts only on GET_TWO_STATE and
     * SEND_TWO_STATE, and any other value returns the empty array.
     */
    public static int GET_TWO_STATE = 2;
    public static int SEND_TWO_STATE = 1;
    public static int GET_CONTROLLER_PLAN = 0;
    public static int SEND_CONTROLLER = 3;

    public static int TYPE_DAY = 1;
    public static int TYPE_WEEK = 0;
    public static int TYPE_CONTROLLER = 2;

    private FragmentManager mFragmentManager;
    private ProgressDialog mProgressDialog;
    private TwoStatePlanTimeDialog mDialog;
    private HeatControllerDialog mControllerDialog;
    private Context mContext;

    private int mMethod;
    private int mType;

    public DownloadTwoState(final Context context, final ProgressDialog progressDialog, final TwoStatePlanTimeDialog dialog, final HeatControllerDialog controllerDialog, final FragmentManager fragmentManager, final int method){
        this.mContext = context;
        this.mProgressDialog = progressDialog;
        this.mDialog = dialog;
        this.mControllerDialog = controllerDialog;
        this.mFragmentManager = fragmentManager;
        this.mMethod = method;
    }

    @Override
    protected Object[] doInBackground(Object... params) {
    	// The empty array is the failure result: both length checks in onPostExecute skip it, so
    	// only the progress dialog is dismissed.
    	Object[] str = new String[0];
        XMLRPCClient xmMethod = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
        Object obj =  new Object();

        try {
            if (mMethod == GET_TWO_STATE) {
                if(mProgressDialog!=null){
                    // The first progress update also shows the dialog if it is hidden (see
                    // onProgressUpdate).
                    publishProgress(mProgressDialog.getContext().getString(R.string.loading_dialog));
                }
                obj = xmMethod.call("readUserData", (String)params[0]);
                // The requested name is returned at index 1 so that onPostExecute can build the
                // schedule with it; a null reply is replaced by a bare Object.
                return new Object[]{(obj != null ? obj : new Object()),params[0]};
            }else if (mMethod == SEND_TWO_STATE) {
                if(mProgressDialog!=null){
                    publishProgress(mProgressDialog.getContext().getString(R.string.saving_dialog));
                }
                // params[1] goes out as the first RPC argument and params[0] as the second; index
                // 0 of the result holds the server's reply.
                return new Object[]{xmMethod.call("writeUserData",(String)params[1], params[0])};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;


    }

    @Override
    protected void onPostExecute(Object[] result) {
        super.onPostExecute(result);

        if(result != null){
        	
    		if(result.length > 0){
    			if(mMethod == GET_TWO_STATE){
    				// A non-empty map opens the plan dialog; an empty map shows download_fail and
    				// leaves the dismissal to the end of the method.
    				HashMap<?, ?> hm = ((HashMap<?, ?>)result[0]);
    				if(hm.size() > 0){
    					TwoStatePlanTimeDialog.newInstance(new TwoStatePlanSchedule(result[0],(String)result[1])).show(mFragmentManager, "twoStatePlanDialog");
    					if(mProgressDialog != null)
    						this.mProgressDialog.dismiss();
    				}else{
    					Toast.makeText(ITPMApplication.getApplication(), R.string.download_fail, Toast.LENGTH_SHORT).show();
    				}
    			}
    		}

        	if(result.length > 0){
        		if(mMethod == SEND_TWO_STATE){
        			// The reply must be a Boolean. True shows download_ok and closes the edit
        			// dialog. False keeps the dialog open so the user can try again.
        			if((boolean)result[0]){
        				mDialog.showMessage(R.string.download_ok);
        				mDialog.dismiss();
        			} else {
        				mDialog.showMessage(R.string.download_fail);
        			}
        		}
        	}
        	
        } else {
        	Toast.makeText(ITPMApplication.getApplication(), R.string.download_fail, Toast.LENGTH_SHORT).show();
        }
        
        // Runs on every path, including a null result, so the progress dialog never stays up after
        // the task ends.
        if(mProgressDialog != null)
        	mProgressDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(String... values) {
    	super.onProgressUpdate(values);

        if(mProgressDialog== null){
            return;
        }

    	// Only the first published string is used as the dialog message.
    	mProgressDialog.setMessage(values[0]);
        if(!mProgressDialog.isShowing()){
            mProgressDialog.show();
        }
    }

    @Override
    public void onDialogEnd(DialogType type, Object... objects) {
    }

	@Override
	public void onDialogEnd(DialogType dialogType, Object result) {
        if(result != null){
        	// The dialog arguments are null because the GET branch uses only the progress dialog
        	// and fragment manager, both reused from this task.
        	new DownloadTwoState(this.mContext, this.mProgressDialog, null,  null, this.mFragmentManager,GET_TWO_STATE).execute((String)result);
        }		
	}

}
