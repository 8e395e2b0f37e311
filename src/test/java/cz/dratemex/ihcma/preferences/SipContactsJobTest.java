/*
 * Tests the intercom contact flows against a CentralUnit server and the DoorbellMeta store. Two
 * tests start the server, select it, set up a SIP account and enter the SIP preference screen,
 * then confirm a download and check the toast, the stored rows or the server's recorded calls. The
 * other three build ActivitySipList directly and drive ActivitySipAddContact by buttons and typed
 * fields. They check that a contact is saved, edited, refused on a duplicate SIP name, or removed
 * by a long press. Robolectric only records activities started by a click, so each helper builds
 * the next activity from the recorded intent.
 */
package cz.dratemex.ihcma.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.activity.ActivityPreferences;
import cz.dratemex.ihcma.activity.ActivitySipAddContact;
import cz.dratemex.ihcma.activity.ActivitySipList;
import cz.dratemex.ihcma.activity.ActivitySipPreferences;
import cz.dratemex.ihcma.activity.SipJobTest;
import cz.dratemex.ihcma.provider.DoorbellMeta;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.CentralUnit;

/**
 * Intercom contacts: downloaded from the stand-in central unit through the SIP preference
 * screen, and added, edited and deleted in the doorbell list's config mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SipContactsJobTest {
    /**
     * Set only by sipPreferences; the list tests leave it null, which tearDown allows for.
     */
    private CentralUnit cu;

    @After
    public void tearDown() {
        if (cu != null) cu.stop();
    }

    /** Preferences → intercom: the SIP preference screen, with the stand-in central unit selected. */
    private ActivitySipPreferences sipPreferences() throws Exception {
        // The server is started first because its port is what gets selected as the central unit.
        cu = AppHarness.startCentralUnit();
        AppHarness.selectCentralUnit(cu.getPort());
        SipJobTest.sipAccount();
        ActivityPreferences preferences = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
        click(preferences, "intercom");
        // The intercom click only records an intent; the SIP screen is built from that intent.
        return Robolectric.buildActivity(ActivitySipPreferences.class, shadowOf(preferences).getNextStartedActivity()).setup().get();
    }

    /** A tap on the preference's row. */
    static void click(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) {
                // A fresh row view is built from the adapter and passed with the click. Nothing is
                // idled here, so callers run the looper or read the dialog themselves.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // The message is just the key that was not found.
        throw new AssertionError(key);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static ActivitySipList contactList() {
        AppHarness.hostConnectionService();
        // The connection service is hosted first, then the list is built from the siplist action
        // intent and the main looper is idled once.
        ActivitySipList list = Robolectric.buildActivity(ActivitySipList.class, new Intent("cz.dratemex.ihcma.siplist")).setup().get();
        AppHarness.idle();
        return list;
    }

    /** The add button of the list, or a tap on a row, opens the contact screen. */
    private static ActivityController<ActivitySipAddContact> contactScreen(Activity list) {
        // Takes the next recorded start, so it must follow the click that started the contact
        // screen; otherwise the intent is null.
        return Robolectric.buildActivity(ActivitySipAddContact.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static int rows() {
        // Counts all rows at DoorbellMeta.CONTENT_URI, with no projection, selection or sort.
        return ITPMApplication.getResolver().query(DoorbellMeta.CONTENT_URI, null, null, null, null).getCount();
    }

    @Test
    public void contactsDownloadFromTheCentralUnit() throws Exception {
        ActivitySipPreferences sip = sipPreferences();
        // sipContacts asks for confirmation first; after it is accepted, the test waits up to
        // 10000 for any toast and then checks its text.
        click(sip, "sipContacts");
        confirm();
        AppHarness.runUntil(10000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(ITPMApplication.getApplication().getString(R.string.contacts_ok), ShadowToast.getTextOfLatestToast());
        // The server supplies two contacts; door1 is checked field by field, and gate only for the
        // ending of its unlock URL.
        assertEquals(2, rows());
        DoorbellMeta.Doorbell door = DoorbellMeta.getDoorbell("door1");
        assertEquals("Front door", door.name);
        assertEquals(DoorbellMeta.DoorbellType.helios, door.type);
        assertEquals(DoorbellMeta.DoorbellDeviceType.doorbell2n, door.deviceType);
        assertEquals("rtsp://127.0.0.1:8554/door", door.url);
        assertEquals("1", door.switchCode);
        assertTrue(DoorbellMeta.getDoorbell("gate").doorlock.endsWith("/door/gate/open"));
    }

    @Test
    public void intercomAccountsAreRead() throws Exception {
        ActivitySipPreferences sip = sipPreferences();
        // Success here is judged by the connection_ok toast and by the server having recorded an
        // intercomAccounts[] call.
        click(sip, "intercomContacts");
        confirm();
        AppHarness.runUntil(10000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(ITPMApplication.getApplication().getString(R.string.connection_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(cu.calls.contains("intercomAccounts[]"));
        // The latest dialog is then the progress dialog, and its message is the
        // download_sip_contacts text.
        assertEquals(ITPMApplication.getApplication().getString(R.string.download_sip_contacts),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void contactAddedAndEdited() {
        ActivitySipList list = contactList();
        // The list's add button starts the contact screen; both screens use the id sipAddBtn, each
        // in its own layout.
        list.findViewById(R.id.sipAddBtn).performClick();
        ActivityController<ActivitySipAddContact> add = contactScreen(list);
        type(add.get(), R.id.nameEdit, "Garage");
        type(add.get(), R.id.sipNameEdit, "garage");
        add.get().findViewById(R.id.sipAddBtn).performClick();
        // A saved contact finishes the screen; the stored entry is then looked up by its SIP name,
        // garage.
        assertTrue(add.get().isFinishing());
        assertEquals("Garage", DoorbellMeta.getDoorbell("garage").name);

        ListView rows = list.findViewById(R.id.sipList);
        // Waits for exactly one child row before tapping it.
        AppHarness.runUntil(5000, () -> rows.getChildCount() == 1);
        // Taps row 0 with id 0; this starts the contact screen again, now filled from the stored
        // contact.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ActivityController<ActivitySipAddContact> edit = contactScreen(list);
        assertEquals("garage", ((TextView) edit.get().findViewById(R.id.sipNameEdit)).getText().toString());
        type(edit.get(), R.id.nameEdit, "Garage door");
        edit.get().findViewById(R.id.sipAddBtn).performClick();
        assertTrue(edit.get().isFinishing());
        assertEquals("Garage door", DoorbellMeta.getDoorbell("garage").name);
        // No lock code was given, so none is kept (the DTMF unlock sends nothing).
        assertEquals("", DoorbellMeta.getDoorbell("garage").switchCode);
        // The edit updated the existing row instead of adding a second one.
        assertEquals(1, rows());
    }

    @Test
    public void duplicateSipNameIsRefused() {
        ActivitySipList list = contactList();
        // Both passes use the SIP name garage. The first, Garage, saves and finishes; the second,
        // Shed, is refused and its screen stays open.
        for (String name : new String[] {"Garage", "Shed"}) {
            list.findViewById(R.id.sipAddBtn).performClick();
            ActivityController<ActivitySipAddContact> add = contactScreen(list);
            type(add.get(), R.id.nameEdit, name);
            type(add.get(), R.id.sipNameEdit, "garage");
            add.get().findViewById(R.id.sipAddBtn).performClick();
            // isFinishing must be true only on the Garage pass.
            assertEquals(name.equals("Garage"), add.get().isFinishing());
        }
        // The refusal is an AlertDialog showing errorNameDuplicate; the store still holds one row,
        // named Garage.
        assertEquals(ITPMApplication.getApplication().getString(R.string.errorNameDuplicate),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(1, rows());
        assertEquals("Garage", DoorbellMeta.getDoorbell("garage").name);
    }

    @Test
    public void longPressDeletesContact() {
        // The contact is saved straight through DoorbellMeta before the list opens, so it is the
        // list's only row.
        DoorbellMeta.Doorbell garage = new DoorbellMeta.Doorbell();
        garage.name = "Garage";
        garage.sipName = "garage";
        garage.type = DoorbellMeta.DoorbellType.iHC;
        assertNotNull(DoorbellMeta.saveDoorbell(garage));
        ActivitySipList list = contactList();
        ListView rows = list.findViewById(R.id.sipList);
        AppHarness.runUntil(5000, () -> rows.getChildCount() == 1);

        // A finger held on the row.
        View row = rows.getChildAt(0);
        int[] xy = new int[2];
        row.getLocationInWindow(xy);
        long t = SystemClock.uptimeMillis();
        // Touches go to the decor view in window coordinates from getLocationInWindow, 10 px
        // inside the row's top-left corner.
        View window = list.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] + 10, xy[1] + 10, 0));
        // Advances the main looper 1000 while the finger is down, which is past Android's default
        // long-press delay, so the press counts as a long press.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, xy[0] + 10, xy[1] + 10, 0));

        // The stored contact is gone at once; the list row goes later, hence the wait.
        assertNull(DoorbellMeta.getDoorbell("garage"));
        AppHarness.runUntil(5000, () -> rows.getChildCount() == 0);
    }
}
