/*
 * Shows one image at a time from a list passed in the intent, fetching each picture and its info
 * text from the server, with pinch and double-tap zoom, panning, swipe navigation and a control
 * overlay that hides itself. onCreate reads the current image and the list, drops non-image
 * entries and wires the views; notifyConnected registers this activity for replies and sends the
 * first two requests. onGet decodes the photo bytes into the ZoomView and fills the info text. The
 * flipper shows child 0 while loading, child 1 for the picture and child 2 on error. The hideMenu
 * runnable on mHandler hides the controls, and taps, clicks and drawer opening reschedule it.
 */
package cz.dratemex.ihcma.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ImmFile;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.view.FixFlipper;
import cz.dratemex.ihcma.view.ZoomView;

import java.util.ArrayList;
import java.util.List;

public class ActivityImage extends ActivityRoot implements SendGetListener,
		View.OnTouchListener, View.OnClickListener,
		SlidingDrawer.OnDrawerOpenListener {

	/**
	 * Milliseconds the controls stay visible after a single tap or a button click.
	 */
	private static final long MENU_DELAY = 3000;

	/**
	 * Longer delay used when the drawer is opened.
	 */
	private static final long MENU_DELAY_OPEN_DRAWER = 7000;

	/**
	 * Intent extra keys: IMAGE holds the image shown first, IMAGES the list that next, previous
	 * and swipes move through.
	 */
	public static final String IMAGE = "image";

	public static final String IMAGES = "images";

	private GestureDetector mGestureDetector;

	/**
	 * Read once in onCreate and sent as the requested photo size with every getPhoto request.
	 */
	private int displayWidth, displayHeight;

	private ZoomView zv;

	private Handler mHandler = new Handler();

	private ScaleGestureDetector mScaleDetector;

	private ImmFile actualImage;

	private ArrayList<ImmFile> images;

	private FixFlipper mFlipper;

	private SlidingDrawer mDrawer;

	/**
	 * Closes the drawer and hides every control, and is posted with a delay; onClick,
	 * onDrawerOpened and changeImage remove any pending copy before posting or hiding.
	 */
	private Runnable hideMenu = new Runnable() {

		@Override
		public void run() {
			mDrawer.close();
			changeVisiblityMenu(View.GONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);
		mFlipper = (FixFlipper) findViewById(R.id.imageSwitcher);
		actualImage = getIntent().getParcelableExtra(IMAGE);
		images = getIntent().getParcelableArrayListExtra(IMAGES);

		// Filtered before any navigation, because next and previous work on positions in this
		// filtered list.
		deleteNonImage(images);
		zv = (ZoomView) findViewById(R.id.zoomView);
		// Every touch on the zoom view goes to both detectors through onTouch.
		zv.setOnTouchListener(this);
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		mScaleDetector = new ScaleGestureDetector(this,
				new ScaleListener());
		findViewById(R.id.imageModeBtn).setOnClickListener(this);
		findViewById(R.id.imageCancelBtn).setOnClickListener(this);
		findViewById(R.id.imageNextBtn).setOnClickListener(this);
		findViewById(R.id.imagePreviousBtn).setOnClickListener(this);
		findViewById(R.id.imageZoomInBtn).setOnClickListener(this);
		findViewById(R.id.imageZoomOutBtn).setOnClickListener(this);
		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		mDrawer = (SlidingDrawer) findViewById(R.id.imageDrawer);
		mDrawer.setOnDrawerOpenListener(this);
	}

	@Override
	public void notifyConnected(ConnectionService connectionManager) {
		// Registration comes before the requests so their replies reach onGet.
		connectionManager.registerSendGetEvents(this);
		downloadImageData();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops any pending hide so it does not run while the activity is paused.
		mHandler.removeCallbacks(hideMenu);
	}

	@Override
	public void onDrawerOpened() {
		// Reopening the drawer restarts the longer timer instead of adding a second one.
		mHandler.removeCallbacks(hideMenu);
		mHandler.postDelayed(hideMenu, MENU_DELAY_OPEN_DRAWER);
	}

	private void downloadImageData() {
		// Child 0 is shown until a reply arrives; the photo request carries the image's server
		// name and the display width and height as strings.
		mFlipper.setDisplayedChild(0);
		connectionManager.sendGet("getPhoto", actualImage.serverName, ""
				+ displayWidth, "" + displayHeight);
		connectionManager.sendGet("getImageInfo", actualImage.serverName);

	}

	@Override
	public void onConnectionError(String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// runOnUiThread puts the view change on the UI thread, whichever thread reports
				// the error.
				mFlipper.setDisplayedChild(2);
			}
		});
	}

	@Override
	public void onGet(Object data, int cmd) {
		if (data == null)
			return;
		switch (cmd) {
		case 11:
			// photo data; a String here means the download failed
			if (data instanceof String) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mFlipper.setDisplayedChild(2);
					}
				});
			} else {
				// The whole byte array is decoded into a Bitmap for the zoom view, then child 1
				// replaces the loading view.
				zv.setImageBitmapResetBase(BitmapFactory.decodeByteArray(
						(byte[]) data, 0, ((byte[]) data).length), true);
				mFlipper.setDisplayedChild(1);
			}
			break;
		case 21:
			// image metadata
			String str = (String) data;
			// Fields are expected in the order date, model, width, height, type, and each value is
			// taken from between the first and last quote, so a field such as width="640" gives
			// 640.
			String[] values = str.split(",");
			TextView tv = (TextView) findViewById(R.id.imageContent);
			if (values.length == 0 || values[0].equals("Get metadate: error")
					|| values[0].equals("No such file or directory")) {
				tv.setText("No data");
			} else {
				// Only the two known error texts are filtered; any other reply with fewer than
				// five fields or a field without two quotes is caught below and shown as no data.
				try {
				String datetime = values[0].substring(
						values[0].indexOf("\"") + 1,
						values[0].lastIndexOf("\""));
				String manufac = values[1].substring(
						values[1].indexOf("\"") + 1,
						values[1].lastIndexOf("\""));
				String width = values[2].substring(values[2].indexOf("\"") + 1,
						values[2].lastIndexOf("\""));
				String height = values[3].substring(values[3].indexOf("\"") + 1,
						values[3].lastIndexOf("\""));
				String type = values[4].substring(values[4].indexOf("\"") + 1,
						values[4].lastIndexOf("\""));
				tv.setText(getString(R.string.date) + " " + datetime + "\n"
						+ getString(R.string.model) + " " + manufac + "\n"
						+ getString(R.string.size) + " " + width + "x" + height
						+ "\n" + getString(R.string.image_type) + " " + type);
				} catch (IndexOutOfBoundsException e) {
					tv.setText("No data");
				}
			}
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Both detectors see every event; returning true consumes it, so the view keeps getting
		// the rest of the gesture.
		mGestureDetector.onTouchEvent(event);

		mScaleDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Any button click restarts the short hide timer.
		mHandler.removeCallbacks(hideMenu);
		mHandler.postDelayed(hideMenu, MENU_DELAY);
		switch (v.getId()) {
		case R.id.imageCancelBtn:
			finish();
			break;
		case R.id.imageModeBtn:
			ImageView iv = (ImageView) v;
			ImageView.ScaleType st = zv.getScaleType();
			// Toggles between FIT_XY and MATRIX and swaps the button icon to match; any other
			// scale type is left as it is.
			switch (st) {
			case FIT_XY:
				zv.setScaleType(ImageView.ScaleType.MATRIX);
				iv.setImageResource(R.drawable.camera_video_mode_max_btn);
				break;
			case MATRIX:
				zv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageResource(R.drawable.camera_video_mode_auto_btn);
				break;
			}
			zv.invalidate();
			break;
		case R.id.imageNextBtn:
			// Next and previous pass the current position; changeImage wraps it around the list
			// ends.
			changeImage(images.indexOf(actualImage), true);
			break;
		case R.id.imagePreviousBtn:
			changeImage(images.indexOf(actualImage), false);
			break;
		case R.id.imageZoomInBtn:
			zv.zoomIn();
			break;
		case R.id.imageZoomOutBtn:
			zv.zoomOut();
			break;
		}
	}

	/**
	 * Walks backwards so removing index i does not shift entries still to be visited; entries of
	 * type all, folder and up are removed, all others kept.
	 */
	private void deleteNonImage(ArrayList<ImmFile> list) {
		for (int i = list.size() - 1; i >= 0; i--) {
			ImmFile file = list.get(i);
			switch (file.type) {
			case all:
			case folder:
			case up:
				list.remove(i);
			}
		}
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Swipe limits in pixels and pixels per second: more than 35 horizontal travel, at most
		 * 250 vertical drift, and horizontal speed above 800.
		 */
		private static final int SWIPE_MIN_DISTANCE = 35;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 800;

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Above 2x the image returns to 1x, otherwise it zooms to 3x around the tap; at scale
			// 1.5 a double tap gives zoomToPoint(3, x, y).
			if (zv.getScale() > 2f) {
				zv.zoomTo(1f);
			} else {
				zv.zoomToPoint(3f, e.getX(), e.getY());
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Panning only applies when zoomed in; distanceX is the previous point minus the
			// current one, so it is negated to move the image with the finger.
			if (zv.getScale() > 1f) {
				zv.postTranslate(-distanceX, -distanceY);
				zv.center(true, true);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling drifting more than 250 pixels vertically is rejected; a leftward fling calls
			// changeImage with next false, a rightward one with next true.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;
			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				changeImage(images.indexOf(actualImage), false);
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				changeImage(images.indexOf(actualImage), true);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Shows the controls and schedules their hide after MENU_DELAY.
			changeVisiblityMenu(View.VISIBLE);
			mHandler.postDelayed(hideMenu, MENU_DELAY);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The detector reports a factor relative to the last event, so it is multiplied by the
			// current scale: at 2x a factor of 1.1 gives zoomTo(2.2).
			float mScaleFactor = detector.getScaleFactor();
			mScaleFactor *= zv.getScale();
			zv.zoomTo(mScaleFactor);
			return true;
		}
	}

	/**
	 * Hides the controls, then moves the position with wrap-around; with 5 images, next from 4
	 * gives 0 and previous from 0 gives 4, and the new image is downloaded.
	 */
	private void changeImage(int currPosition, boolean next) {
		mHandler.removeCallbacks(hideMenu);
		mDrawer.close();
		changeVisiblityMenu(View.GONE);
		if (next) {
			// move to next image
			currPosition = currPosition == images.size() - 1 ? 0
					: currPosition + 1;
		} else {
			// move to previous image
			currPosition = currPosition == 0 ? images.size() - 1
					: currPosition - 1;
		}
		actualImage = images.get(currPosition);
		downloadImageData();
	}

	/**
	 * Applies one visibility to all six buttons and the drawer together.
	 */
	private void changeVisiblityMenu(int visibility) {
		findViewById(R.id.imageModeBtn).setVisibility(visibility);
		findViewById(R.id.imageCancelBtn).setVisibility(visibility);
		findViewById(R.id.imageNextBtn).setVisibility(visibility);
		findViewById(R.id.imagePreviousBtn).setVisibility(visibility);
		findViewById(R.id.imageZoomInBtn).setVisibility(visibility);
		findViewById(R.id.imageZoomOutBtn).setVisibility(visibility);
		findViewById(R.id.imageDrawer).setVisibility(visibility);
	}

	/**
	 * Voice commands are ignored on this screen.
	 */
	@Override
	public void voiceCommandsReceived(List<String> commands) {
	}
}
