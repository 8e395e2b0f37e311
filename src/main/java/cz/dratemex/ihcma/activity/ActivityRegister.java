/*
 * Gate screen shown before the main activity. Debug builds and already registered installs pass
 * straight through; otherwise the user can submit a licence code or an email address to a
 * registration server. Each submission sends a small JSON body by HTTP POST on an AsyncTask while
 * a progress dialog covers the screen, and only status 200 counts as success. A successful licence
 * check stores the code with the machine ID and moves on. Meanwhile a one-second countdown driven
 * by a Handler keeps the continue button disabled for five seconds after every resume, after which
 * the user may go on unregistered.
 */
package cz.dratemex.ihcma.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.Installation;
import cz.dratemex.ihcma.common.LicenceManager;
import cz.dratemex.ihcma.network.ConnectionService;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.caltetec.android.HttpClientWrapper;

public class ActivityRegister extends ActivityRoot implements View.OnClickListener
{

	private Button continueBtn;
	private TextView timerView;
	/**
	 * Seconds left before the continue button unlocks; reset to 5 in onResume.
	 */
	private int timeCounter;
	private ProgressDialog mDialog;
	/**
	 * Machine ID sent with both requests; set in onCreate either from the saved licence file or
	 * from the device ID.
	 */
	private String currentMachineId;
	private Handler mHandler;


