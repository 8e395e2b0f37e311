package cz.dratemex.ihcma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.EpgItem;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.view.ZoomView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.CentralUnit;

/** The zone ZoneLiving (audio and video) of the room Living on the stand-in central unit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MultimediaJobTest {
    private CentralUnit cu;
    /**
     * Set by open(); it stays null when a test never opens the screen, which is why tearDown
     * checks it.
     */
    private ActivityController<ActivityMultimedia> screen;

    @Before
    public void setUp() throws Exception {
        cu = AppHarness.configured();
        AppHarness.hostConnectionService();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop();
        cu.stop();
    }

    @Test
    public void tileOpensTheZoneAndTheMusicTabControlsItsPlaylist() {
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        ListView tiles = main.get().findViewById(R.id.deviceList);
        AppHarness.runUntil(5000, () -> tiles.getChildCount() > 0);
        View row = tiles.getChildAt(0);
        assertEquals(main.get().getString(R.string.multimedia), ((TextView) row.findViewById(R.id.leftTile).findViewById(R.id.tileName)).getText().toString());
        // A touch-down at (1,1) inside the left tile reaches the row before the item click,
        // because the click alone carries no position within the row.
        row.findViewById(R.id.leftTile).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tiles.performItemClick(row, 0, 0);
        // Peek waits without consuming; the next line then takes the intent off the queue.
        AppHarness.runUntil(5000, () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main activity is paused and stopped, as when the new screen covers it, before the
        // multimedia screen is built from the tile's intent.
        main.pause().stop();
        ActivityMultimedia a = open(intent);
        // The zone status line shows the current track's path followed by its state.
        AppHarness.runUntil(5000, () -> text(a.findViewById(R.id.zoneLista)).equals("/home/imm/Music/Jazz/blue.mp3 Playing"));

        tab(a, ReducedDeviceType.music);
        ListView list = a.findViewById(R.id.multimediaList);
        SeekBar volume = a.findViewById(R.id.soundBar);
        // The music tab's playlist holds two tracks, and the volume bar starts at 40.
        AppHarness.runUntil(5000, () -> text(list).equals("blue green") && volume.getProgress() == 40);
        a.findViewById(R.id.soundMax).performClick();
        a.findViewById(R.id.multimediaNextBtn).performClick();
        a.findViewById(R.id.shuffle).performClick();
        // After max volume, next track and shuffle, the zone must show volume "50", a track ending
        // in green.mp3 and shuffle "true"; the widgets are checked separately below because they
        // can lag the zone's state.
        AppHarness.runUntil(5000, () -> "50".equals(zone("volume")) && zone("track").endsWith("green.mp3") && "true".equals(zone("shuffle")));
        AppHarness.runUntil(5000, () -> volume.getProgress() == 50);
        AppHarness.runUntil(5000, () -> ((Checkable) a.findViewById(R.id.shuffle)).isChecked());
        a.findViewById(R.id.multimediaPauseBtn).performClick();
        AppHarness.runUntil(5000, () -> "Paused".equals(zone("state")));
        a.findViewById(R.id.multimediaPlayBtn).performClick();
        // Tapping the first playlist row plays it, so the track returns to blue.mp3 and the state
        // to "Playing".
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHarness.runUntil(5000, () -> "Playing".equals(zone("state")) && zone("track").endsWith("blue.mp3"));
        // The listener is called directly with row 1; a long press on a playlist entry removes it,
        // leaving only "blue".
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        AppHarness.runUntil(5000, () -> text(list).equals("blue"));

        // The file manager, nested in the tab, lists the music folder and adds a file to the playlist.
        ListView files = a.findViewById(R.id.fileManagerList);
        // The file manager's top level lists the folder "Jazz" and the file "intro".
        AppHarness.runUntil(5000, () -> text(files).equals("Jazz intro"));
        // Tapping a file appends it to the playlist.
        files.performItemClick(files.getChildAt(1), 1, 0);
        AppHarness.runUntil(5000, () -> text(list).equals("blue intro"));
        a.findViewById(R.id.deleteAll).performClick();
        AppHarness.runUntil(5000, () -> text(list).isEmpty());
        // Into a folder: up, the whole folder, its files.
        files.performItemClick(files.getChildAt(0), 0, 0);
        AppHarness.runUntil(5000, () -> text(files).equals("... Jazz blue green"));
        files.performItemClick(files.getChildAt(1), 1, 0);
        AppHarness.runUntil(5000, () -> text(list).equals("blue green"));

        // A tap on the zone's name puts it to sleep; the status line then says so.
        ((ViewGroup) a.findViewById(R.id.roomGallery)).getChildAt(0).performClick();
        // Status "DOWN" appears on screen while the zone's "awake" flag is "false"; a second tap
        // sets it back to "true".
        AppHarness.runUntil(5000, () -> "false".equals(zone("awake")) && text(a.findViewById(R.id.zoneLista)).equals("DOWN"));
        ((ViewGroup) a.findViewById(R.id.roomGallery)).getChildAt(0).performClick();
        AppHarness.runUntil(5000, () -> "true".equals(zone("awake")));
    }

    @Test
    public void tvTabShowsTheGuideOfThePlayingChannelAndSetsARecordingTimer() {
        // Opened directly with the intent that open() builds, not through the main tile.
        ActivityMultimedia a = open(null);
        tab(a, ReducedDeviceType.tv);
        ListView files = a.findViewById(R.id.fileManagerList);
        // The TV tab's file manager lists the single channel "CT1".
        AppHarness.runUntil(5000, () -> text(files).equals("CT1"));
        // A long press plays the channel; the guide then follows what the zone plays.
        files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(0), 0, 0);
        ListView guide = a.findViewById(R.id.multimediaList);
        AppHarness.runUntil(5000, () -> "Television".equals(zone("type")));
        AppHarness.runUntil(5000, () -> text(guide).contains("Noon film"));
        // Tapping guide row 1 sets a recording timer: the item's mIsRecording becomes true and
        // epgTimers holds one entry.
        guide.performItemClick(guide.getChildAt(1), 1, 0);
        AppHarness.runUntil(5000, () -> ((EpgItem) guide.getAdapter().getItem(1)).mIsRecording);
        assertEquals(1, timers().size());
        // A second tap on the same programme cancels it, emptying epgTimers and clearing
        // mIsRecording.
        guide.performItemClick(guide.getChildAt(1), 1, 0);
        AppHarness.runUntil(5000, () -> timers().isEmpty() && !((EpgItem) guide.getAdapter().getItem(1)).mIsRecording);
        // A tap on a channel shows its guide; ten seconds later the guide follows the zone again.
        files.performItemClick(files.getChildAt(0), 0, 0);
        // Advances the main looper 11 seconds, past the ten seconds after which the guide returns
        // to the channel the zone is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppHarness.runUntil(5000, () -> text(guide).contains("Noon film"));
    }

    @Test
    public void videoAndPhotoTabsShowThumbnailsAndAnImageOpensInTheViewer() {
        ActivityMultimedia a = open(null);
        tab(a, ReducedDeviceType.film);
        ListView files = a.findViewById(R.id.fileManagerList);
        ListView list = a.findViewById(R.id.multimediaList);
        AppHarness.runUntil(5000, () -> text(files).equals("holiday"));
        files.performItemClick(files.getChildAt(0), 0, 0);
        AppHarness.runUntil(5000, () -> text(list).startsWith("holiday"));
        // Waits until the first video row's bitmap is 160 pixels wide; thumbnail() returns 0 until
        // a bitmap is set.
        AppHarness.runUntil(5000, () -> thumbnail(list, R.id.videoImage) == 160);
        files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(0), 0, 0);
        // A long press on the folder entry plays the video in the zone, so its type becomes
        // "Video".
        AppHarness.runUntil(5000, () -> "Video".equals(zone("type")) && zone("track").endsWith("holiday.mp4"));

        tab(a, ReducedDeviceType.foto);
        ListView photos = a.findViewById(R.id.fileManagerList);
        ListView playlist = a.findViewById(R.id.multimediaList);
        AppHarness.runUntil(5000, () -> text(photos).equals("garden house"));
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        // The photo tab lists two pictures; after the tap, the first playlist row's thumbnail
        // bitmap must be 300 pixels wide.
        AppHarness.runUntil(5000, () -> text(playlist).startsWith("garden") && thumbnail(playlist, R.id.fotoImage) == 300);

        // A long press opens the picture in the viewer, which pages through the folder's pictures.
        photos.getOnItemLongClickListener().onItemLongClick(photos, photos.getChildAt(1), 1, 0);
        // The long press started ActivityImage; the viewer is built from that started intent.
        ActivityImage viewer = Robolectric.buildActivity(ActivityImage.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ZoomView zoom = viewer.findViewById(R.id.zoomView);
        // The switcher's child 1 must be displayed, and the info text must contain the camera text
        // the CentralUnit reports for the picture.
        AppHarness.runUntil(5000, () -> ((ViewAnimator) viewer.findViewById(R.id.imageSwitcher)).getDisplayedChild() == 1
                && ((TextView) viewer.findViewById(R.id.imageContent)).getText().toString().contains("Stand-in camera"));
        // The photo request names house.jpg, the pressed row, followed by further arguments, which
        // the prefix match leaves open.
        assertTrue(cu.calls.stream().anyMatch(c -> c.startsWith("getPhoto[/home/imm/Pictures/house.jpg, ")));
        viewer.findViewById(R.id.imageNextBtn).performClick();
        // After next from house.jpg, the last of the folder's two pictures, garden.jpg's info is
        // expected to be requested.
        AppHarness.runUntil(5000, () -> cu.calls.contains("getImageInfo[/home/imm/Pictures/garden.jpg]"));
        viewer.findViewById(R.id.imageZoomInBtn).performClick();
        // One zoom-in step is expected to leave the scale at 1.25, within 0.001.
        assertEquals(1.25f, zoom.getScale(), 1e-3f);
    }

    /** Starts the multimedia screen as the tile does for the room Living. */
    private ActivityMultimedia open(Intent intent) {
        // A null intent means the caller skipped the main tile, so the intent is built with the
        // same two extras the tile sets.
        if (intent == null) {
            intent = new Intent(ITPMApplication.getApplication(), ActivityMultimedia.class)
                    .putExtra("roomId", living())
                    .putExtra("zoneStart", true);
        }
        // setup() runs create, start and resume; the controller is kept for tearDown.
        screen = Robolectric.buildActivity(ActivityMultimedia.class, intent).setup();
        return screen.get();
    }

    private static int living() {
        // Linear search by name; the lookup fails the test with an AssertionError if the
        // configured rooms lack "Living".
        for (RoomMeta.Room room : RoomMeta.getAllRooms(ITPMApplication.getResolver())) {
            if (room.name.equals("Living")) return room.id;
        }
        throw new AssertionError("no room Living");
    }

    /** Taps the zone menu's icon of the tab. */
    private static void tab(ActivityMultimedia a, ReducedDeviceType type) {
        // The zone menu's icons carry their ReducedDeviceType as a view tag, which findViewWithTag
        // matches.
        a.findViewById(R.id.zoneMenu).findViewWithTag(type).performClick();
        // AppHarness.run(300) gives the tab switch time before the caller looks up the tab's
        // lists.
        AppHarness.run(300);
    }

    /** A value of the zone's state in the stand-in, as text. */
    @SuppressWarnings("unchecked")
    private String zone(String key) {
        synchronized (cu.data) {
            // String.valueOf turns an absent key into the text "null", so the callers' equals
            // checks fail instead of throwing.
            return String.valueOf(((Map<String, Object>) ((Map<String, Object>) cu.data.get("zones")).get("127.0.0.2")).get(key));
        }
    }

    @SuppressWarnings("unchecked")
    private List<Object> timers() {
        synchronized (cu.data) {
            // The list is copied while the lock is held, so the caller's size() and isEmpty() need
            // no lock.
            return new ArrayList<>((List<Object>) cu.data.get("epgTimers"));
        }
    }

    /** The width of the picture the first row of the list shows, 0 without one. */
    private static int thumbnail(ListView list, int id) {
        // Yields 0 when the list has no rows, the row lacks the view, the drawable is not a
        // BitmapDrawable or its bitmap is null.
        ImageView image = list.getChildCount() == 0 ? null : list.getChildAt(0).findViewById(id);
        return image != null && image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** The visible texts under v, joined by spaces. */
    private static String text(View v) {
        // Only the view's own visibility is checked; INVISIBLE and GONE views both contribute
        // nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        // A TextView, buttons included, gives its own text and nothing more.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        // The instanceof test in the loop condition makes the loop run zero times for any view
        // that is not a ViewGroup.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            // A space goes in only between non-empty pieces; children "blue", "" and "green" give
            // "blue green".
            if (!t.isEmpty()) sb.append(sb.length() == 0 ? "" : " ").append(t);
        }
        return sb.toString();
    }
}
