package com.teldafen.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.teldafen.TKApp;
import com.teldafen.models.SettingsUtils;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers: scaling, thumbnails, rotation, cropping, rounding and JPEG encoding.
 */
public class ImageHelper {

	private static final int THUMBNAIL_MAX_SIZE = 240;

	/**
	 * Indexed by SettingsUtils.getPictureQuality(), from lowest (0) to highest (4). A max
	 * dimension of 0 keeps the picture at its full size.
	 */
	private static final int[] MAX_DIMENSIONS = {640, 1024, 1600, 2048, 0};
	private static final double[] JPEG_COMPRESSIONS = {0.5, 0.6, 0.7, 0.8, 0.9};

	public static int getThumbnailMaxSize() {
		return THUMBNAIL_MAX_SIZE;
	}

	public static float dpToPx(float dp) {
		return dp * TKApp.getCtx().getResources().getDisplayMetrics().density;
	}

	/**
	 * Longest side for a new blog picture, from the picture quality setting. 0 means no resize.
	 */
	public static int getMaxDimension() {
		return MAX_DIMENSIONS[qualityIndex()];
	}

	/**
	 * JPEG quality from 0 to 1 (1 is best), from the picture quality setting.
	 */
	public static double getJPEGCompression() {
		return JPEG_COMPRESSIONS[qualityIndex()];
	}

	private static int qualityIndex() {
		return Math.max(0, Math.min(MAX_DIMENSIONS.length - 1, SettingsUtils.getPictureQuality()));
	}

	public static byte[] imageToJPEG(Bitmap image, double compression) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, (int) Math.round(compression * 100), bos);
		return bos.toByteArray();
	}

	/**
	 * Scales up or down, keeping the ratio, so the picture fills the w x h box along its tighter
	 * side. Always returns a new bitmap, so the caller may recycle the source.
	 */
	public static Bitmap scalePictureToFill(Bitmap src, int w, int h) {
		double scale = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
		return distinct(scale(src, scale), src);
	}

	/**
	 * Fits the longest side into maxSize, keeping the ratio. Returns src itself when it already
	 * fits.
	 */
	public static Bitmap scalePictureWithRatio(Bitmap src, int maxSize) {
		int longest = Math.max(src.getWidth(), src.getHeight());
		if (longest <= maxSize) {
			return src;
		}
		return scale(src, (double) maxSize / longest);
	}

	public static Bitmap loadAndScalePictureToFill(int resId, int w, int h) {
		Bitmap bmp = BitmapLoader.loadBitmap(resId, w, h);
		Bitmap res = scalePictureToFill(bmp, w, h);
		bmp.recycle();
		return res;
	}

	/**
	 * A new bitmap whose longest side is at most maxSize. Smaller pictures are copied unscaled.
	 */
	public static Bitmap thumbnailFromImage(Bitmap src, int maxSize) {
		return distinct(scalePictureWithRatio(src, maxSize), src);
	}

	public static Bitmap rotate(Bitmap src, int degrees) {
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return distinct(Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true), src);
	}

	/**
	 * The crop rectangle is clipped to the picture bounds.
	 */
	public static Bitmap cropImage(Bitmap src, Rect crop) {
		Rect r = new Rect(crop);
		if (!r.intersect(0, 0, src.getWidth(), src.getHeight())) {
			r.set(0, 0, src.getWidth(), src.getHeight());
		}
		return distinct(Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height()), src);
	}

	/**
	 * Centre square of the picture, with the shorter side as its size.
	 */
	public static Bitmap getSquareBitmap(Bitmap src) {
		int size = Math.min(src.getWidth(), src.getHeight());
		return cropImage(src, new Rect((src.getWidth() - size) / 2, (src.getHeight() - size) / 2,
				(src.getWidth() + size) / 2, (src.getHeight() + size) / 2));
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap src, int radiusPx) {
		return mask(src, radiusPx);
	}

	/**
	 * The picture inside the largest circle or ellipse that fits it.
	 */
	public static Bitmap getRoundBitmap(Bitmap src) {
		return mask(src, -1);
	}

	/**
	 * Draws src through a rounded rectangle of the given corner radius; a negative radius gives
	 * an oval.
	 */
	private static Bitmap mask(Bitmap src, float radius) {
		Bitmap res = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(res);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, src.getWidth(), src.getHeight());
		if (radius < 0) {
			canvas.drawOval(rect, paint);
		} else {
			canvas.drawRoundRect(rect, radius, radius, paint);
		}
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return res;
	}

	private static Bitmap scale(Bitmap src, double scale) {
		int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/**
	 * res, or a copy of it when the framework handed back src itself.
	 */
	private static Bitmap distinct(Bitmap res, Bitmap src) {
		if (res != src) {
			return res;
		}
		return src.copy(src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888, true);
	}
}
