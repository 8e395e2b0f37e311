package cz.dratemex.ihcma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.StartApp;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.view.MjpegView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import standin.CentralUnit;

/**
 * Live view of the stand-in camera's MJPEG stream, PTZ requests with the camera's
 * credentials, recording through the central unit, video modes, the RTSP camera and the room
 * detail's camera list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobTest {
    private static final String ENTRANCE_STREAM = "rtsp://127.0.0.1:8554/entrance";
    private CentralUnit cu;
    private CameraMeta.Camera entrance, garden;

    @Before
    public void setUp() throws Exception {
        cu = AppHarness.configured();
        AppHarness.hostConnectionService();
        CameraMeta.Camera[] cameras = CameraMeta.getAllCameras(ITPMApplication.getResolver());
        entrance = cameras[0];
        garden = cameras[1];
    }

    @After
    public void tearDown() {
        cu.stop();
    }

    @Test
    public void singleCameraShowsStreamSendsPtzRecordsAndSwitchesVideoMode() {
        ActivityController<ActivityCamera> controller = open(entrance.id);
        ActivityCamera activity = controller.get();
        View video = activity.findViewById(R.id.video);
        HostSurface surface = (HostSurface) ((SurfaceView) video).getHolder();
        // Video mode 8 (the default) stretches the 320x240 frames over the whole surface.
        AppHarness.runUntil(10000, () -> isOrange(pixel(surface, 0.5, 0.5)) && isBlue(pixel(surface, 0.01, 0.01)));

        touch(video);
        activity.findViewById(R.id.cameraZoomInBtn).performClick();
        activity.findViewById(R.id.cameraLeftBtn).performClick();
        AppHarness.runUntil(5000, () -> cu.camera.requests.size() == 2);
        assertEquals(Arrays.asList("/Entrance/ptz?zoom=in", "/Entrance/ptz?move=left"), cu.camera.requests);

        // Mode 1 draws the frames at their own size in the middle, on black.
        activity.findViewById(R.id.cameraViewModeBtn).performClick();
        AppHarness.runUntil(5000, () -> pixel(surface, 0.01, 0.01) == 0xFF000000 && isOrange(pixel(surface, 0.5, 0.5)));

        // The button toggles at once; what the next press sends follows the polled state.
        ToggleButton record = activity.findViewById(R.id.cameraRecBtn);
        CameraMeta.Camera shown = ((FragCameraRoot) activity.getSupportFragmentManager().findFragmentById(R.id.cameraFragContainer)).mCamera;
        record.performClick();
        AppHarness.runUntil(5000, () -> recording().containsKey(ENTRANCE_STREAM) && shown.isRecording && record.isChecked());
        record.performClick();
        AppHarness.runUntil(5000, () -> recording().isEmpty() && !shown.isRecording && !record.isChecked());
        // The mark follows what the central unit reports, whoever started the recording.
        synchronized (cu.data) {
            recording().put(ENTRANCE_STREAM, (int) (System.currentTimeMillis() / 1000));
        }
        AppHarness.runUntil(5000, record::isChecked);

        activity.findViewById(R.id.cameraCancelBtn).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void multipleViewShowsMjpegAndRtspCamerasWithTheirOwnControls() {
        ActivityController<ActivityCamera> controller = open(entrance.id, garden.id);
        ActivityCamera activity = controller.get();
        ViewGroup first = activity.findViewById(R.id.firstVideo), second = activity.findViewById(R.id.secondVideo);
        HostSurface surface = (HostSurface) ((SurfaceView) first.findViewById(R.id.video)).getHolder();
        AppHarness.runUntil(10000, () -> isOrange(pixel(surface, 0.5, 0.5)));

        // The RTSP camera plays in CameraRTSPView's player, with its credentials in the address.
        VideoView player = (VideoView) ((FrameLayout) second.findViewById(R.id.cameraView)).getChildAt(0);
        assertEquals("rtsp://viewer:garden@127.0.0.1:8554/garden", shadowOf(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

        // Its menu opens in the other tile and acts on it.
        touch(second);
        activity.findViewById(R.id.cameraRightBtn).performClick();
        AppHarness.runUntil(5000, () -> cu.camera.requests.size() == 1);
        assertEquals("/Garden/ptz?move=right", cu.camera.requests.get(0));
        assertTrue(first.findViewById(R.id.cameraRightBtn) != null);
        activity.findViewById(R.id.cameraViewModeBtn).performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, player.getLayoutParams().width);

        // A long press opens the camera alone; back returns to the multi view, where a tap only
        // shows the menu.
        StartApp.press(second, 1200);
        assertEquals(garden.name, ((FragSingleCamera) shown(activity)).mCamera.name);
        activity.onBackPressed();
        AppHarness.idle();
        FragMultipleCamera multiple = (FragMultipleCamera) shown(activity);
        StartApp.tap(activity.findViewById(R.id.secondVideo));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shown(activity) == multiple && activity.findViewById(R.id.firstVideo).findViewById(R.id.cameraRightBtn) != null);
        controller.pause().stop().destroy();
    }

    private static Fragment shown(ActivityCamera activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cameraFragContainer);
    }

    @Test
    public void roomDetailListsCamerasWithThumbnailsRecordsAndOpensOne() {
        RoomMeta.Room living = RoomMeta.getSelectedRooms(ITPMApplication.getResolver())[0];
        Intent intent = new Intent(ITPMApplication.getApplication(), ActivityRoomDetail.class)
                .putExtra("actualRoom", JsonClient.serializeGson(living)).putExtra("menu", ReducedDeviceType.cameras.ordinal());
        ActivityController<ActivityRoomDetail> controller = Robolectric.buildActivity(ActivityRoomDetail.class, intent).setup();
        ListView list = (ListView) controller.get().getSupportFragmentManager().findFragmentById(R.id.deviceList).getView();
        AppHarness.runUntil(10000, () -> list.getChildCount() == 2
                && isOrange(thumbnail(list.getChildAt(0))));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.itemCameraOko).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.itemCameraOko).getVisibility());

        list.getChildAt(0).findViewById(R.id.cameraControlContainer).performClick();
        AppHarness.runUntil(5000, () -> recording().containsKey(ENTRANCE_STREAM)
                && list.getChildAt(0).findViewById(R.id.itemCameraRecordingTime).getVisibility() == View.VISIBLE);

        list.getChildAt(0).findViewById(R.id.cameraViewContainer).performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityCamera.class.getName(), started.getComponent().getClassName());
        assertEquals(entrance.id, started.getLongArrayExtra(ActivityCamera.CAMERA_IDS)[0]);
        controller.pause().stop().destroy();
    }

    /** Opens the camera screen, its MJPEG views getting a surface as on a device. */
    private static ActivityController<ActivityCamera> open(long... ids) {
        Intent intent = new Intent(ITPMApplication.getApplication(), ActivityCamera.class).putExtra(ActivityCamera.CAMERA_IDS, ids);
        ActivityController<ActivityCamera> controller = Robolectric.buildActivity(ActivityCamera.class, intent).create().start();
        List<HostSurface> surfaces = new ArrayList<>();
        addSurfaces(controller.get().getWindow().getDecorView(), surfaces);
        controller.postCreate(null).resume().visible();
        AppHarness.idle();
        for (HostSurface surface : surfaces) surface.create();
        return controller;
    }

    private static void addSurfaces(View view, List<HostSurface> surfaces) {
        if (view instanceof MjpegView && view.getVisibility() == View.VISIBLE) surfaces.add(new HostSurface((SurfaceView) view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            addSurfaces(((ViewGroup) view).getChildAt(i), surfaces);
        }
    }

    /**
     * Host part: Robolectric's SurfaceView has no surface (its holder's lockCanvas gives null and
     * no callback is called). This holder takes the view's place before it is used; create() then
     * makes the surface at the view's laid-out size, as the platform does once the window is laid
     * out, and lockCanvas draws into it.
     */
    private static final class HostSurface extends ShadowSurfaceView.FakeSurfaceHolder {
        private final SurfaceView view;
        private volatile Bitmap bitmap;

        HostSurface(SurfaceView view) {
            this.view = view;
            ReflectionHelpers.setField(Shadow.extract(view), "fakeSurfaceHolder", this);
        }

        void create() {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            for (SurfaceHolder.Callback callback : getCallbacks()) callback.surfaceCreated(this);
            emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }

        @Override
        public Canvas lockCanvas() {
            return bitmap == null ? null : new Canvas(bitmap);
        }
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> recording() {
        synchronized (cu.data) {
            return (Map<String, Object>) cu.data.get("recording");
        }
    }

    private static int pixel(HostSurface surface, double x, double y) {
        Bitmap bitmap = surface.bitmap;
        return bitmap == null ? 0 : bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y));
    }

    private static int thumbnail(View row) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.itemCameraMjpegview)).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The stand-in camera's frames: an orange disc on blue (JPEG colours are near, not exact). */
    private static boolean isOrange(int pixel) {
        return (pixel >> 16 & 0xFF) > 220 && (pixel >> 8 & 0xFF) > 170 && (pixel & 0xFF) < 60;
    }

    private static boolean isBlue(int pixel) {
        return (pixel >> 16 & 0xFF) < 70 && Math.abs((pixel >> 8 & 0xFF) - 120) < 30 && (pixel & 0xFF) > 170;
    }
}
