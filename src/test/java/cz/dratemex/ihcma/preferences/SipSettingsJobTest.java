/*
 * Tests the SIP account settings with a LinphoneService that Robolectric creates by hand, because
 * stopService and startService calls are only recorded, not carried out. setUp turns the SIP
 * account on, creates the service and opens ActivitySipPreferences from the intercom preference.
 * Each test then checks the recorded stop and start requests and replaces the service in sip to
 * match them. One test toggles SIP and edits the name, password and server, expecting a restart
 * after each edit and a registered proxy at the end. The other opens the status screen, switches
 * SIP off there and opens the contact list from it.
 */
package cz.dratemex.ihcma.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.activity.ActivityPreferences;
import cz.dratemex.ihcma.activity.ActivitySipList;
import cz.dratemex.ihcma.activity.ActivitySipPreferences;
import cz.dratemex.ihcma.activity.ActivitySipPreferencesNew;
import cz.dratemex.ihcma.activity.SipJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The SIP account settings: the intercom preference screen and the newer status screen. */
@RunWith(RobolectricTestRunner.class)
public class SipSettingsJobTest {
    /**
     * The live service. It is replaced on each recorded restart and set to null once SIP is off,
     * so tearDown does not destroy it a second time.
     */
    private ServiceController<LinphoneService> sip;
    private ActivitySipPreferences sipPreferences;

    /** SIP on with its service running; Preferences → intercom. */
    @Before
    public void setUp() {
        SipJobTest.sipAccount();
        sip = Robolectric.buildService(LinphoneService.class).create();
        ActivityPreferences preferences = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
        SipContactsJobTest.click(preferences, "intercom");
        sipPreferences = Robolectric.buildActivity(ActivitySipPreferences.class, shadowOf(preferences).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        if (sip != null) sip.destroy();
    }

    private static String string(int id) {
        return ITPMApplication.getApplication().getString(id);
    }

    /** Android's part of stopService and startService: the running service goes, a new one comes. */
    private void serviceRestarted() {
        // Each change must record a stop and then a start of LinphoneService; the old instance is
        // destroyed and a new one created to act them out.
        assertEquals(LinphoneService.class.getName(), shadowOf(ITPMApplication.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(LinphoneService.class.getName(), shadowOf(ITPMApplication.getApplication()).getNextStartedService().getComponent().getClassName());
        sip.destroy();
        sip = Robolectric.buildService(LinphoneService.class).create();
    }

    @Test
    public void sipSwitchedAndAccountSetRestartTheService() {
        // The first click on the SIP switch turns it off, so only a stop is expected. The second
        // turns it back on, so only a start is expected.
        SipContactsJobTest.click(sipPreferences, string(R.string.sipkey));
        assertEquals(LinphoneService.class.getName(), shadowOf(ITPMApplication.getApplication()).getNextStoppedService().getComponent().getClassName());
        sip.destroy();
        SipContactsJobTest.click(sipPreferences, string(R.string.sipkey));
        assertEquals(LinphoneService.class.getName(), shadowOf(ITPMApplication.getApplication()).getNextStartedService().getComponent().getClassName());
        sip = Robolectric.buildService(LinphoneService.class).create();

        // Name, password and server, each paired with the value to type; they are edited through
        // their dialogs in this order.
        String[][] account = {{string(R.string.sipNamekey), "hall"}, {string(R.string.sipPasswordkey), "door-pass"}, {string(R.string.sipServerkey), "localhost"}};
        for (String[] setting : account) {
            SipContactsJobTest.click(sipPreferences, setting[0]);
            ((EditTextPreference) sipPreferences.findPreference(setting[0])).getEditText().setText(setting[1]);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idles so the saved value and the restart it triggers are complete before they are
            // checked.
            AppHarness.idle();
            assertEquals(setting[1], PreferenceManager.getDefaultSharedPreferences(sipPreferences).getString(setting[0], null));
            serviceRestarted();
        }
        // With all three fields set and the newest service created, the default proxy reports
        // itself registered.
        assertTrue(LinphoneManager.getLc().getDefaultProxyConfig().isRegistered());
    }

    @Test
    public void statusScreenSwitchesSipOffAndOpensTheContactList() {
        SipContactsJobTest.click(sipPreferences, "sipStatus");
        // sipStatus starts ActivitySipPreferencesNew, which is built from the recorded intent.
        ActivitySipPreferencesNew status = Robolectric.buildActivity(ActivitySipPreferencesNew.class, shadowOf(sipPreferences).getNextStartedActivity()).setup().get();
        TextView state = status.findViewById(R.id.status);
        // Shows ON, and the SIP name flat from the account that setUp configured.
        assertEquals("ON", state.getText().toString());
        assertEquals("flat", ((TextView) status.findViewById(R.id.sipNamekey)).getText().toString());

        status.findViewById(R.id.sipkey).performClick();
        // The switch writes false to the shared settings and stops the service; the stop is
        // recorded on the status activity.
        assertFalse(SharedSettingsHelper.INSTANCE.getValueBoolean(string(R.string.sipkey)));
        assertEquals(LinphoneService.class.getName(), shadowOf(status).getNextStoppedService().getComponent().getClassName());
        sip.destroy();
        sip = null;
        // The status text changes to the off string only later, hence the wait of up to 10000.
        AppHarness.runUntil(10000, () -> state.getText().toString().equals(string(R.string.off)));

        status.findViewById(R.id.sipContacts).performClick();
        Intent contacts = shadowOf(status).getNextStartedActivity();
        // The intent is resolved through the package manager, so the check holds even for an
        // implicit intent.
        assertEquals(ActivitySipList.class.getName(), status.getPackageManager().resolveActivity(contacts, 0).activityInfo.name);
        AppHarness.hostConnectionService();
        ActivitySipList list = Robolectric.buildActivity(ActivitySipList.class, contacts).setup().get();
        // In the list opened from the status screen, the add button is visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.sipAddBtn).getVisibility());
    }
}
