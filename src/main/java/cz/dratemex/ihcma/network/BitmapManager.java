/*
 * Loads one still image per camera into ImageViews off the UI thread and caches it per camera
 * under soft references. loadBitmap records which camera each view should show. It then either
 * serves a cached bitmap at once, or sets the placeholder and queues a download on a four-thread
 * pool. The result comes back through a Handler, which applies it only if the view still maps to
 * the same camera. Cameras with an rtsp URL are never served from the cache, and their download
 * yields null.
 */
package cz.dratemex.ihcma.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import cz.dratemex.ihcma.provider.CameraMeta;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class BitmapManager {

	/**
	 * Weak keys let discarded views be collected; the value is the camera last requested for each
	 * view and is checked before a finished download is shown.
	 */
	private Map<ImageView, CameraMeta.Camera> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, CameraMeta.Camera>());
	/**
	 * SoftReference values may be cleared under memory pressure; get then returns null and
	 * loadBitmap downloads again.
	 */
	private final Map<CameraMeta.Camera, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<CameraMeta.Camera, SoftReference<Bitmap>>());
	
	// Thread pool for bitmap processing. (4 = the number of thread)
	private final ExecutorService pool = Executors.newFixedThreadPool(4);

	private Bitmap placeholder;

	public void setPlaceholder(Bitmap bmp) {
		placeholder = bmp;
	}

	public Bitmap getBitmapFromCache(CameraMeta.Camera camera) {
		if (!camera.video.startsWith("rtsp")) {
			// An entry whose bitmap was reclaimed, or was stored as null after a failed or rtsp
			// download, yields null here.
			if (cache.containsKey(camera))
				return cache.get(camera).get();
			else
				return null;
		} else
			return null;
	}

	public void shutDownManager() {
		pool.shutdownNow();
	}

	public void queueJob(final CameraMeta.Camera camera, final ImageView imageView) {

		/* Create handler in UI thread. */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Guards against reused views: if loadBitmap has since mapped this view to another
				// camera, the late result is dropped.
				CameraMeta.Camera current = imageViews.get(imageView);
				if (current != null && current.equals(camera)) {
					if (msg.obj != null) {
						imageView.setImageBitmap((Bitmap) msg.obj);
					} else {
						imageView.setImageBitmap(placeholder);
					}
				}
			}
		};

		try {
			// Any exception thrown inside run stays in the ignored Future, so no message is sent
			// and the view keeps the placeholder.
			pool.submit(new Runnable() {
				@Override
				public void run() {
					final Bitmap bmp = downloadBitmap(camera, imageView);

					Message message = Message.obtain();
					message.obj = bmp;
					handler.sendMessage(message);
				}
			});
		} catch (RejectedExecutionException rejectedEx) {
			// Reached after shutDownManager, when the pool refuses new work; the view keeps the
			// placeholder.
			Log.e("RejectedExecutionEx", rejectedEx.getMessage());
		} catch (Exception ex) {
			Log.e("Exception", ex.getMessage());
		}
	}

	public void loadBitmap(final CameraMeta.Camera camera, final ImageView imageView) {
		imageViews.put(imageView, camera);
		Bitmap bmp = getBitmapFromCache(camera);

		if (bmp != null) {
			imageView.setImageBitmap(bmp);
		} else {
			imageView.setImageBitmap(placeholder);
			queueJob(camera, imageView);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private Bitmap downloadBitmap(CameraMeta.Camera camera, ImageView imageView) {
		Bitmap bitmap = null;
		HTTPConnector connector = null;

		MjpegInputStream mis = null;
		if (!camera.video.startsWith("rtsp://")){
			connector = new HTTPConnector(camera.username, camera.password);
			mis = new MjpegInputStream(connector.read(camera.video));
		}
		

		try {
			if (camera.video.startsWith("rtsp://")) {

				try {
					Log.e("Loading image rtsp", "Loading image rtsp");

				} catch (Exception e) {
					Log.e("Messsegee", "Messsegee:   " + e.getMessage());

				}

			} 
			else if (camera.video.endsWith("MJPG") || camera.video.endsWith("MJPEG") || camera.video.endsWith("mjpg") || camera.video.endsWith("mjpeg") || camera.video.endsWith("cgi")){
				// Case-sensitive suffix match: for example, a URL ending in video.cgi or
				// stream.mjpg takes one frame from the MJPEG stream, while one ending in
				// snapshot.jpg falls to the decodeStream branch.
				bitmap = mis.readMjpegFrameAsBitmap();
			} 
			else {

				// Opens a second read on the same URL through the connector instead of using mis.
				bitmap = BitmapFactory.decodeStream(connector.read(camera.video));

			}
			// Stores even a null bitmap (rtsp or failed decode); getBitmapFromCache then returns
			// null, so the next loadBitmap queues another download.
			cache.put(camera, new SoftReference<Bitmap>(bitmap));

			return bitmap;
		} catch (IOException e) {
			// Only IOException is handled here; the method falls through to return null, and the
			// Handler shows the placeholder.
			Log.e("download bitmap", e.getMessage());
			e.printStackTrace();
		} finally {
			
			// rtsp cameras open no stream or connector
			if (mis != null) {
				mis.close();
			}
			if (connector != null) {
				connector.shutDown();
			}

		}
		return null;
	}
}
