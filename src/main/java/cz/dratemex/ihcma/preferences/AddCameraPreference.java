/*
 * Builds a dialog that lets the user name a new camera device and pick up to four cameras for it
 * from all cameras in the content provider. onBindDialogView loads the cameras into mapCameras,
 * fills the list and wires the layout's own buttons, since onPrepareDialogBuilder removes the
 * builder's default ones. The item listener keeps at most one checked camera whose video address
 * starts with "rtsp". The add button validates the name and the selection before inserting the
 * device, and the dialog stays open after an add so more devices can be made.
 */
package cz.dratemex.ihcma.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.provider.CameraDeviceMeta;
import cz.dratemex.ihcma.provider.CameraMeta;

/**
 * Allow to add IP Cameras. Names are unique.
 */
public class AddCameraPreference extends DialogPreference {

    /**
     * Snapshot of all cameras taken when the dialog view is bound; list positions index into it,
     * and both listeners read it.
     */
    private CameraMeta.Camera[] mapCameras;

    public AddCameraPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * @param view : Attach view from xml, edit listView
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final ListView lv = (ListView) view.findViewById(R.id.cam_dialog_listView);
        // Reloaded on every bind so cameras added elsewhere appear each time the dialog opens.
        mapCameras = CameraMeta.getAllCameras(ITPMApplication.getApplication().getContentResolver());
        lv.setAdapter(new ArrayAdapter<>(getContext(),
                R.layout.cam_dialog_item,
                mapCameras));
        View emptyView = view.findViewById(R.id.cameraEmptyView);
        lv.setEmptyView(emptyView);

        // Only one RTSP camera may be selected at a time
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mapCameras[position].video.startsWith("rtsp")) {
                    // Checked ids are used as indexes into mapCameras, which matches
                    // ArrayAdapter's item ids being row positions.
                    long[] activ = lv.getCheckItemIds();
                    int rtspCounter = 0;
                    // The clicked row is already in the checked set when this runs. With one RTSP
                    // camera checked before, checking a second gives rtspCounter 2 and the new one
                    // is unchecked again; unchecking an RTSP row only lowers the count and is
                    // never blocked.
                    for (int i = 0; i < activ.length; i++) {
                        if (mapCameras[(int) activ[i]].video.startsWith("rtsp"))
                            rtspCounter++;
                    }
                    if (rtspCounter > 1) {
                        lv.setItemChecked(position, false);
                        Toast.makeText(getContext(), R.string.no_more_rtsp, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        View dialogButton = view.findViewById(R.id.cam_dialog_confirm);
        ((Button) dialogButton).setText(R.string.add_camera);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText text = ((EditText) getDialog().findViewById(R.id.cam_dialog_editText));
                long[] ids = ((ListView) getDialog().findViewById(R.id.cam_dialog_listView)).getCheckItemIds();

                String name = text.getText().toString();

                // Checks run in a fixed order and stop at the first failure: empty name, no
                // cameras at all, more than four checked, none checked, then a failed insert.
                if (name.equals("")) {
                    Toast.makeText(getContext(), R.string.cam_set_text, Toast.LENGTH_SHORT).show();
                } else if (mapCameras.length == 0) {
                    Toast.makeText(getContext(), R.string.no_camera_icon, Toast.LENGTH_SHORT).show();
                } else {
                    if (ids.length <= 4) {
                        // Translates checked row positions into provider camera ids; e.g. rows 0
                        // and 2 checked give the id fields of mapCameras[0] and mapCameras[2].
                        long[] cameras = new long[ids.length];
                        for (int i = 0; i < ids.length; i++) {
                            cameras[i] = mapCameras[(int) ids[i]].id;
                        }
                        if (cameras.length == 0) {
                            Toast.makeText(getContext(), R.string.camEmptyError, Toast.LENGTH_SHORT).show();
                        } else {
                            // A null result from the insert is reported as a duplicate name, as
                            // device names must be unique.
                            if (CameraDeviceMeta.insertCameraDevice(ITPMApplication.getApplication().getContentResolver(), CameraDeviceMeta.CameraDevice.makeNewDevice(cameras, name)) == null) {
                                Toast.makeText(getContext(), R.string.camSameNameError, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), R.string.camera_added, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.number_cam_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        View dialogClose = view.findViewById(R.id.cam_dialog_close);
        ((Button) dialogClose).setText(android.R.string.cancel);
        dialogClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without further action; nothing typed or checked in the form is kept.
                getDialog().dismiss();
            }
        });

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Clearing both builder buttons leaves only the layout's own confirm and close buttons,
        // which the listeners above handle.
        builder.setTitle(R.string.camera_dialog_title);
        builder.setNegativeButton(null, null);
        builder.setPositiveButton(null, null);
    }
}
