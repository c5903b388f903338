/*
 * Reads, writes, checks and deletes image files in the app's pictures directory, each addressed by
 * a bare file name that resolvePath joins to that directory. The sized loaders first decode only
 * the bounds, choose a power-of-two sample size, then decode again at reduced size. saveFromUri
 * decodes a content URI and passes the bitmap to saveBitmap, which writes a JPEG and can also
 * record the Picture through the dao. Most methods log failures and return null or false instead
 * of throwing.
 */
package com.velbevik.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velbevik.cursors.StoragePaths;
import com.velbevik.model.Picture;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class ImageFileCache implements BaseDao {
	private final int quality = 80; 

	/**
	 * Returns null on any failure, including a missing file.
	 */
	public static Bitmap loadSized(String fileName, int w, int h, Context c) {
		try {
			String f = resolvePath(fileName, c);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f, o);
			int s = 1;
			while (w > 0 && h > 0 && o.outWidth / (s * 2) >= w && o.outHeight / (s * 2) >= h) s *= 2;
			o.inSampleSize = s;
			o.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(f, o);
		}
		catch (Throwable t) {
			AppUtils.logError(t, false);
			return null;
		}
	}

	public static String resolvePath(String fileName, Context c) {
		return StoragePaths.getInstance(c).getPicturesPath() + "/" + fileName;
	}

	public static Bitmap loadThumbnail(String fileName, Context c) {
		return decodeThumbnail(fileName, c);
	}

	private static Bitmap decodeThumbnail(String fileName, Context c) {
		try {
			String curPath = resolvePath(fileName, c);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			int scale = 1;
			final int IMAGE_MAX_SIZE = 70;
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(curPath, opts);
			if (opts.outHeight > IMAGE_MAX_SIZE || opts.outWidth > IMAGE_MAX_SIZE) {
				// power-of-two sample size that brings the larger side down to IMAGE_MAX_SIZE
				scale = (int) Math.pow(2, Math.ceil(

						Math.log(IMAGE_MAX_SIZE /

								(double) Math.max(opts.outHeight, opts.outWidth)) /

						Math.log(0.5)));
			}
			// Fresh options clear inJustDecodeBounds; e.g. a larger side of 1000 gives
			// log2(1000/70)≈3.84, rounded up to 4, so scale 16 and about 62 px.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			return BitmapFactory.decodeFile(curPath, opts);
		}
		catch (Throwable t) {
			AppUtils.logError(t, false);
			return null;
		}
	}

	public static boolean saveFromUri(Uri myURI, Picture pict, Context context, boolean recycle, MtripDao d, boolean localDb) {
		try {
			InputStream myInputStream = context.getContentResolver().openInputStream(myURI);
			// The resolver can return null for an unreadable URI, which counts as a failed save.
			if (myInputStream == null) return false;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(myInputStream, null, options);
			options.inTempStorage = new byte[16 * 1024];
			// The sample size is fixed at 2 whatever bounds the first pass found.
			options.inSampleSize = 2;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			options.inDither = true;
			// The bounds pass consumed the stream, so it is closed and the URI reopened for the
			// real decode.
			if (myInputStream != null) myInputStream.close();
			InputStream is = context.getContentResolver().openInputStream(myURI);
			Bitmap bm = BitmapFactory.decodeStream(is, null, options);
			GuideUtils.runGarbageCollection();
			if (is != null) is.close();
			GuideUtils.runGarbageCollection();
			return saveBitmap(pict, bm, recycle, d, localDb, context);
		}
		catch (Exception ex) {
			AppUtils.logError(ex, false);
		}
		return false;
	}

	public static boolean saveBitmap(Picture pict, Bitmap bm, boolean recycle, MtripDao d, boolean localDb, Context c) {
		// A null picture or an empty file name fails before any file is touched.
		if (pict == null || pict.imageFileName == null || pict.imageFileName.length() <= 0) return false;
		try {
			FileOutputStream fos = new FileOutputStream(new File(resolvePath(pict.imageFileName, c)));
			bm.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			fos.close();
			GuideUtils.runGarbageCollection();
			// Recycling waits until compress has finished with the pixels.
			if (recycle && bm != null) {
				bm.recycle();
			}
			// The Picture is stored only when a dao is given, and only after its file was written.
			if (d != null) {
				Picture.savePicture(pict, localDb, d);
			}
			fos.close();
			return true;
		}
		catch (Exception ex) {
			AppUtils.logError(ex, false);
			return false;
		}
		finally {
			GuideUtils.runGarbageCollection();
		}
	}

	public static boolean fileExists(String imageFileName, Context c) {
		try {
			if (CommonUtils.isBlank(imageFileName)) return false;
			File f = new File(resolvePath(imageFileName, c));
			return f.exists();
		}
		catch (Throwable t) {
			AppUtils.logError(t, false);
			return false;
		}
	}

	public static boolean deleteBothVariants(String imageFileName, Context c) {
		boolean result = false;
		if (imageFileName == null || imageFileName.trim().isEmpty()) return result;
		try {
			result = deleteFile(imageFileName, c);
			// also remove the matching thumbnail or local variant
			if (imageFileName.startsWith("thb_")) {
				result &= deleteFile(imageFileName.replace("thb_", "local_"), c);
			}
			else {
				result &= deleteFile(imageFileName.replace("local_", "thb_"), c);
			}
		}
		catch (Throwable t) {
			AppUtils.logError(t, false);
		}
		return result;
	}

	private static boolean deleteFile(String imageFileName, Context c) {
		try {
			File f = new File(resolvePath(imageFileName, c));
			// A file that is already missing counts as deleted.
			return f.exists() ? f.delete() : true;
		}
		catch (Throwable t) {
			AppUtils.logError(t, false);
			return false;
		}
	}

	@Override
	public final Bitmap loadBitmap(String fileName, Context c) {
		return decodeFile(fileName, c);
	}

	private static Bitmap decodeFile(String curPath, Context c) {
		try {
			return BitmapFactory.decodeFile(resolvePath(curPath, c));
		}
		catch (Throwable t) {
			AppUtils.logError(t, false);
			return null;
		}
	}
}
