package com.lanrodor.dealpad.library.lazyimagelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.lanrodor.dealpad.library.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads deal images off the UI thread, through a memory cache and a file cache in the app's cache
 * folder. Large images are decoded as they are, thumbnails at a reduced size.
 */
public class ImageLoader {
	private static final int THUMBNAIL_SIZE = 128;

	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// the address each view wants now, so a late download never lands in a recycled row
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final File cacheDir;
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
	}

	public void DisplayImage(final String url, final ImageView imageView, final boolean large) {
		imageViews.put(imageView, "" + url);
		Bitmap bitmap = memoryCache.get(large + url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.image_placeholder);
		if (url == null || url.length() == 0) {
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = getBitmap(url, large);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (loaded != null && url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	/**
	 * Returns the image from the caches or the network, or null when it can't be had.
	 */
	public Bitmap getBitmap(String url, boolean large) {
		if (url == null || url.length() == 0) {
			return null;
		}
		Bitmap bitmap = memoryCache.get(large + url);
		if (bitmap != null) {
			return bitmap;
		}
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		// each download writes a file of its own, moved into the cache file's place only when complete
		File part = new File(cacheDir, file.getName() + "-" + Thread.currentThread().getId());
		try {
			if (!file.exists()) {
				cacheDir.mkdirs(); // made on first download, and again if the system emptied the cache
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(10000);
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				part.renameTo(file);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (!large) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), options);
				int scale = 1;
				while (options.outWidth / (scale * 2) >= THUMBNAIL_SIZE && options.outHeight / (scale * 2) >= THUMBNAIL_SIZE) {
					scale *= 2;
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = scale;
			}
			bitmap = BitmapFactory.decodeFile(file.getPath(), options);
			if (bitmap == null) {
				file.delete();
			} else {
				memoryCache.put(large + url, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			Log.d("ImageLoader", "Could not load " + url + ": " + e);
			file.delete();
			part.delete();
			return null;
		}
	}

	/**
	 * Size of the cached image files in megabytes.
	 */
	public double getCacheSize() {
		long bytes = 0;
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				bytes += f.length();
			}
		}
		return Math.round(bytes / 1048.576) / 1000.0;
	}

	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
