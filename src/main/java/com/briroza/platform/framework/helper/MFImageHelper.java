/*
 * Thin wrappers over the Universal Image Loader singleton that display or load images with memory
 * and disk caching and EXIF handling. initialize must run before any overload that uses
 * defaultOptions, because that field stays null until then. The overloads taking a resource ID
 * build their own options, with that image shown when loading fails.
 */
package com.briroza.platform.framework.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class MFImageHelper {
	private static final int defaultTargetWidth = 128;
	private static DisplayImageOptions defaultOptions;

	public static void initialize(Context context) {
		defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();
	}

	public static void setImageView(String url, ImageView vid,
			SimpleImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(url, vid, defaultOptions,
				listener);
	}

	/**
	 * The options are rebuilt on every call, so each caller's failure image applies only to its
	 * own request.
	 */
	public static void setImageView(String url, ImageView vid, int resId) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(resId).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();
		ImageLoader.getInstance().displayImage(url, vid, options);
	}

	public static void setImageView(String url, ImageView vid) {
		ImageLoader.getInstance().displayImage(url, vid, defaultOptions);
	}

	public static void loadImage(String url, ImageSize targetSize,
			SimpleImageLoadingListener listener) {
		ImageLoader.getInstance().loadImage(url, targetSize, defaultOptions,
				listener);
	}

	public static Bitmap loadImageSync(String url, ImageSize targetSize,
			int resId) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(resId).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();
		// Without a target size, the loader's synchronous call that takes no size argument is
		// used.
		if (targetSize != null) {
			return ImageLoader.getInstance().loadImageSync(url, targetSize,
					options);
		}
		return ImageLoader.getInstance().loadImageSync(url, options);
	}
}
