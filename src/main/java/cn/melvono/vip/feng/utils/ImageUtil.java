/*
 * Opens a named asset, decodes it with the given options, and can wrap the result as a drawable.
 * stateDrawable combines two drawables into a pressed/normal selector.
 */
package cn.melvono.vip.feng.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the wall's images from the app's assets.
 */
public class ImageUtil {
	private static ImageUtil instance = null;

	public static synchronized ImageUtil getInstance() {
		if (instance == null) {
			instance = new ImageUtil();
		}
		return instance;
	}

	/**
	 * Returns null when the image cannot be read.
	 */
	public Bitmap getBitmap(Context context, String name, BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = context.getAssets().open(name);
			// decodeStream also returns null when the bytes are not an image, so callers get null
			// both for a missing asset and for a bad one.
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			LogUtil.e("ImageUtil", e);
			return null;
		} finally {
			// A failed close is ignored; the bitmap has already been decoded by then.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public Drawable getDrawable(Context context, String name, BitmapFactory.Options options) {
		Bitmap bitmap = getBitmap(context, name, options);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * pressed shows while the view is pressed, normal otherwise.
	 */
	public Drawable stateDrawable(Drawable pressed, Drawable normal) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		// The empty state set matches every state, and the first matching entry wins. It must
		// therefore be added after the pressed entry, or the pressed drawable would never show.
		drawable.addState(new int[0], normal);
		return drawable;
	}
}
