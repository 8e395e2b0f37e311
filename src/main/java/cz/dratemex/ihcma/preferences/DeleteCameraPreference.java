/*
 * Lists every stored camera device and deletes the checked ones from the content provider when the
 * confirm button is pressed. It reuses the add dialog's layout, hiding the name field and its
 * description text. After each delete it reloads the device array and gives the list a new
 * adapter, so row positions again match the array.
 */
package cz.dratemex.ihcma.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.provider.CameraDeviceMeta;

/**
 * Allow to delete IP Cameras.
 */
public class DeleteCameraPreference extends ListPreference {

    /**
     * Device array backing the list; a checked row's position is its index here, so it must be
     * replaced whenever the rows change.
     */
    private CameraDeviceMeta.CameraDevice[] cameras;

    public DeleteCameraPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // super is not called, so ListPreference adds none of its own entries to the builder; the
        // bound layout supplies the whole content, with its own confirm and close buttons.
        builder.setTitle(R.string.camera_dialog_title);
        builder.setNegativeButton(null, null);
        builder.setPositiveButton(null, null);
    }

    /**
     * @param view : Attach view from xml, edit listView
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final ListView lv = (ListView) view.findViewById(R.id.cam_dialog_listView);
        View description = view.findViewById(R.id.cam_dialog_text);
        // The same layout serves the add dialog; deleting needs only the list, so the text and the
        // name field are hidden.
        description.setVisibility(View.GONE);
        View editView = view.findViewById(R.id.cam_dialog_editText);
        editView.setVisibility(View.GONE);

        cameras = CameraDeviceMeta.getAllCameraDevices(getContext().getContentResolver());
        TextView ty = new TextView(view.getContext());
        ty.setText(R.string.camera_no_choose);

        ArrayAdapter<CameraDeviceMeta.CameraDevice> listAdp = new ArrayAdapter<>(getContext(),
                R.layout.cam_dialog_item,
                cameras);
        View emptyView = view.findViewById(R.id.cameraEmptyView);
        lv.setEmptyView(emptyView);
        lv.setAdapter(listAdp);


        View dialogButton = view.findViewById(R.id.cam_dialog_confirm);
        ((Button) dialogButton).setText(R.string.delete_camera);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long[] ids = lv.getCheckItemIds();
                // Nothing checked means nothing to delete and no message.
                if (ids.length == 0)
                    return;
                // Each checked id is a row position, mapped to the stored device id through
                // cameras before deletion.
                for (long id : ids) {
                    CameraDeviceMeta.deleteCameraDevice(getContext().getContentResolver(), cameras[(int) id].id);
                }
                if (ids.length > 1)
                    Toast.makeText(getContext(), R.string.cameras_deleted, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), R.string.camera_deleted, Toast.LENGTH_SHORT).show();

                // Reload from the provider and rebind so the array and rows both reflect the
                // deletions; without this, positions would still point into the old array.
                cameras = CameraDeviceMeta.getAllCameraDevices(getContext().getContentResolver());
                lv.setAdapter(new ArrayAdapter<>(getContext(), R.layout.cam_dialog_item, cameras));
            }
        });

        View dialogClose = view.findViewById(R.id.cam_dialog_close);
        ((Button) dialogClose).setText(android.R.string.cancel);
        dialogClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
    }
}
