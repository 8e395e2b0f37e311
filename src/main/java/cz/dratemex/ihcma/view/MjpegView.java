/*
 * Streams camera images onto a SurfaceView from a background thread that fetches them over HTTP,
 * decodes each into a bitmap, scales it into a rectangle picked by the display mode and posts it
 * to the surface. setSource stores the camera, mode and stream type, stops and joins any earlier
 * thread, registers the surface callbacks and starts a new thread. The surface callbacks flip a
 * volatile flag that the thread checks before drawing, and size changes reach the thread, which
 * writes the shared display size under the holder's lock. A failed frame makes the thread back off
 * before it tries again.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cz.dratemex.ihcma.network.HTTPConnector;
import cz.dratemex.ihcma.network.MjpegInputStream;
import cz.dratemex.ihcma.provider.CameraMeta;

/**
 * view for displaying MJPEG stream
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

	private MjpegMode mMode;

	private MjpegInputStream mIn = null;
	/**
	 * Volatile because the UI thread writes it in the surface callbacks while the video thread
	 * reads it on every pass.
	 */
	private volatile boolean surfaceDone = false;
	private MjpegViewThread thread;

	private int dispWidth;
	private int dispHeight;

	private CameraMeta.Camera mCamera;

	/**
	 * Starts as SIZE_FULLSCREEN; countSize treats any value other than SIZE_STANDARD or
	 * SIZE_BEST_FIT as a full stretch to the surface.
	 */
	private int displayMode = 8;
	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;
	public static final int SIZE_FULLSCREEN = 8;

	public enum MjpegMode {
		helios, classic
	}

	public MjpegView(Context context) {
		super(context);
		init();
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	// initialize view
	private void init() {
		setFocusable(true);
		// Before layout a view has no size, so these are normally zero until a size reaches
		// setSurfaceSize.
		dispWidth = getWidth();
		dispHeight = getHeight();
	}

	// starts playback
	public void startPlayback() {
		// A Thread can be started only once, so each playback gets a fresh thread bound to this
		// view's holder.
		thread = new MjpegViewThread(getHolder());
		thread.startThread();
	}

	public void stopPlayback() {
		if (thread != null) {
			thread.stopThread();
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Dereferences thread, so setSource or startPlayback must have run before the surface
		// reports a size.
		thread.setSurfaceSize(width, height);
	}

	// set new size
	public void setSurfaceSize(int width, int height) {
		thread.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceDone = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceDone = true;
	}

	// surface changed, new camera set
	public void setSource(CameraMeta.Camera cam, int mode, MjpegMode type, Context context) {
		this.displayMode = mode;
		this.mCamera = cam;
		this.mMode = type;

		stopPlayback();
		if (thread != null) {
			try {
				// Waits for the old thread to leave its loop and shut its connector, so two
				// threads never draw on one surface; an interrupt restores the flag and carries
				// on.
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		getHolder().addCallback(this);

		startPlayback();

	}

	// change view mode
	public void setVideoMode(int mode) {
		this.displayMode = mode;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

	public class MjpegViewThread extends Thread {

		private SurfaceHolder mSurfaceHolder;
		/**
		 * The run loop continues only while this holds the running thread; stopThread clears it to
		 * end the loop.
		 */
		private MjpegViewThread runner;

		private HTTPConnector connector;
		private Bitmap bm;

		public MjpegViewThread(SurfaceHolder surfaceHolder) {
			mSurfaceHolder = surfaceHolder;
			setName("Video");
		}

		public void setSurfaceSize(int width, int height) {
			synchronized (mSurfaceHolder) {
				dispWidth = width;
				dispHeight = height;
			}
		}

		public synchronized void startThread() {
			if (runner == null) {
				runner = this;
				start();
			}
		}

		public synchronized void stopThread() {
			if (runner != null) {
				// Closing the stream and shutting the connector unblocks a pending read, and the
				// interrupt cuts short a back-off sleep; the loop then sees runner is null and
				// exits.
				Thread moribund = runner;
				runner = null;
				if (mIn != null) {
					mIn.close();
				}

				mIn = null;
				if (connector != null) {
					connector.shutDown();
				}

				moribund.interrupt();
			}
		}

		// count size of image before draw it
		private Rect countSize(int w, int h) {
			Rect r;
			float ratio;
			// Example for a 800x480 surface: SIZE_STANDARD with a 640x360 frame gives left 80, top
			// 60 at native size; SIZE_BEST_FIT with a 400x400 frame gives ratio 1, height 800
			// exceeds 480, so 480x480 at left 160, top 0.
			switch (displayMode) {
				case SIZE_STANDARD:
					int left = dispWidth / 2 - w / 2;
					int top = dispHeight / 2 - h / 2;
					r = new Rect(left, top, left + w, top + h);
					break;

				case SIZE_BEST_FIT:
					ratio = ((float) w / (float) h);

					int width = dispWidth;
					int height = (int) (((float) dispWidth) / ratio);
					if (height > dispHeight) {
						height = dispHeight;
						width = (int) (((float) dispHeight) * ratio);
					}

					left = dispWidth / 2 - width / 2;
					top = dispHeight / 2 - height / 2;
					r = new Rect(left, top, left + width, top + height);
					break;

				default:
					r = new Rect(0, 0, dispWidth, dispHeight);
					break;
			}
			return r;
		}

		private int counter = 0;

		public void run() {
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
			Paint p = new Paint();
			connector = new HTTPConnector(mCamera.username, mCamera.password);
			counter = 0;
			Canvas c = null;
			boolean error = false;
			while (Thread.currentThread() == runner) {

				if (surfaceDone) {
					try {
						// lockCanvas can return null when the surface is not ready; drawing on it
						// then throws and is handled as a failed frame.
						c = mSurfaceHolder.lockCanvas();
						synchronized (mSurfaceHolder) {
							// These URL endings mean a continuous multipart stream kept open in
							// mIn across frames; any other URL is fetched as one image per
							// request.
							if (mCamera.video.endsWith("mjpg") || mCamera.video.endsWith("mjpeg")
								|| mCamera.video.endsWith("MJPEG")
								|| mCamera.video.endsWith("MJPG") || mCamera.video.endsWith("cgi")) {
								if (mIn == null) {
									mIn = new MjpegInputStream(connector.read(mCamera.video));
								}
								bm = BitmapFactory.decodeStream(mIn.readMjpegFrame());
							} else {
								bm = BitmapFactory.decodeStream(connector.read(mCamera.video));
							}

							// A frame that fails to decode goes down the failure path, so
							// handleError drops the stream and the next pass reconnects.
							if (bm == null) {
								throw new Exception();
							}

							Rect destRect = countSize(bm.getWidth(), bm.getHeight());
							c.drawColor(Color.BLACK);

							// A zero-size rectangle arises while the surface size is still zero,
							// so the frame is drawn unscaled at the origin.
							if (destRect.width() == 0 || destRect.height() == 0) {
								c.drawBitmap(bm, 0, 0, p);
							} else {
								c.drawBitmap(bm, null, destRect, p);
							}
						}

						error = false;
					} catch (Exception e) {
						error = true;
						if (c != null) {
							c.drawColor(Color.BLACK);
							e.printStackTrace();
						}
					} finally {
						if (c != null) {
							// Done in finally so the canvas is posted and released even when the
							// frame failed.
							mSurfaceHolder.unlockCanvasAndPost(c);
						}

						if (bm != null) {
							// The bitmap is recycled right after posting, so each frame's pixel
							// memory is freed before the next decode.
							bm.recycle();
						}
					}

				}

				if (error) {
					handleError();
				}
			}

			if (connector != null) {
				connector.shutDown();
			}
		}

		// counter for error
		private void handleError() {
			// counter counts failures since the thread started and is only reset in run; failures
			// 0 to 3 wait 500 ms, later ones 5000 ms.
			long howLong = 500;
			if (counter > 3) {
				howLong = 5000;
			}

			if (mIn != null) {
				mIn.close();
			}

			// Clearing the stream makes the next pass open a new connection.
			mIn = null;
			counter++;

			try {
				sleep(howLong);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}
}
