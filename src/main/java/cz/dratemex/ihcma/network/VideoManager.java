/*
 * Loads camera screenshots into ImageViews over XML-RPC, using four background threads and a
 * soft-reference cache. loadBitmap records which URL each view currently wants. It either shows a
 * cached bitmap or shows the placeholder and queues a download. When a download finishes, the
 * result is posted back through a Handler, which applies it only if the view still wants that URL.
 */
package cz.dratemex.ihcma.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class VideoManager {

	/**
	 * Weak keys let discarded views drop out. Each view maps to the URL it last requested, and
	 * that URL is what stale results are checked against.
	 */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * A synchronized HashMap written from pool threads and read from the caller's thread.
	 */
	private final Map<String, SoftReference<Bitmap>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private XMLRPCClient mClient;
	private Bitmap placeholder;
	
	public VideoManager() {
		mClient = new XMLRPCClient(
				IPAddressMeta.formatCurrentXmlAddress(ITPMApplication
						.getResolver()));
	}
	
	public Bitmap getBitmapFromCache(String url) {
		if (cache.containsKey(url))
			return cache.get(url).get();
		return null;
	}
	
	public void shutDownManager() {
		// Interrupts running downloads. Later queueJob calls are rejected and silently ignored.
		pool.shutdownNow();
	}
	
	public void queueJob(final String url,
			final ImageView imageView) {
		/* Create handler in UI thread. */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String tag = imageViews.get(imageView);
				// Drops the result if the view has since been assigned another URL, as happens
				// when views are reused.
				if (tag != null && tag.equals(url)) {
					if (msg.obj != null) {
						imageView.setImageBitmap((Bitmap) msg.obj);
					} else {
						imageView.setImageBitmap(placeholder);
					}
				}
			}
		};

		try {
			pool.submit(new Runnable() {
				@Override
				public void run() {
					final Bitmap bmp = downloadBitmap(url);
					Message message = Message.obtain();
					message.obj = bmp;
					handler.sendMessage(message);
				}
			});
		} catch (RejectedExecutionException e) {
			/*
			 * Ignore rejected tasks.
			 */
		}
	}


	public void loadBitmap(final String url,
			final ImageView imageView) {
		// Recording the URL first ensures that results from any earlier request for this view are
		// discarded when they arrive.
		imageViews.put(imageView, url);
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageBitmap(placeholder);
			queueJob(url, imageView);
		}
	}
	
	public void setPlaceholder(Bitmap placeholder) {
		this.placeholder = placeholder;
	}
	
	private Bitmap downloadBitmap(String url) {
		Bitmap bm = null;
		try {

			Object r = mClient.call("getVideoScreenshot", url);
			// A String reply is treated as no image, and the view falls back to the placeholder.
			if (r instanceof String)
				return null;
			byte[] rosesImg = (byte[]) r;
			bm = BitmapFactory.decodeByteArray(rosesImg, 0, rosesImg.length);
			// The decoded bitmap is cached only after a byte reply is received. Replies that fail
			// leave the cache untouched, and the next request tries again.
			cache.put(url, new SoftReference<Bitmap>(bm));
			return bm;
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
		return bm;

	}
}
