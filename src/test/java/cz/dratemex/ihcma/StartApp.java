package cz.dratemex.ihcma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CentralUnit;

/**
 * Starts the app the way a user starts it (README, "Start the app"; not part of the default test
 * run): the stand-in central unit on loopback, the manifest's launcher, the licence screen waited
 * out and Continue tapped, then first use through Preferences: the central unit's address added
 * and selected, the configuration downloaded, the player bar's zone chosen, and back on the main
 * screen the rooms, their tiles with their states and the player bar with the zone's status.
 * It prints each screen's texts and writes a screenshot of it to target/screens (-Dscreens=folder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    /** Where screenshots go; null (in the tests that use these steps): no screenshots, no printing. */
    public static File screens;

    @Test
    public void start() throws Exception {
        screens = new File(System.getProperty("screens", "target/screens"));
        screens.mkdirs();
        CentralUnit centralUnit = AppHarness.startCentralUnit();
        try {
            AppHarness.hostConnectionService();
            Activity register = launch();
            show("1-licence", register);
            Activity main = pressContinue(register);
            show("2-main-empty", main);
            Activity preferences = openPreferences(main);
            show("3-preferences", preferences);
            addCentralUnit(preferences, centralUnit.getPort());
            download(preferences);
            choosePlayerZone(preferences, "ZoneLiving");
            main = back(preferences);
            player(main);
            AppHarness.run(1000);
            show("8-main", main);
            swipe(main.findViewById(R.id.deviceList));
            show("9-main-scrolled", main);
        } finally {
            centralUnit.stop();
        }
    }

    /** Launches what the manifest names as launcher, with the launcher's intent. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws Exception {
        Intent intent = ITPMApplication.getApplication().getPackageManager().getLaunchIntentForPackage(ITPMApplication.getApplication().getPackageName());
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Waits out the licence countdown and taps Continue; returns the screen that opens. */
    public static Activity pressContinue(Activity register) throws Exception {
        View button = register.findViewById(R.id.registerContinueBtn);
        AppHarness.runUntil(7000, button::isEnabled);
        tap(button);
        return follow(register);
    }

    /** Taps the Menu tile of the main screen; returns Preferences. */
    public static Activity openPreferences(Activity main) throws Exception {
        tap(await(main.getWindow().getDecorView(), "Menu"));
        AppHarness.runUntil(3000, () -> shadowOf(main).peekNextStartedActivity() != null);
        return follow(main);
    }

    /** In the "Central server" preference: a new address 127.0.0.1:port, saved, then selected. */
    public static void addCentralUnit(Activity preferences, int port) throws Exception {
        tap(await(preferences.getWindow().getDecorView(), "Central server"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.getWindow().getDecorView();
        tap(view.findViewById(R.id.ipNewButton));
        ((EditText) view.findViewById(R.id.ipName)).setText("Home");
        ((EditText) view.findViewById(R.id.ipAddress)).setText("127.0.0.1");
        ((EditText) view.findViewById(R.id.ipPort)).setText(String.valueOf(port));
        show("4-address-new", preferences);
        tap(view.findViewById(R.id.cam_dialog_confirm));
        tap(await(view.findViewById(R.id.ipList), "Home"));
        show("5-address-selected", preferences);
        tap(view.findViewById(R.id.cam_dialog_confirm));
    }

    /** Taps "Download configuration", confirms and waits for the download's end. */
    public static void download(Activity preferences) throws Exception {
        tap(await(preferences.getWindow().getDecorView(), "Download configuration"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        show("6-download-confirm", preferences);
        tap(confirm.findViewById(android.R.id.button1));
        AppHarness.runUntil(60000, () -> ShadowToast.getLatestToast() != null);
        if (screens != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
    }

    /** In "Player bar zones": ticks the zone, then OK. */
    public static void choosePlayerZone(Activity preferences, String zone) throws Exception {
        tap(scrollTo(preferences.findViewById(android.R.id.list), "Player bar zones"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(await(dialog.getWindow().getDecorView(), zone));
        show("7-player-zones", preferences);
        tap(dialog.findViewById(android.R.id.button1));
    }

    /** Drags the list up until the text shows; returns its view. */
    public static View scrollTo(View list, String text) {
        for (int i = 0; i < 10 && findText(list, text) == null; i++) swipe(list);
        return findText(list, text);
    }

    /** A finger's drag up over most of the list, held at the end so that it does not fling. */
    public static void swipe(View list) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f, y = at[1] + list.getHeight() * 0.7f;
        long now = SystemClock.uptimeMillis();
        for (int step = 0; step <= 12; step++) {
            MotionEvent move = MotionEvent.obtain(now, now + step * 30 + (step > 10 ? 300 : 0), step == 0 ? MotionEvent.ACTION_DOWN : step == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    x, y - Math.min(step, 10) * list.getHeight() * 0.06f, 0);
            list.getRootView().dispatchTouchEvent(move);
            move.recycle();
        }
        AppHarness.run(300);
    }

    /** Back from Preferences: the main screen it starts. */
    public static Activity back(Activity preferences) throws Exception {
        preferences.onBackPressed();
        return follow(preferences);
    }

    /** The player bar's text, once its status poll has come. */
    public static String player(Activity main) {
        AppHarness.runUntil(10000, () -> main.findViewById(R.id.flipperText) != null
                && ((TextView) main.findViewById(R.id.flipperText)).getText().toString().contains(" - "));
        return ((TextView) main.findViewById(R.id.flipperText)).getText().toString();
    }

    /** Builds and resumes the activity the given one started last. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws Exception {
        AppHarness.idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** A finger held on the view for ms, sent to its window. */
    public static void press(View view, long ms) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.run(300);
    }

    /** A finger's tap on the view: down and up at its centre, sent to its window. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        AppHarness.run(200);
    }

    /** The shown view with the text, once it shows. */
    public static View await(View root, String text) {
        AppHarness.runUntil(5000, () -> findText(root, text) != null);
        return findText(root, text);
    }

    /** The shown view (deepest first) whose text is, or starts with the line, the given one. */
    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return view instanceof TextView && (((TextView) view).getText() + "\n").startsWith(text + "\n") ? view : null;
    }

    /** The texts shown in the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Prints the texts of the activity and of its dialog on top, and writes their screenshot. */
    public static void show(String name, Activity activity) throws Exception {
        if (screens == null) return;
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts(root)));
        if (top != null) System.out.println("[" + name + "] dialog: " + String.join(" | ", texts(top)));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (top != null) {
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
