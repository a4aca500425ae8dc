package tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import cn.dalrinex.R;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

/**
 * Loads images by url into image views through Volley's ImageLoader, with a small memory cache.
 * init is called once by the Application. An empty or null url shows the default image.
 */
public class ImageLoaderUtil {

	/**
	 * Null until init runs. Every load before init fails.
	 */
	private static ImageLoader mImageLoader;

	public static void init(Context context) {
		// The application context keeps the request queue from holding on to an Activity.
		mImageLoader = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext()), new BitmapCache());
	}

	public static void loadImage(String url, ImageView imageView) {
		load(url, imageView, R.drawable.default_list);
	}

	/**
	 * A user's head image; the default head until it arrives.
	 */
	public static void loadImageUser(String url, ImageView imageView) {
		load(url, imageView, R.drawable.user_head);
	}

	/**
	 * A banner image of the home screen.
	 */
	public static void loadImageMainIndex(String url, ImageView imageView) {
		load(url, imageView, R.drawable.main_default);
	}

	private static void load(String url, ImageView imageView, int defaultResId) {
		// A NetworkImageView manages its own request, so it does not get a listener.
		if (imageView instanceof NetworkImageView) {
			NetworkImageView networkImageView = (NetworkImageView) imageView;
			networkImageView.setDefaultImageResId(defaultResId);
			networkImageView.setErrorImageResId(defaultResId);
			// A null url makes the view clear its request and show the default image.
			networkImageView.setImageUrl(url == null || url.length() == 0 ? null : url, mImageLoader);
		} else if (url == null || url.length() == 0) {
			// Nothing to fetch, so the default image is shown at once.
			imageView.setImageResource(defaultResId);
		} else {
			// The listener shows the default image while loading and on error.
			mImageLoader.get(url, ImageLoader.getImageListener(imageView, defaultResId, defaultResId));
		}
	}

	private static class BitmapCache implements ImageLoader.ImageCache {

		/**
		 * The limit is counted in bytes because sizeOf returns bytes. 4 MiB is 4,194,304 bytes; a
		 * 200×200 ARGB_8888 image takes 160,000, so about 26 fit.
		 */
		private LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The memory the bitmap's pixels hold, one row of bytes per pixel row.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		@Override
		public Bitmap getBitmap(String url) {
			return mCache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}
	}
}
