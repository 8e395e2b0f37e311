/*
 * Loads photos into ImageViews with the same scheme as BitmapManager. It keeps the last Foto
 * requested per view, a soft-reference cache keyed by Foto, and a four-thread pool. A Handler
 * applies results only to views still mapped to the same Foto. Photos come from an XML-RPC
 * getPhoto call whose client address is fixed when the manager is constructed.
 */
package cz.dratemex.ihcma.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.common.Foto;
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

public class FotoManager {
	
	private Map<ImageView, Foto> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, Foto>());
	private final Map<Foto, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<Foto, SoftReference<Bitmap>>());

	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private XMLRPCClient mClient;


	private Bitmap placeholder;

	public FotoManager() {
		// The XML-RPC address is resolved once here and reused for every download this manager
		// makes.
		mClient = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
	}

	public void setPlaceholder(Bitmap photo) {
		placeholder = photo;
	}

	public Bitmap getBitmapFromCache(Foto foto) {
			// There is no URL filter here; a reclaimed bitmap, or one cached as null, returns null
			// and triggers a new download in loadBitmap.
			if (cache.containsKey(foto))
				return cache.get(foto).get();
			else
				return null;
		
	}

	public void shutDownManager() {
		pool.shutdownNow();
	}

	public void queueJob(final Foto foto, final ImageView imageView) {

		/* Create handler in UI thread. */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Foto current = imageViews.get(imageView);
				if (current != null && current.equals(foto)) {
					if (msg.obj != null) {
						imageView.setImageBitmap((Bitmap) msg.obj);
					} else {
						imageView.setImageBitmap(placeholder);
					}
				}
			}
		};

		try {
			// Rejection after shutDownManager is caught silently, and exceptions inside run stay
			// in the unused Future; both leave the placeholder showing.
			pool.submit(new Runnable() {
				@Override
				public void run() {
					final Bitmap bmp = downloadBitmap(foto);

					Message message = Message.obtain();
					message.obj = bmp;

					handler.sendMessage(message);
				}
			});
		} catch (RejectedExecutionException rejectedEx) {
		} 
	}

	
	public void loadBitmap(final Foto foto, final ImageView imageView) {
		imageViews.put(imageView, foto);
		Bitmap bmp = getBitmapFromCache(foto);

		if (bmp != null) {
			imageView.setImageBitmap(bmp);
		} else {
			imageView.setImageBitmap(placeholder);
			queueJob(foto, imageView);
		}
	}

	private Bitmap downloadBitmap(Foto foto)  {

		Bitmap bitmap = null;
	
		try {
			// Width and height are sent as decimal strings, for example 320 and 240 become "320"
			// and "240"; the reply must be a byte array, or the cast throws.
			byte[] data = (byte[]) mClient.call("getPhoto", foto.mPath, foto.mWidth + "", foto.mHeight + "");
			// If the bytes are not a decodable image, decodeByteArray returns null, and that null
			// is still cached on the next line.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			cache.put(foto, new SoftReference<Bitmap>(bitmap));

			return bitmap;
		} catch (XMLRPCException e) {
			// Only XMLRPCException is handled; the method then returns null, and the placeholder
			// stays.
			e.printStackTrace();
		}
		return null;
	}

	
}
