/*
 * Tests the licence state that LicenceManager keeps. A fresh install is unregistered and has no
 * stored code. A code stored with another machine's id reads back as registredNeedReinit, and
 * getCodeFromFile returns the machine id first and the code second.
 */
package cz.dratemex.ihcma.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceManagerTest {

    @Test
    public void freshInstallIsNotRegistered() {
        assertEquals(LicenceManager.RegState.notRegistred, LicenceManager.INSTANCE.isRegistred());
        assertNull(LicenceManager.INSTANCE.getCodeFromFile());
    }

    @Test
    public void licenceOfAnotherMachineMustBeSentAgain() {
        // The machine id given here differs from this device, which is what turns the state into
        // registredNeedReinit instead of registered.
        LicenceManager.INSTANCE.setRegistred("CODE-1", "other-machine");
        assertEquals(LicenceManager.RegState.registredNeedReinit, LicenceManager.INSTANCE.isRegistred());
        assertArrayEquals(new String[] { "other-machine", "CODE-1" }, LicenceManager.INSTANCE.getCodeFromFile());
    }
}
