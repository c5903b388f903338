/*
 * Shows an ad screen. It loads a published item off the main thread, shows its image, and leaves
 * on a tap, on the close button or after a timeout. startBackgroundServices sets the layout and
 * runs a task that returns a String array: entry 0 is the image name, entry 1 the link, entry 2
 * the id, and entry 3 is parsed as an int for the image URL. If no item comes back, the screen
 * leaves at once. Every way out finishes the screen when the intent extra KY_AUTO_CLOSE is true,
 * and otherwise starts the guide activity. adId is shared so that view, tap and close events
 * report the same ad.
 */
package com.velbevik.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.Poi;
import com.velbevik.net.ImageUrls;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.loader.CustomAsyncTask;

public class GuideAdsActivity extends BaseMtripActivity implements LabelSource {

	/**
	 * Set only once an item has loaded, so a close before then reports null.
	 */
	String adId;
	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		this.setContentView(R.layout.guide_ads_activity);
		// Final so the task callbacks can use it; onPostExecute checks it for null.
		final ImageView view = (ImageView) findViewById(R.id.pictureAttractionDescription);
		new CustomAsyncTask<Void, Object, Object>(){

			@Override
			protected final Object doInBackground2() {
	            final MtripDao dao = MtripDao.getInstance(getApplicationContext());
				return GuideDataAccess.getPublishedItem(dao);
			}
			
			@Override
			protected final void onPostExecute(Object result) {
				
				// The cast expects the task to return a String array or null.
				final String[] pub = (String[]) result;
				// Skips all work if the screen is already closing, so views of a finishing
				// activity are never touched.
				if (!isFinishing() && view != null ){
					if (pub == null ){
						if (!isFinishing()){
							if (getIntent().getBooleanExtra("KY_AUTO_CLOSE", false)) {
								GuideAdsActivity.this.finish();
							}else{
								AppNavigator.startGuideActivity(GuideAdsActivity.this);
							}
						}
					}else{
						adId = pub[2];
						isValid("ads","view", adId);
						// Resets KEY_PUB_COUNT to 0 each time an ad is shown.
						prefs.setInt("KEY_PUB_COUNT", 0);
						Context appContext = getApplicationContext();

						// If entry 3 is not numeric, Integer.valueOf throws here, on the main
						// thread.
						ImageLoader.loadImageForPath(pub[0], ImageUrls.buildImageUrl(
								Integer.valueOf(pub[3]).intValue(), 
								pub[0]), 
								view, 
								StoragePaths.getInstance(appContext).getPicturesPath());
						// Ads with a blank link get no click listener and do nothing when tapped.
						if (!CommonUtils.isBlank(pub[1])){
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Internal mtrip:// links open the POI, any other link is opened as a URL
									try {
										isValid("ads", "tap", adId);
										String link = pub[1];
										if (!CommonUtils.isBlank(link)) {
											if (link.startsWith("mtrip://")) {
												String key = link.substring(12, link.length());
												int poiId = MtripDao.getInstance(getApplicationContext()).getPkByRemoteIdString(key, "zpoi");
												Poi poi = Poi.findPoi(poiId, (Database) MtripDao.getInstance(getApplicationContext()));
												// Passes -1 as the subject when no POI matches the
												// key.
												PoiDialogFragment.showPoiWithPager(getSupportFragmentManager(), 61000, poiId,
														poi != null ? poi.subjectId : -1, false, 0);
												return;
											}
											AppNavigator.openInternalWebView(GuideAdsActivity.this, true, "", link);
										}
									} catch (Exception e) {
										AppUtils.logException(e, false);
									}
								}
							});
						}
						
						final GuideAdsActivity activity = GuideAdsActivity.this;
						// Created on the main thread in onPostExecute, so the delayed runnable
						// also runs there.
						Handler handler = new Handler();
						// Leave the ad screen automatically after 10 seconds
				        handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Guards against a user who has already left by tap or close.
								if (!isFinishing()){
									if (getIntent().getBooleanExtra("KY_AUTO_CLOSE", false)) {
										activity.finish();
									}else{
										AppNavigator.startGuideActivity(activity);
									}
								}
							}
						}, 10000);

					}
				}
			}

			
		}.execute2();

		// Wired outside the task, so closing works before the ad has loaded.
		final TextView closeView = (TextView) findViewById(R.id.closePub);

		Typeface mTypeface = FontProvider.getMtripFont(getApplicationContext());
		closeView.setTypeface(mTypeface);

		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isValid("ads", "close", adId);
				if (getIntent().getBooleanExtra("KY_AUTO_CLOSE", false)) {
					finish();
				} else {
					AppNavigator.startGuideActivity(GuideAdsActivity.this);
				}
			}
		});
	}

	// leaves the ad screen, as its close button does
	final void closeAd() {
		isValid("ads", "close", adId);
		if (getIntent().getBooleanExtra("KY_AUTO_CLOSE", false)) {
			finish();
		} else {
			AppNavigator.startGuideActivity(GuideAdsActivity.this);
		}
	}

	@Override
	public final String subtitle() {
		// Builds, for example, "KY_CURRENT_SUBJECT_com.velbevik.view.GuideAdsActivity_" followed
		// by the app name.
		String name = this.getClass().getName();
		AppSession.getInstance(getApplicationContext());
		return "KY_CURRENT_SUBJECT_" + name + "_" + AppSession.getAppName();
	}

	@Override
	public final String description() {
		String name = this.getClass().getName();
		AppSession.getInstance(getApplicationContext());
		return "CURRENT_POSITION_POI_" + name + "_" + AppSession.getAppName();
	}

	@Override
	public final void handleBackButton() {
	}

	@Override
	public final String title() {
		// This screen supplies no title.
		return null;
	}

	@Override
	public final String shortTitle() {
		return null;
	}

    
}
