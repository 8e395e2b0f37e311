/*
 * Tests SendGet against a CentralUnit started on a free port before each test. Two Recorder
 * listeners are registered and the unit is selected as a user would select it in preferences. run
 * executes the task, blocks on get until the background work ends, and then idles the main looper
 * so the listener callbacks posted there are delivered before the asserts.
 */
package cz.dratemex.ihcma.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.net.ServerSocket;
import java.security.Security;
import java.util.ArrayList;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CentralUnit;

/** SendGet calls the selected central unit and hands the answer, or the error, to every listener. */
@RunWith(RobolectricTestRunner.class)
public class SendGetTest {
    private CentralUnit centralUnit;
    private final ArrayList<SendGetListener> listeners = new ArrayList<>();
    /**
     * Each recorder keeps only the last result, id and error it received, and a field stays null
     * if its callback never ran.
     */
    private final Recorder first = new Recorder(), second = new Recorder();

    static class Recorder implements SendGetListener {
        Object result;
        int id;
        String error;

        public void onGet(Object response, int id) {
            result = response;
            this.id = id;
        }

        public void onConnectionError(String message) {
            error = message;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The BouncyCastle provider is added only when none named BC is installed, so running more
        // than one test adds it once.
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        // Port 0 lets the server take any free port, which the tests read back with getPort.
        centralUnit = CentralUnit.start(0);
        listeners.add(first);
        listeners.add(second);
    }

    @After
    public void tearDown() {
        centralUnit.stop();
    }

    /** The central unit as a user selects it in preferences: an ips row with isCu=0. */
    private void selectCentralUnit(int port) {
        IPAddressMeta.IPAdress address = new IPAddressMeta.IPAdress();
        address.ip = "127.0.0.1";
        address.port = port;
        address.name = "CS " + port;
        // The row is saved first so that the id returned by save is set before the address is
        // marked as selected.
        address.id = IPAddressMeta.save(ITPMApplication.getResolver(), address);
        IPAddressMeta.updateSelected(ITPMApplication.getResolver(), address);
    }

    private void run(Object... params) throws Exception {
        SendGet task = new SendGet(listeners);
        task.execute(params);
        // Without get the asserts could run before the background work ends, and without the idle
        // step the callbacks would not yet have run.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deliversResultToEveryListener() throws Exception {
        selectCentralUnit(centralUnit.getPort());
        run("getFilesAndDirs", "/home/imm/Music/");
        for (Recorder listener : new Recorder[]{first, second}) {
            assertEquals(6, listener.id);
            Object[] folders = (Object[]) ((Object[]) listener.result)[0];
            assertEquals("Jazz", folders[0]);
            assertNull(listener.error);
        }
    }

    @Test
    public void reportsConnectionError() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that is very likely to have
        // no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        selectCentralUnit(closedPort);
        run("lastModified");
        // On failure no listener gets a result, and each listener gets an error message.
        for (Recorder listener : new Recorder[]{first, second}) {
            assertNotNull(listener.error);
            assertNull(listener.result);
        }
    }
}
