/*
 * Manages the stored IP addresses of one device kind, chosen from this preference's key: the
 * ipCUkey preference holds CU addresses, any other key CS addresses. The dialog holds a FixFlipper
 * whose child 0 lists the addresses and child 1 is an edit form; the layout's confirm and close
 * buttons act on whichever child is shown. The listeners share list, listAdp and newAddress: list
 * backs the adapter, and newAddress is what the form fills, either the address being edited or the
 * one chosen on save. Additions, edits and deletions reach the provider at once, while a newly
 * chosen address is written only when confirm is pressed on the list page.
 */
package cz.dratemex.ihcma.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.async.RestartServiceCS;
import cz.dratemex.ihcma.provider.IPAddressMeta;
import cz.dratemex.ihcma.view.FixFlipper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ip addresses of CS and CU
 */
public class IPPreference extends DialogPreference implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Mirror of the provider rows for this kind, in adapter order; row positions index it
     * directly.
     */
    private ArrayList<IPAddressMeta.IPAdress> list;
    /**
     * Target of the form. In edit mode it is the same object as the list element, set by
     * fillValues, so validation writes straight into that element.
     */
    private IPAddressMeta.IPAdress newAddress;
    private ArrayAdapter<IPAddressMeta.IPAdress> listAdp;
    private boolean isCu;
    /**
     * Kept across dialog openings, so the restart button's visibility at bind time depends on the
     * last form mode used.
     */
    private boolean isEdit = false;
    private FixFlipper flipper;

    public IPPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Decide which type of device this is: CS or CU
        if (this.getKey().equals(getContext().getString(R.string.ipCUkey))) {
            // Only the ipCUkey preference is a CU list; any other key is treated as CS.
            isCu = true;
        } else {
            isCu = false;
        }

        // Set the right values to view

        flipper = (FixFlipper) view.findViewById(R.id.ipFlipper);
        view.findViewById(R.id.ipNewButton).setOnClickListener(this);
        view.findViewById(R.id.cam_dialog_close).setOnClickListener(this);
        view.findViewById(R.id.cam_dialog_confirm).setOnClickListener(this);
        view.findViewById(R.id.restartCSBtn).setOnClickListener(this);
        // The restart action is hidden by default and shown only for a CS address being edited.
        view.findViewById(R.id.restartCSBtn).setVisibility(View.GONE);

        // Only CU addresses use a password, so the field is shown just for them; INVISIBLE keeps
        // its space in the layout for CS.
        if (isCu) {
            ((EditText) view.findViewById(R.id.ipPasswd)).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ipPasswdTxt).setVisibility(View.VISIBLE);
        } else {
            ((EditText) view.findViewById(R.id.ipPasswd)).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.ipPasswdTxt).setVisibility(View.INVISIBLE);
            if (isEdit) {
                view.findViewById(R.id.restartCSBtn).setVisibility(View.VISIBLE);
            }
        }

        // Loaded afresh on each bind, holding only addresses of this kind.
        list = IPAddressMeta.getAllAddress(ITPMApplication.getResolver(), isCu);
        ListView listView = (ListView) view.findViewById(R.id.ipList);

        listAdp = new ArrayAdapter<>(getContext(),
                R.layout.cam_dialog_item,
                list);
        View emptyView = view.findViewById(R.id.cameraEmptyView);
        listView.setEmptyView(emptyView);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(listAdp);
        listView.setOnItemClickListener(this);

        // Restores the stored selection: rows flagged isSelected in the provider start checked.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isSelected)
                listView.setItemChecked(i, true);
        }
    }

    /**
     * Check if input data are correct.
     *
     * @return : string resource of the error message, 0 = all ok
     */
    private int checkValidField() {
        // When adding, a fresh object is created; when editing, the existing newAddress is changed
        // in place. Each field is written as soon as it passes, so an early return leaves the
        // earlier fields already updated.
        if (!isEdit)
            newAddress = new IPAddressMeta.IPAdress();
        EditText nameEdit = ((EditText) getDialog().findViewById(R.id.ipName));

        if (nameEdit.getText() == null || nameEdit.getText().toString().length() == 0) {
            return R.string.nameError;
        } else {
            newAddress.name = nameEdit.getText().toString();
        }

        EditText ipEdit = ((EditText) getDialog().findViewById(R.id.ipAddress));
        // An address is rejected if empty or containing a space; no other format is checked.
        if (ipEdit.getText() == null || ipEdit.getText().toString().length() == 0 || ipEdit.getText().toString().contains(" ")) {
            return R.string.ipError;
        } else {
            newAddress.ip = ipEdit.getText().toString();
        }

        EditText portEdit = ((EditText) getDialog().findViewById(R.id.ipPort));
        if (portEdit.getText() == null || portEdit.getText().toString().length() == 0 || portEdit.getText().toString().contains(" ")) {
            return R.string.portError;
        } else {
            try {
                // Integer.valueOf rejects text like "80a" with NumberFormatException, which gives
                // the separate not-a-number message.
                newAddress.port = Integer.valueOf(portEdit.getText().toString());
            } catch (NumberFormatException e) {
                return R.string.portErrorNumber;
            }
        }

        newAddress.isCu = isCu;

        EditText passEdit = ((EditText) getDialog().findViewById(R.id.ipPasswd));
        // An empty password, or one containing a space, is stored as the empty string rather than
        // rejected.
        if (passEdit.getText() == null || passEdit.getText().toString().length() == 0 || passEdit.getText().toString().contains(" ")) {
            newAddress.passwd = "";
        } else {
            newAddress.passwd = passEdit.getText().toString();
        }
        return 0;
    }

    /**
     * Resets the form for a new entry: blank name and address, a default port of 61682 for CU or
     * 8000 for CS, and an empty password shown only for CU. The restart button is shown again only
     * for CS in edit mode, so isEdit must be set before this is called.
     */
    private void clearView() {
        ((EditText) getDialog().findViewById(R.id.ipName)).setText(null);
        ((EditText) getDialog().findViewById(R.id.ipAddress)).setText(null);
        getDialog().findViewById(R.id.restartCSBtn).setVisibility(View.GONE);

        if (isCu) {
            ((EditText) flipper.findViewById(R.id.ipPort)).setText("61682");
            EditText passEdit = ((EditText) getDialog().findViewById(R.id.ipPasswd));
            passEdit.setText(null);
            passEdit.setVisibility(View.VISIBLE);
            flipper.findViewById(R.id.ipPasswdTxt).setVisibility(View.VISIBLE);
        } else {
            ((EditText) flipper.findViewById(R.id.ipPort)).setText("8000");
            EditText passEdit = ((EditText) getDialog().findViewById(R.id.ipPasswd));
            passEdit.setText(null);
            passEdit.setVisibility(View.INVISIBLE);
            flipper.findViewById(R.id.ipPasswdTxt).setVisibility(View.INVISIBLE);
            if (isEdit) {
                getDialog().findViewById(R.id.restartCSBtn).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads an address into the form and makes it the form's target, so saving in edit mode
     * updates this same object. Both branches show the stored port and password; only the
     * visibility of the password field differs.
     */
    private void fillValues(IPAddressMeta.IPAdress address) {
        this.newAddress = address;
        ((EditText) getDialog().findViewById(R.id.ipName)).setText(address.name);
        ((EditText) getDialog().findViewById(R.id.ipAddress)).setText(address.ip);

        if (isCu) {
            ((EditText) flipper.findViewById(R.id.ipPort)).setText(String.valueOf(address.port));
            EditText passEdit = ((EditText) getDialog().findViewById(R.id.ipPasswd));
            passEdit.setText(address.passwd);
            passEdit.setVisibility(View.VISIBLE);
            flipper.findViewById(R.id.ipPasswdTxt).setVisibility(View.VISIBLE);
        } else {
            ((EditText) flipper.findViewById(R.id.ipPort)).setText(String.valueOf(address.port));
            EditText passEdit = ((EditText) getDialog().findViewById(R.id.ipPasswd));
            passEdit.setText(address.passwd);
            passEdit.setVisibility(View.INVISIBLE);
            flipper.findViewById(R.id.ipPasswdTxt).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Clearing both builder buttons leaves the layout's confirm and close buttons, routed
        // through onClick, as the only way to act.
        builder.setTitle(R.string.ipTitle);
        builder.setNegativeButton(null, null);
        builder.setPositiveButton(null, null);
    }


    @Override
    public void onClick(View v) {
        // Each button acts by page: child 0 is the list, child 1 the form.
        switch (v.getId()) {
            case R.id.ipNewButton:
                isEdit = false;
                clearView();
                ((Button) getDialog().findViewById(R.id.cam_dialog_confirm)).setText(R.string.save);
                flipper.setDisplayedChild(1);
                break;
            case R.id.cam_dialog_close:
                // Close on the form only returns to the list; only on the list does it dismiss the
                // dialog.
                if (flipper.getDisplayedChild() == 0) {
                    if (getDialog() != null)

                        getDialog().dismiss();

                } else {
                    flipper.setDisplayedChild(0);
                }
                break;
            case R.id.cam_dialog_confirm:
                if (flipper.getDisplayedChild() == 0) {
                    // Confirm on the list stores the checked address as selected, then closes.
                    performSave();
                    getDialog().dismiss();
                } else {
                    int check = checkValidField();
                    // The label goes back to OK before the save attempt because the list page is
                    // shown next; the form page uses the Save label.
                    if (check == 0) {
                        ((Button) getDialog().findViewById(R.id.cam_dialog_confirm)).setText(android.R.string.ok);

                        if (isEdit) {
                            IPAddressMeta.update(ITPMApplication.getResolver(), newAddress);
                            // The list element is found by id, not by position; a missing id gives
                            // -1 and leaves the list unchanged.
                            int index = getIndexOfItem(newAddress);
                            if (index < list.size() && index >= 0) {
                                list.set(index, newAddress);
                            }
                        } else {
                            newAddress.id = IPAddressMeta.save(ITPMApplication.getResolver(), newAddress);
                            // A result of -1 is reported as a name clash; the break keeps the form
                            // open so the name can be changed.
                            if (newAddress.id == -1) {
                                Toast.makeText(getContext(), R.string.changeName, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            list.add(newAddress);
                        }
                        // Redraws the rows for both an edited and an added address before
                        // returning to the list.
                        listAdp.notifyDataSetChanged();

                        flipper.setDisplayedChild(0);
                    } else {
                        // Calls the check again only to get the message resource; the form hasn't
                        // changed, so the result is the same as above.
                        Toast.makeText(getContext(), checkValidField(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.restartCSBtn:
                ProgressDialog pd = new ProgressDialog(getContext());
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                // The restart asks for a password in its own untitled dialog. It is reachable only
                // while editing a CS address, so newAddress is the address to restart.
                final Dialog passDialog = new Dialog(getContext());
                passDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                passDialog.setContentView(R.layout.password);
                final EditText passwordEdit = ((EditText) passDialog.findViewById(R.id.passwordEdit));
                passDialog.setCancelable(true);

                passDialog.findViewById(R.id.passwordBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String password = passwordEdit.getText().toString();
                        // An empty password closes the prompt with a message and sends nothing.
                        if (password == null || password.length() == 0) {
                            Toast.makeText(ITPMApplication.getApplication(), R.string.emptyPass, Toast.LENGTH_SHORT).show();
                            passDialog.dismiss();
                        } else {
                            // The request is the pair service=reboot plus the typed password; the
                            // task also receives the prompt dialog and the target address.
                            HashMap<String, String> values = new HashMap<>();
                            values.put("service", "reboot");
                            values.put("password", password);
                            // The thread pool executor lets this task run without waiting behind
                            // other AsyncTasks queued on the default serial executor.
                            new RestartServiceCS(passDialog, newAddress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, values);
                        }
                    }
                });
                passDialog.show();
                passDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                break;
            default:
                break;
        }
    }

    /**
     * Persists the first checked row as the selected address and points newAddress at it. Checked
     * ids are row positions, as ArrayAdapter uses positions as item ids; with none checked,
     * nothing changes.
     */
    private void performSave() {
        long[] ids = ((ListView) getDialog().findViewById(R.id.ipList)).getCheckItemIds();
        if (ids.length == 0) {
            return;
        }
        if (ids[0] < list.size()) {
            newAddress = list.get((int) ids[0]);
            IPAddressMeta.updateSelected(ITPMApplication.getResolver(), newAddress);
        }
    }

    /**
     * Linear search by id; e.g. list ids 3, 7, 9 and a target id 7 give index 1, while an id not
     * in the list gives -1.
     */
    private int getIndexOfItem(IPAddressMeta.IPAdress ipAdress) {
        int index = 0;
        boolean found = false;
        for (IPAddressMeta.IPAdress address : list) {
            if (address.id == ipAdress.id) {
                found = true;
                break;
            }
            index++;
        }
        if (!found)
            return -1;
        return index;
    }

    /**
     * A long press offers Edit or Delete for the pressed row. Returning true consumes the press,
     * so onItemClick does not also toggle the row.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        new AlertDialog.Builder(getContext())
                .setTitle(list.get(position).name)
                .setMessage(getContext().getString(R.string.ip_dialog))
                .setNegativeButton(R.string.edit, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // isEdit must be set before clearView, which uses it to show the restart
                        // button for CS addresses.
                        isEdit = true;
                        // clearView runs first so fillValues then overwrites its default port and
                        // blank fields with the row's values.
                        clearView();
                        fillValues(list.get(position));
                        ((Button) getDialog().findViewById(R.id.cam_dialog_confirm)).setText(R.string.save);
                        flipper.setDisplayedChild(1);
                    }
                })
                .setPositiveButton(R.string.delete, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion needs a second confirmation naming the address.
                        new AlertDialog.Builder(getContext())
                                .setTitle(list.get(position).name)
                                .setMessage(getContext().getString(R.string.confirm_delete_ip, list.get(position).name))
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.delete, new Dialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The provider row goes first, then the list element at
                                        // the same position, keeping the list and the rows
                                        // aligned.
                                        IPAddressMeta.delete(ITPMApplication.getResolver(), list.get(position).id);
                                        list.remove(position);
                                        listAdp.notifyDataSetChanged();
                                    }
                                }).show();
                    }
                }).show();
        return true;
    }

    /**
     * The ListView has already toggled the row when this runs. Unchecking clears the selection in
     * the provider at once and writes the cuRead flag: false for CU, true for CS. Checking clears
     * every other row so at most one stays checked; that choice reaches the provider only through
     * performSave.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;
        if (!listView.isItemChecked(position)) {
            listView.setItemChecked(position, false);
            IPAddressMeta.setAllNotSelected(ITPMApplication.getResolver(), isCu);
            if (isCu)
                SharedSettingsHelper.INSTANCE.saveValueBoolean("cuRead", false);
            else
                SharedSettingsHelper.INSTANCE.saveValueBoolean("cuRead", true);
        } else {
            listView.clearChoices();
            listView.setItemChecked(position, true);
        }
    }
}
