/*
 * Loads a named image file into an ImageView through Glide, always requesting the local copy under
 * a cache directory as the main image. When a remote path is given and the device is online, a
 * remote image becomes the thumbnail and is written back to the cache. When it is not, a temp file
 * can be shown blurred as the thumbnail instead. The public entry points differ only in how they
 * pick the cache directory, remote path, temp file and priority, and every loading one ends in
 * loadImageInternal. Views that are ImageViewWithCallBack have their ImageCallback told of success
 * or failure through the listeners, and clearImage tells them of clearing.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.util.Util;
import com.velbevik.GlideRequestBuilder;
import com.velbevik.GlideRequestManager;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.cursors.ActivityActions;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.net.ImageUrls;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.UiHelper;

import java.io.File;
import java.security.MessageDigest;

public class ImageLoader {

	/**
	 * Picks the source in this order: a non-blank cachepath wins, then a positive bpath, and
	 * otherwise only the local pictures directory is read. For example, cachepath null and bpath 7
	 * builds the url from 7 and filename, while bpath 0 loads just picturesPath/filename with no
	 * remote thumbnail.
	 */
	public static void loadImageWithCache(
			final ImageView imageView,
			final String filename,
	        final int bpath,
			final String cachepath) {
		// A null view returns before clearImage, which passes the view straight to Glide.with.
		if(imageView == null) {
			return;
		}

		// Cancels the Glide request the view still holds and lets an ImageViewWithCallBack react
		// through onImageCleared before the new load starts.
		clearImage(imageView);

		final Context appContext = imageView.getContext();
		if(!CommonUtils.isBlank(cachepath)) {
			// Here cachepath is handed over as the remote path, so it becomes the thumbnail
			// source, while the pictures directory is where the file is read and saved.
			loadImageForPath(filename, cachepath, imageView, StoragePaths.getInstance(appContext).getPicturesPath());

		}else if(bpath > 0) {
		    String imgUrl = ImageUrls.buildImageUrl(bpath, filename);
		    loadImageForPath(filename, imgUrl, imageView, StoragePaths.getInstance(appContext).getPicturesPath());

		}else {
		    loadImageByMode(filename, imageView, false);
		}
	}

	/**
	 * Loads the image, building its url from bpath when bpath is positive.
	 */
	public static void loadImage(ImageView imageView, String filename, int bpath){
		loadImageWithCache(imageView, filename, bpath, null);
	}

	/** Same as loadImage(ImageView, String, int). */
	public static void load(ImageView imageView, String filename, int bpath){
		loadImage(imageView, filename, bpath);
	}

	/** Same as loadImage(ImageView, String, int). */
	public static void loadImageForPath(ImageView imageView, String filename, int bpath){
		loadImage(imageView, filename, bpath);
	}

	/** Same as loadImageForPath(String, String, ImageView, String). */
	public static void loadImage(String filename, String path, ImageView imageView, String cachePath) {
		loadImageForPath(filename, path, imageView, cachePath);
	}

	public static void loadImageForPath(String filename, String path, ImageView imageView, String cachePath)
	{
		ImageLoader.loadImageInternal(filename, path, imageView, cachePath, null, Priority.NORMAL);
	}

	/**
	 * isJournal selects the journal picture directory instead of the pictures directory; no remote
	 * path or temp file is passed, so only the local file is requested.
	 */
	public static void loadImageByMode(String filename, ImageView imageView, boolean isJournal) {
		if(imageView == null) {
			return;
		}
		Context appContext = imageView.getContext();
		loadImageInternal(filename, null, imageView,
				isJournal ? StoragePaths.getInstance(appContext).getJournalPicDir() : StoragePaths.getInstance(appContext).getPicturesPath(),
						null, Priority.NORMAL);
	}

	/**
	 * Only a graphicsPath equal to "graphics", ignoring case, reads from the graphics directory;
	 * any other value, null included, reads from the pictures directory.
	 */
	public static void loadGraphicImage(String filename, String graphicsPath, ImageView imageView) {
		if(imageView == null) {
			return;
		}

		Context appContext = imageView.getContext();
		loadImageInternal(filename, null, imageView,
				"graphics".equalsIgnoreCase(graphicsPath) ? StoragePaths.getInstance(appContext).getGraphicsPath() : StoragePaths.getInstance(appContext).getPicturesPath(),
						null, Priority.NORMAL);
	}

	/**
	 * tempFile names a file in the pictures directory that is shown blurred as the thumbnail
	 * whenever path is blank or the device is offline.
	 */
	public static void loadImageWithFallback(String filename, String path, ImageView imageView, String tempFile) {
		if(imageView == null) {
			return;
		}

		ImageLoader.loadImageInternal(filename, path, imageView, StoragePaths.getInstance(imageView.getContext()).getPicturesPath(),
				tempFile, Priority.NORMAL);
	}

	/**
	 * blurredFilePath serves as the cache directory: the image is read from it and, after a remote
	 * load, saved into it.
	 */
	public static void loadBlurredImage(String filename, String path, ImageView imageView, String blurredFilePath) {
		loadImageInternal(filename, path, imageView, blurredFilePath, null, Priority.NORMAL);
	}

	public static void loadImageDefault(String filename, String path, ImageView imageView, String cachePath) {
		loadImageInternal(filename, path, imageView, cachePath, null, Priority.NORMAL);
	}

	public static void loadImageWithPriority(String filename, String path, ImageView imageView, String cachePath, Priority priority) {
		loadImageInternal(filename, path, imageView, cachePath, null, priority);
	}

	/**
	 * @param path remote source of a thumbnail, used when online; "graphics" and "pictures" are resolved to a store url
	 * @param tempFile file under cachePath shown blurred as thumbnail when path is not used
	 */
	private static void loadImageInternal(
			final String filename,
			final String path,
			final ImageView imageView,
			final String cachePath,
			final String tempFile,
			final Priority priority) {

		// Any exception while building the request is caught below and only logged, so no callback
		// fires for it.
		try {

			new EmptyHolder();
			StringBuilder msg = new StringBuilder();
			msg.append("Looking for ");
			msg.append(filename);
			AppUtils.logDebug();

			if(imageView == null) {
				return;
			}

			Context appContext = imageView.getContext();
			// A blank filename fails at once: the callback, if any, gets onImageFailed, no request
			// is made and the view keeps its current state.
			if(CommonUtils.isBlank(filename)) {
				if (imageView instanceof ImageViewWithCallBack) {
					ImageCallback callBack = ((ImageViewWithCallBack) imageView).getImageCallBack();
					if (callBack != null) {
						callBack.onImageFailed();
					}
				}
				return;
			}

			String imgPath = cachePath + "/"+filename;
			File ff = new File(imgPath);

			// Ties cached results to the file's modification time. For cachePath /pics and
			// filename a.jpg, a missing file gives key /pics/a.jpg/0, because File.lastModified
			// returns 0 when absent. After a save, the new timestamp gives a fresh key, so Glide
			// does not serve the old entry.
			ObjectKey signature = new ObjectKey(cachePath + "/" + filename + "/" + ff.lastModified());

			Uri uri = Uri.fromFile(ff);
			GlideRequestManager glideRequestManager = (GlideRequestManager) Glide.with(imageView);
			GlideRequestBuilder<Bitmap> builder = glideRequestManager.asBitmap()
					.setPriority(priority).loadUri(uri).setSignature(signature);

			//With a remote path and a connection, the remote image is the thumbnail and gets saved to the cache
			if(!CommonUtils.isBlank(path) && AppUtils.isOnline(appContext)) {

				// Listener for the remote thumbnail. It finds the view through the ViewTarget,
				// reports the result, and on success writes the bitmap to cachePath/filename, the
				// same path as imgPath, so the next load finds it locally.
				final RequestListener<Bitmap> loadBitmapListener = new RequestListener<Bitmap>() {
					@Override
					public boolean onResourceReady(Bitmap resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
						if (target instanceof ViewTarget) {
							ImageView view = (ImageView)((ViewTarget)target).getView();
							if (view instanceof ImageViewWithCallBack) {
								ImageCallback callBack = ((ImageViewWithCallBack) view).getImageCallBack();
								if (callBack != null) {
									callBack.onImageLoaded();
								}
							}
							UiHelper.saveBitmap(resource,cachePath + "/" + filename);
						}
						// Returning false leaves Glide to deliver the bitmap to the target as
						// usual.
						return false;
					}

					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {

						AppUtils.logException(e, false);
						if (target instanceof ViewTarget) {
							ImageView view = (ImageView)((ViewTarget)target).getView();
							if (view instanceof ImageViewWithCallBack) {
								ImageCallback callBack = ((ImageViewWithCallBack) view).getImageCallBack();
								if (callBack != null) {
									callBack.onImageFailed();
								}
							}
						}

						return false;
					}
				};

				//first check has graphic part
				if ("graphics".equalsIgnoreCase(path)
						|| "pictures".equalsIgnoreCase(path)) {
					// "graphics" and "pictures" are not urls; buildStoreUrl combines them with the
					// filename into the remote address.
					String loadFile = InAppConfigLoader.buildStoreUrl(filename, path, appContext);

					// In this branch the main request has no listener, so only the thumbnail's
					// outcome reaches the callback.
					builder.thumbnail(
							((GlideRequestManager) Glide.with(appContext)).asBitmap()
							.overrideOriginalSize()
							.skipMemoryCache()
							.setListener(loadBitmapListener).loadString(loadFile));
				} else {
					// Any other path is loaded as a url. The main request also carries
					// callbackListener, so the callback can hear from both requests, for instance
					// a failure of a missing local file after a loaded thumbnail.
					builder
					.setListener(callbackListener)
					.thumbnail(
							((GlideRequestManager) Glide.with(appContext)).asBitmap().overrideOriginalSize()
							.skipMemoryCache()
							.loadString(path)
							.setListener(loadBitmapListener));
				}
			} else {
				//offline or no remote path: show the temp file blurred as thumbnail, if there is one

				if(!CommonUtils.isBlank(tempFile)) {
					String fullImgPath = cachePath + "/" + tempFile;
					File fullImgFile = new File(fullImgPath);

					// Blurs the temp file's bitmap. hashCode, updateDiskCacheKey and toString all
					// derive from tempFile, so Glide keys the blurred result by the temp file's
					// name.
					Transformation<Bitmap> blurTransformation = new Transformation<Bitmap>(){
						@Override
						public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
							// Unknown target sizes skip the blur and pass the bitmap through.
							if (!Util.isValidDimensions(outWidth, outHeight)) {
								return resource;
							}
							BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
							Bitmap originBitmap = resource.get();
							Bitmap newBitmap = ActivityActions.blurBitmap(originBitmap, context);
							// Only a bitmap different from the input is wrapped, with the pool for
							// recycling; when blurBitmap returns the same object, the original
							// resource is kept.
							if (!originBitmap.equals(newBitmap)) {
								return BitmapResource.obtain(newBitmap, bitmapPool);
							}
							return resource;
						}

						@Override
						public int hashCode() {
							return tempFile.hashCode() + 10000;
						}

						@Override
						public void updateDiskCacheKey(MessageDigest messageDigest) {
							messageDigest.update(tempFile.getBytes(Key.CHARSET));
						}

						@Override
						public String toString() {
							return "BlurTransformation( "+ tempFile +" )";
						}
					};

					builder
					.thumbnail(
							((GlideRequestManager) Glide.with(appContext)).asBitmap()
							.overrideOriginalSize()
							.skipMemoryCache()
							.setTransformation(blurTransformation)
							.loadUri(Uri.fromFile(fullImgFile)).setListener(callbackListener));
				} else {//just try to load to imageview anyway
					// With neither a remote nor a temp source, only the local file is tried, and
					// its result still reaches the callback.
					builder.setListener(callbackListener);
				}
			}

			// The view is shown before the request starts, so it stays visible while the load is
			// pending or after it fails.
			imageView.setVisibility(View.VISIBLE);
			builder.into(imageView);
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

	/**
	 * Stops the view's Glide request and frees what it holds, then notifies an
	 * ImageViewWithCallBack through onImageCleared; the view is passed to Glide without a null
	 * check.
	 */
	public static void clearImage(ImageView imageView) {
		Glide.with(imageView).clear(imageView);

		if (imageView instanceof ImageViewWithCallBack) {
			((ImageViewWithCallBack) imageView).onImageCleared();
		}
	}

	/**
	 * One listener shared by all views: it reaches the view through the ViewTarget, reports
	 * onImageLoaded or onImageFailed to an ImageViewWithCallBack's callback, and returns false so
	 * Glide still handles the result.
	 */
	private static final RequestListener<Bitmap> callbackListener = new RequestListener<Bitmap>() {
		@Override
		public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
			AppUtils.logException(e, false);
			if (target instanceof ViewTarget) {
				ImageView view = (ImageView)((ViewTarget)target).getView();
				if (view instanceof ImageViewWithCallBack) {
					ImageCallback callBack = ((ImageViewWithCallBack) view).getImageCallBack();
					if (callBack != null) {
						callBack.onImageFailed();
					}
				}
			}

			return false;
		}

		@Override
		public boolean onResourceReady(Bitmap resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
			if (target instanceof ViewTarget) {
				ImageView view = (ImageView)((ViewTarget)target).getView();
				if (view instanceof ImageViewWithCallBack) {
					ImageCallback callBack = ((ImageViewWithCallBack) view).getImageCallBack();
					if (callBack != null) {
						callBack.onImageLoaded();
					}
				}
			}

			return false;
		}
	};
}
