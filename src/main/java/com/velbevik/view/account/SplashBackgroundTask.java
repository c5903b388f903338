/*
 * Builds the blurred login background off the main thread. doInBackground decodes the splash
 * drawable and blurs it with ActivityActions.blurBitmap. onPostExecute then runs on the UI thread
 * and sets the bitmap as the background of the login image view. When no splash animation plays,
 * it also reveals the main layout; otherwise ActivityStartRunnable does that once the animation
 * ends.
 */
package com.velbevik.view.account;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.ActivityActions;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;

final class SplashBackgroundTask extends AsyncTask
{
    final TravelLoginActivity activity;
    final boolean splashEnabled;

    SplashBackgroundTask( TravelLoginActivity activity, boolean splashEnabled )
    {
        this.activity = activity;
        this.splashEnabled = splashEnabled;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        
        Bitmap bkgBitmap = (Bitmap) result;
        super.onPostExecute(bkgBitmap);
        UiHelper.setViewBackground(activity.findViewById(R.id.bkgLoginIV), new BitmapDrawable(activity.getResources(), bkgBitmap));
        if (!splashEnabled)
            activity.mainLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        Bitmap bkgBitmap;
        bkgBitmap = ActivityActions.blurBitmap(AppUtils.decodeResource(activity.getResources(), R.drawable.mtrip_splash_screen), activity.getApplicationContext());
        return bkgBitmap;
    }
}
