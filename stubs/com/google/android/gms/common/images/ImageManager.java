package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

/**
 * Stand-in for the games services' image loader (a game's server, not rebuilt). It reads the
 * image at a content URI through the content resolver and tells the listener on the main thread,
 * with no drawable when the image cannot be read or decoded.
 */
public class ImageManager {

	public interface OnImageLoadedListener {
		public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context mContext;

	private ImageManager(Context context) {
		mContext = context;
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context);
	}

	public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
		Bitmap bitmap = null;
		try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			// no image
		}
		final Drawable drawable = bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onImageLoaded(uri, drawable, true);
			}
		});
	}
}
