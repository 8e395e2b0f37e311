package cz.dratemex.ihcma.view;

import android.app.Activity;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.provider.DoorbellMeta;

/**
 * Plays an RTSP stream (a camera's recordUrl or a doorbell's url) in a VideoView that it puts into
 * the given frame. The credentials go into the URL. init() adds the player, onStart() opens and
 * starts the stream, onStop() stops it and onDestroy() takes the player out of the frame.
 * The video mode takes MjpegView's sizes: standard is the stream's own size, best fit keeps its
 * aspect ratio in the frame, full screen stretches it over the frame.
 */
public class CameraRTSPView {
    private final Activity mActivity;
    private final FrameLayout mFrameLayout;
    private final Uri mUri;
    private VideoView mVideoView;
    private int mVideoMode = MjpegView.SIZE_FULLSCREEN;

    public CameraRTSPView(View root, Activity activity, FrameLayout frame, CameraMeta.Camera camera) {
        this(activity, frame, camera.recordUrl, camera.username, camera.password);
    }

    public CameraRTSPView(View root, Activity activity, FrameLayout frame, DoorbellMeta.Doorbell doorbell) {
        this(activity, frame, doorbell.url, doorbell.username, doorbell.password);
    }

    private CameraRTSPView(Activity activity, FrameLayout frame, String url, String username, String password) {
        mActivity = activity;
        mFrameLayout = frame;
        // rtsp://host/path with user "a" and password "b" becomes rtsp://a:b@host/path
        if (username != null && !username.isEmpty() && !url.contains("@")) {
            // Uri.encode escapes ":" and "@" in the credentials, so they cannot end the user info
            // early.
            url = url.replaceFirst("://", "://" + Uri.encode(username) + ":"
                    + Uri.encode(password == null ? "" : password) + "@");
        }
        mUri = Uri.parse(url);
    }

    public void init() {
        mVideoView = new VideoView(mActivity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Full screen takes the whole frame; the stock VideoView measure would keep the
                // video's aspect ratio.
                if (mVideoMode == MjpegView.SIZE_FULLSCREEN) {
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        };
        mFrameLayout.addView(mVideoView);
        // Applies the layout params for the current mode; setVideoMode needs mVideoView, so it can
        // only run after init.
        setVideoMode(mVideoMode);
    }

    public void onStart() {
        // The URI is set on every start, because stopPlayback releases the player.
        mVideoView.setVideoURI(mUri);
        mVideoView.start();
    }

    public void onStop() {
        mVideoView.stopPlayback();
    }

    public void onDestroy() {
        mFrameLayout.removeView(mVideoView);
    }

    public void setVideoMode(int mode) {
        mVideoMode = mode;
        // Standard wraps to the stream's size. Best fit and full screen fill the frame, and
        // onMeasure then either keeps the ratio or stretches.
        int size = mode == MjpegView.SIZE_STANDARD ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoView.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
    }

    public FrameLayout getmFrameLayout() {
        return mFrameLayout;
    }
}
