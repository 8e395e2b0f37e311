/*
 * Edits one doorbell entry on a form whose URL, username, password and switch code rows show only
 * for the helios type. The entry is either new or comes from the "data" extra. onCreate reads the
 * extra, and onResume then creates a default iHC entry or fills the form from the one it has. A
 * click on either type view goes through uncheckLast and then setupCheckBox. save copies the
 * fields into the entry on every pause, but only the add button validates it, stores it through
 * DoorbellMeta.saveDoorbell and finishes.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.DoorbellMeta;

import java.util.List;
import java.util.Locale;

public class ActivitySipAddContact extends ActivityRoot implements View.OnClickListener {

	/**
	 * Entry shared by every method here; it stays null after onCreate when adding, until onResume
	 * creates it.
	 */
	private DoorbellMeta.Doorbell actual;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_add_contact);

		TextView title = (TextView) findViewById(R.id.sipTitle);
		title.setText(getString(R.string.sipAddBtnTitle).toUpperCase(Locale.getDefault()));

		View sipAddBtn = findViewById(R.id.sipAddBtn);
		sipAddBtn.setOnClickListener(this);

		findViewById(R.id.heliosDoorbell).setOnClickListener(this);
		findViewById(R.id.iHC).setOnClickListener(this);

		// Editing
		if(getIntent() != null){
			if(getIntent().getSerializableExtra("data") != null){
				actual = (DoorbellMeta.Doorbell) getIntent().getSerializableExtra("data");
				// Special for setting up helios
				if(actual.url != null){
					actual.url = actual.url.replace("http://", "").replace("/api/camera/snapshot?width=640&height=480&source=internal", "");
				}
			}
		}
	}

	@Override
	public void notifyConnected(ConnectionService manager) {
	}

	@Override
	public void onResume() {
		super.onResume();

		// Null here means add mode; the form is left as the layout builds it, and only an existing
		// entry is pushed into the fields.
		if(actual == null){
			// Add
			actual = new DoorbellMeta.Doorbell();
			actual.type = DoorbellMeta.DoorbellType.iHC;
		}
		else{
			setupCheckBox();
			setupText();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// With false, save only copies the field text into actual, so edits survive a pause and
		// are written back by setupText on the next resume.
		save(false);
	}

	private void setupText(){
		((EditText) findViewById(R.id.nameEdit)).setText(actual.name);
		((EditText) findViewById(R.id.sipNameEdit)).setText(actual.sipName);
		((EditText) findViewById(R.id.urlEdit)).setText(actual.url);
		((EditText) findViewById(R.id.sipUsernameEdit)).setText(actual.username);
		((EditText) findViewById(R.id.sipPasswordEdit)).setText(actual.password);
		((EditText) findViewById(R.id.sipSwitchCodeEdit)).setText(actual.switchCode + "");
	}

	private void setupCheckBox(){
		switch (actual.type) {
			case helios:
				final CheckedTextView helios = ((CheckedTextView) findViewById(R.id.heliosDoorbell));
				helios.setChecked(true);
				findViewById(R.id.sipUrl).setVisibility(View.VISIBLE);
				findViewById(R.id.sipUsername).setVisibility(View.VISIBLE);
				findViewById(R.id.sipPassword).setVisibility(View.VISIBLE);
				findViewById(R.id.sipSwitchCode).setVisibility(View.VISIBLE);
				break;

			case iHC:
				((CheckedTextView) findViewById(R.id.iHC)).setChecked(true);

				findViewById(R.id.sipUrl).setVisibility(View.GONE);
				findViewById(R.id.sipUsername).setVisibility(View.GONE);
				findViewById(R.id.sipPassword).setVisibility(View.GONE);
				findViewById(R.id.sipSwitchCode).setVisibility(View.GONE);
				break;
		}
	}

	private void save(boolean showUrl){
		actual.name = ((EditText) findViewById(R.id.nameEdit)).getText().toString();
		actual.sipName = ((EditText) findViewById(R.id.sipNameEdit)).getText().toString();
		actual.url = ((EditText) findViewById(R.id.urlEdit)).getText().toString();
		actual.username = ((EditText) findViewById(R.id.sipUsernameEdit)).getText().toString();
		actual.password = ((EditText) findViewById(R.id.sipPasswordEdit)).getText().toString();

		boolean close = false;
		EditText sipSwitchCode = (EditText) findViewById(R.id.sipSwitchCodeEdit);
		// An empty switch code field leaves the previous switchCode in place.
		if(!TextUtils.isEmpty(sipSwitchCode.getText().toString())){
			try{
				actual.switchCode = sipSwitchCode.getText().toString();
			} catch (NumberFormatException e){
				close = true;
			}
		}

		// Pause-time saves stop here, before any alert or store.
		if(!showUrl) return;

		if(close){
			showAlertDialog(R.string.error, R.string.errorName);
		}
		// Validate input (the same name is not allowed for two doorbells)
		else {
			// Checks run in this order, and the first failure shows a single alert and keeps the
			// screen open. A URL is required only for non-iHC types, and a null result from
			// saveDoorbell is reported as a duplicate name.
			if((actual.name == null) || actual.name.equals("")){
				showAlertDialog(R.string.error, R.string.errorName);
			}
			else if((actual.sipName == null) || actual.sipName.equals("")){
				showAlertDialog(R.string.error, R.string.errorSipName);

			}
			else if(actual.type != DoorbellMeta.DoorbellType.iHC && ((actual.url == null) || actual.url.equals(""))){
				showAlertDialog(R.string.error, R.string.errorUrl);
			}
			else if(DoorbellMeta.saveDoorbell(actual) == null){
				showAlertDialog(R.string.error, R.string.errorNameDuplicate);
			}
			else{
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.sipAddBtn){
			save(true);
			return;
		}

		// Clears the view of the type still stored in actual, then toggles the clicked one. Either
		// way the clicked view ends checked: the same type is unchecked then rechecked, and the
		// other type goes from unchecked to checked.
		uncheckLast();
		CheckedTextView check = (CheckedTextView) v;
		check.setChecked(!check.isChecked());

		switch (v.getId()) {
			case R.id.iHC:
				actual.type = DoorbellMeta.DoorbellType.iHC;
				break;
			case R.id.heliosDoorbell:
				actual.type = DoorbellMeta.DoorbellType.helios;
				break;
		}

		setupCheckBox();

		// Posted so the scroll runs after the newly shown helios rows are laid out, bringing them
		// into view.
		if(v.getId() != R.id.iHC){
			((ScrollView) findViewById(R.id.sipScroll)).post(new Runnable() {

				@Override
				public void run() {
					((ScrollView) findViewById(R.id.sipScroll)).fullScroll(View.FOCUS_DOWN);
				}
			});
		}
	}


	private void uncheckLast(){
		switch (actual.type) {
			case helios:
				final CheckedTextView helios = ((CheckedTextView) findViewById(R.id.heliosDoorbell));
				helios.setChecked(false);
				break;

			case iHC:
				((CheckedTextView) findViewById(R.id.iHC)).setChecked(false);
				break;
		}
	}

	@Override
	public void voiceCommandsReceived(List<String> words) {

	}

}
