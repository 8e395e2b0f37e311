package cz.dratemex.ihcma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import cz.dratemex.ihcma.async.DataErrors;
import cz.dratemex.ihcma.async.DownloadData;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.IPAddressMeta;
import cz.dratemex.ihcma.threads.BasicThread;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;

import standin.CentralUnit;

/**
 * Host side of a test run: the stand-in central unit on loopback, selected the way a user selects
 * it (an ips row with isCu=0), the configuration download the way FixDialogPreference starts it,
 * and the main looper kept in step with the real clock while the app's own threads work.
 */
public final class AppHarness {

    private AppHarness() {
    }

    /** Registers BouncyCastle (the platform does on a device) and starts the stand-in central unit. */
    public static CentralUnit startCentralUnit() throws Exception {
        freshSettings();
        // Guarded so repeated runs in one JVM do not add the provider twice.
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        return CentralUnit.start(0);
    }

    /** Adds and selects the central unit at 127.0.0.1:port. */
    public static void selectCentralUnit(int port) {
        IPAddressMeta.IPAdress address = new IPAddressMeta.IPAdress();
        address.ip = "127.0.0.1";
        address.port = port;
        address.name = "CS " + port;
        // The id from save is set before updateSelected marks this row.
        address.id = IPAddressMeta.save(ITPMApplication.getResolver(), address);
        IPAddressMeta.updateSelected(ITPMApplication.getResolver(), address);
    }

    /** Starts the stand-in, selects it and downloads its configuration into the database. */
    public static CentralUnit configured() throws Exception {
        CentralUnit centralUnit = startCentralUnit();
        selectCentralUnit(centralUnit.getPort());
        DownloadData download = new DownloadData(new ProgressDialog(ITPMApplication.getApplication()), null);
        download.execute();
        // Fails after 60 s instead of hanging on a download that never ends.
        DataErrors result = download.get(60, TimeUnit.SECONDS);
        // Runs what the download posted to the main looper before the result is checked.
        idle();
        if (result != DataErrors.noerror) throw new AssertionError("download: " + result);
        return centralUnit;
    }

    /**
     * Does what Android does when an activity binds ConnectionService: creates the real service and
     * hands its binder to every bindService call.
     */
    public static ConnectionService hostConnectionService() {
        // The service's threads read settings, so they must point at this test's preferences
        // before create.
        freshSettings();
        ConnectionService service = Robolectric.buildService(ConnectionService.class).create().get();
        Application app = ITPMApplication.getApplication();
        // Without this, bindService calls in a test get no binder from the real service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectionService.class), service.onBind(new Intent(app, ConnectionService.class)));
        return service;
    }

    /** The Application of the test that last took fresh settings. */
    private static Application process;

    /**
     * SharedSettingsHelper keeps the preferences of the first Application it saw; a device starts
     * each run in a new process, so point it at this test's preferences. The polling threads of an
     * earlier test end first, as they do with its process: left running against its stopped
     * stand-in, their errors would change this test's settings (five make GetEpsnet read the PLC).
     */
    public static void freshSettings() {
        // Only when the Application changes, on the first call of a test; later calls in the same
        // test keep its threads.
        if (process != ITPMApplication.getApplication()) endPolling();
        process = ITPMApplication.getApplication();
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ITPMApplication.getApplication());
            // Private fields are set by name; renaming either of them makes this throw
            // AssertionError.
            Field field = SharedSettingsHelper.class.getDeclaredField("settings");
            field.setAccessible(true);
            field.set(SharedSettingsHelper.INSTANCE, settings);
            field = SharedSettingsHelper.class.getDeclaredField("editor");
            field.setAccessible(true);
            // The editor comes from the same preferences, so writes go to this test's settings.
            field.set(SharedSettingsHelper.INSTANCE, settings.edit());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the app's polling threads still running and waits for them, as the end of its process does. */
    public static void endPolling() {
        List<Thread> polling = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // All threads are stopped before any join, so they wind down together.
            if (thread instanceof BasicThread) {
                ((BasicThread) thread).stopThread();
                polling.add(thread);
            }
        }
        try {
            // Each join waits up to 10 s; a thread that has not ended by then is left running and
            // the test goes on.
            for (Thread thread : polling) thread.join(10000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets ms pass on the main looper's clock, in steps of 20 ms each taking at least 20 ms of real
     * time, so that the app's threads work alongside; on a busy machine it takes longer, but the
     * looper still gets its ms.
     */
    public static void run(long ms) {
        // The time rounds up to a whole step: ms 50 gives three steps and 60 ms on the looper.
        for (long passed = 0; passed < ms; passed += 20) {
            try {
                // Sleeping first gives the app's threads time before the looper runs what they
                // posted.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the looper until the condition holds, failing after ms of real time. */
    public static void runUntil(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each step, so one already true costs no time; the
            // limit is real time, not looper time.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + ms + " ms");
            run(20);
        }
    }
}