	/**
	 * Self-rescheduling tick that decrements the counter and reposts itself one second later until
	 * it reaches 0. Starting from 5, the button unlocks after five runs, about five seconds.
	 */
	private Runnable timeTick = new Runnable()
	{

		@Override
		public void run()
		{
			timeCounter--;
			timerView.setText("" + timeCounter);
			// Clearing pending callbacks before reposting keeps a single tick chain queued.
			mHandler.removeCallbacksAndMessages(null);
			if (timeCounter == 0)
			{
				continueBtn.setEnabled(true);
				// The listener is attached only at zero, so the button cannot start the main
				// screen earlier.
				continueBtn.setOnClickListener(ActivityRegister.this);
			}
			else
			{
				mHandler.postDelayed(timeTick, 1000);
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		// FLAG_DEBUGGABLE marks a debug build, which skips registration entirely.
		boolean isDebugVersion = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (isDebugVersion)
		{
			startMain();
			return;
		}

		LicenceManager.RegState state = LicenceManager.INSTANCE.isRegistred();
		if (state == LicenceManager.RegState.registred)
		{
			startMain();
			return;
		}

		setContentView(R.layout.register);
		continueBtn = (Button) findViewById(R.id.registerContinueBtn);
		timerView = (TextView) findViewById(R.id.registerTimer);
		findViewById(R.id.regLicenceSendBtn).setOnClickListener(this);
		findViewById(R.id.regEmailSendBtn).setOnClickListener(this);

		TextView deviceId = (TextView) findViewById(R.id.regDeviceId);
		deviceId.setText(getString(R.string.regId) + Installation.getDeviceId());

		// Created before the reinit branch because onClick shows this dialog.
		mDialog = new ProgressDialog(this);

		// Reinit case: reuses the machine ID and code saved in the file (args[0], args[1]) and
		// resubmits them at once by simulating a tap on the licence send button.
		if (state == LicenceManager.RegState.registredNeedReinit)
		{
			String[] args = LicenceManager.INSTANCE.getCodeFromFile();
			currentMachineId = args[0];
			((EditText) findViewById(R.id.regCode)).setText((args[1]));
			onClick(findViewById(R.id.regLicenceSendBtn));
		}
		else
		{
			currentMachineId = Installation.getDeviceId();
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Every resume restarts the full countdown and disables the button again.
		timeCounter = 5;
		timerView.setText("" + timeCounter);
		continueBtn.setEnabled(false);
		continueBtn.setOnClickListener(null);
		mHandler.postDelayed(timeTick, 1000);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the countdown while paused and dismisses any progress dialog, so neither outlives
		// the visible screen.
		mHandler.removeCallbacksAndMessages(null);
		mDialog.dismiss();
	}

	@Override
	public void notifyConnected(ConnectionService service)
	{

	}

	private void startMain()
	{
		startActivity(new Intent(this, ActivityMain.class));
		finish();
	}

	@Override
	public void voiceCommandsReceived(List<String> commands)
	{

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.registerContinueBtn:
				startMain();
				break;
			case R.id.regLicenceSendBtn:
				final String code = ((EditText) findViewById(R.id.regCode)).getText().toString();
				// An empty code shows a toast and sends no request.
				if (code.length() != 0)
				{
					new AsyncTask<Void, Void, Boolean>()
					{

						@Override
						protected Boolean doInBackground(Void... params)
						{
							try
							{
								JSONObject json = new JSONObject();
								json.put("key", code);
								json.put("machineid", currentMachineId);
								HttpClient client = HttpClientWrapper.INSTANCE.getHttpClient();
								// The server base address comes from a string resource; the path
								// is appended here.
								HttpPost post = new HttpPost(getString(R.string.regServer) + "/ihc/api/authorize");
								StringEntity entity = new StringEntity(json.toString());
								post.setEntity(entity);
								HttpResponse response = client.execute(post);
								int retVal = response.getStatusLine().getStatusCode();
								return retVal == 200;

							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							catch (ClientProtocolException e)
							{
								e.printStackTrace();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							return false;
						}

						@Override
						public void onPostExecute(Boolean result)
						{
							// Runs back on the UI thread, so the dialog and toasts can be touched
							// here.
							mDialog.dismiss();
							if (result)
							{
								Toast.makeText(ActivityRegister.this, R.string.regAppRegistred, Toast.LENGTH_SHORT).show();
								// Saving the code and machine ID before leaving lets the next
								// launch see the install as registered.
								LicenceManager.INSTANCE.setRegistred(code, currentMachineId);
								startMain();
							}
							else
							{
								Toast.makeText(ActivityRegister.this, R.string.regCodeFailed, Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();
					// The dialog is shown right after the task starts; onPostExecute dismisses it.
					mDialog.setMessage(getString(R.string.waiting_pls));
					mDialog.show();


				}
				else
				{
					Toast.makeText(this, R.string.regInvalidCode, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.regEmailSendBtn:
				final String text = ((EditText) findViewById(R.id.regEmail)).getText().toString();
				if (text.length() != 0 && text.contains("@") && text.contains("."))
				{
					new AsyncTask<Void, Void, Boolean>()
					{

						@Override
						protected Boolean doInBackground(Void... params)
						{
							try
							{
								JSONObject json = new JSONObject();
								json.put("email", text);
								json.put("machineid", currentMachineId);
								// The email request always reports the install as not registered.
								json.put("registered", false);
								HttpClient client = HttpClientWrapper.INSTANCE.getHttpClient();
								HttpPost post = new HttpPost(getString(R.string.regServer) + "/ihc/api/user");
								StringEntity entity = new StringEntity(json.toString());
								post.setEntity(entity);
								HttpResponse response = client.execute(post);
								int retVal = response.getStatusLine().getStatusCode();
								// Logs the response body at error level with no tag.
								Log.e(null, EntityUtils.toString(response.getEntity()));
								return retVal == 200;

							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							catch (ClientProtocolException e)
							{
								e.printStackTrace();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							return false;
						}

						@Override
						public void onPostExecute(Boolean result)
						{
							mDialog.dismiss();
							if (result)
							{
								// Success only shows a toast; the user stays on this screen.
								Toast.makeText(ActivityRegister.this, R.string.regEmailSuccesSend, Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(ActivityRegister.this, R.string.regEmailFailed, Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();
					mDialog.setMessage(getString(R.string.waiting_pls));
					mDialog.show();
				}
				else
				{
					Toast.makeText(this, R.string.regInvalidEmail, Toast.LENGTH_SHORT).show();
				}

				break;
		}
	}
}
