/*
 * Settings screen that loads its preferences from a layout resource and sets the window's
 * fullscreen flag from a stored boolean, both on creation and whenever that preference changes. On
 * newer platforms it also asks, in one batch, for whichever location, storage, Wi‑Fi and audio
 * permissions are not yet granted. Two clickable entries either open the intercom settings screen
 * or hand off to the nested singleton, which makes sure a PDF manual of the current version exists
 * in external storage and then launches a viewer for it. Back navigation replaces the whole task
 * with a fresh main screen instead of returning to the previous activity.
 */
package cz.dratemex.ihcma.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.WindowManager;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{

	/**
	 * Request code attached to the batch permission request made in checkForAllPermissions.
	 */
	public static final int REQUEST_MULTIPLE = 1;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);

		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// A stored true clears FLAG_FULLSCREEN, and false sets it; false is also the default when
		// the key is absent. onPreferenceChange repeats the same mapping so the window follows the
		// setting at once.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.fullscreenKey), false))
		{
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

		}
		else
		{
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		// Changing the flags on the attributes object does not update the window by itself;
		// setAttributes applies them.
		getWindow().setAttributes(attrs);

		// Both entries share onPreferenceClick, which tells them apart by key.
		findPreference("intercom").setOnPreferenceClickListener(this);
		findPreference("help").setOnPreferenceClickListener(this);
		findPreference(getString(R.string.fullscreenKey)).setOnPreferenceChangeListener(this);
		// Runs on every creation of this screen, so permissions revoked in the meantime are asked
		// for again.
		checkForAllPermissions();
	}

	/**
	 * Called before the new value is stored; newValue is cast straight to boolean, so this
	 * listener belongs only on the boolean fullscreen preference. Returning true lets the value be
	 * saved.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if ((boolean) newValue)
		{
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		else
		{
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		getWindow().setAttributes(attrs);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// NEW_TASK together with CLEAR_TASK wipes the existing task, so the main screen starts as
		// the only activity; finish() then ends this one.
		startActivity(new Intent(this, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		finish();
	}


	private void checkForAllPermissions()
	{

		// Runtime permissions exist only from API 23; on older versions nothing is requested here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			List<String> permissionsNeeded = new ArrayList<String>();

			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{

				permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
			{

				permissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
			}


			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
			{

				permissionsNeeded.add(Manifest.permission.CHANGE_WIFI_STATE);
			}
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			{
				permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
			}

			// Only ungranted permissions are collected. For example, if just RECORD_AUDIO is
			// missing, the dialog asks only for that one; if all seven are granted, no request is
			// made.
			if (permissionsNeeded.size() > 0)
			{
				String[] array = new String[permissionsNeeded.size()];
				permissionsNeeded.toArray(array);
				ActivityCompat.requestPermissions(this,
						array,
						REQUEST_MULTIPLE);
			}
		}
	}


	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Key match ignores case; any other key, such as "help", opens the manual.
		if (preference.getKey().equalsIgnoreCase("intercom"))
		{
			startActivity(new Intent(this, ActivitySipPreferences.class));
		}
		else
		{
			ManualHelper.INSTANCE.showManulOrCopyIfNeed(this);
		}
		// Returning false leaves the click unconsumed, so default preference handling still runs.
		return false;
	}


	/**
	 * Single-constant enum used as a process-wide helper for copying and opening the manual.
	 */
	public enum ManualHelper
	{
		INSTANCE;
		/**
		 * Stored in shared settings after each copy. Raising this number makes the next help click
		 * delete and recopy the PDF.
		 */
		private static final int MANUAL_VERSION = 5;

		public void showManulOrCopyIfNeed(Context ctx)
		{
			// Without external storage permission, nothing is copied or shown.
			if (ITPMApplication.checkExternalDirectoryPermission())
			{
				File f = new File(Environment.getExternalStorageDirectory().getPath() + "/" + ITPMApplication.getApplication().getPackageName() + "/manual.pdf");
				// Compared with MANUAL_VERSION: a stored 4 against the constant 5 deletes and
				// recopies the file, while a stored 5 keeps it.
				int version = SharedSettingsHelper.INSTANCE.getIntValue("manualVersion");
				if (f.exists())
				{
					if (version != MANUAL_VERSION)
					{
						if (f.delete())
						{
							copyManual();
						}

					}
				}
				else
				{
					copyManual();
				}
				// f is the same path copyManual writes to, so the viewer opens whatever is there
				// after the checks above.
				showManual(f, ctx);
			}

		}

		private File copyManual()
		{
			if (ITPMApplication.checkExternalDirectoryPermission())
			{
				// Folder named after the package under the external storage root; mkdirs creates
				// it when it is missing.
				File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + ITPMApplication.getApplication().getPackageName());
				folder.mkdirs();
				File file = new File(folder, "manual.pdf");
				FileOutputStream os = null;
				try
				{
					// Opened in append mode; callers reach this only when the file is absent or
					// was just deleted, so writing starts from an empty file.
					os = new FileOutputStream(file, true);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return null;
				}
				byte[] bufer = new byte[1024];
				int bytesRead = 0;

				InputStream is = ITPMApplication.getApplication().getResources().openRawResource(R.raw.manual_en);
				// A Czech device language selects the Czech manual; every other language gets the
				// English one.
				if (Locale.getDefault().getLanguage().equals("cs"))
				{
					is = ITPMApplication.getApplication().getResources().openRawResource(R.raw.manual_cz);
				}


				try
				{
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((bytesRead = is.read(bufer)) != -1)
					{
						os.write(bufer, 0, bytesRead);
					}


					is.close();
					os.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Recording the version is what stops later help clicks from recopying the file.
				SharedSettingsHelper.INSTANCE.saveIntValue("manualVersion", MANUAL_VERSION);
				return file;
			}
			return null;
		}

		private void showManual(File file, Context ctx)
		{
			Intent intent;
			Uri myUri;
			intent = new Intent(Intent.ACTION_VIEW);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				String authority = ITPMApplication.getApplication().getPackageName() + ".FileAppProvider";
				myUri = FileProvider.getUriForFile(ctx, authority, file);
			}
			else
			{
				myUri = Uri.fromFile(file);
			}
			intent.setDataAndType(myUri, "application/pdf");
			// NEW_TASK allows the launch from any Context, not only an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Without this grant the viewer could not read the FileProvider content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try
			{
				// When no installed app handles PDFs, or any other exception occurs, a short toast
				// is shown instead.
				ctx.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(ITPMApplication.getApplication(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
			}
			catch (Exception e)
			{
				Toast.makeText(ITPMApplication.getApplication(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
			}
		}
	}


}
