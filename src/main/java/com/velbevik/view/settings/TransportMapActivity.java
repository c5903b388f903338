/*
 * Displays a pinch-zoomable transport map image whose file name comes from the intent extra
 * "file_name_key" in the graphics directory. The image is first measured, then decoded downsampled
 * into RGB_565 to limit memory. The title depends on the app name. A missing file or an
 * OutOfMemoryError closes the activity, and back simply finishes it.
 */
package com.velbevik.view.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

public class TransportMapActivity extends BaseMtripActivity {
    private ImageViewTouch mapImage;
    private final int mapSize = 80;

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.guide_more_subway_activity);

        Analytics.logActivityView("Subway map");

        trackScreenView("Others/Map", true, false);

        TextView titleView = (TextView) findViewById(R.id.titleDescription);
        // An app_name equal, ignoring case, to the literal here gets the bus-map title; every
        // other name gets the metro-map title.
        if (getString(R.string.app_name).equalsIgnoreCase("Trondheim")) {
            titleView.setText(R.string.Bus_Map);
        } else {
            titleView.setText(R.string.Metro_Map);
        }
        try {
            Context appContext = getApplicationContext();
            String fileName = getIntent().getStringExtra("file_name_key");
            String imagePath = StoragePaths.getInstance(appContext).getGraphicsPath() + "/" + fileName;
            File f = new File(imagePath);

            // Nothing to show, so the activity closes rather than displaying an empty viewer.
            if (!f.exists()) {
                finish();
                return;
            }

            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixel memory.
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, boundsOptions);
            // The target side is half the screen width but never below 240, e.g. a 1080-pixel-wide
            // screen gives 540.
            int maxSide = Math.max(240, AppSettings.getInstance(appContext).screenWidth / 2);

            // Example: a 2000×1500 image with maxSide 540 gives log(540/2000)/log(0.5) ≈ 1.89,
            // ceil 2, so sampleSize is 4 and the bitmap decodes to about 500×375.
            int sampleSize;
            if (boundsOptions.outHeight <= maxSide && boundsOptions.outWidth <= maxSide) {
                sampleSize = 1;
            } else {
                // Smallest power of two that brings the larger side down to maxSide
                sampleSize = (int) Math.pow(2, Math.ceil(Math.log((double) maxSide / Math.max(boundsOptions.outHeight, boundsOptions.outWidth)) / Math.log(0.5)));
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                // On API 19 the downsampling factor is capped at 2, so the decoded image may stay
                // larger than maxSide.
                sampleSize = Math.min(sampleSize, 2);
            }
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inTempStorage = new byte[16 * 1024];
            decodeOptions.inPurgeable = true;
            decodeOptions.inInputShareable = true;
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inDither = true;
            // RGB_565 uses two bytes per pixel instead of four, halving memory at the cost of
            // alpha.
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, decodeOptions);

            // A failed decode returns quietly and leaves the viewer empty while the activity stays
            // open.
            if (bitmap == null) return;

            mapImage = ((ImageViewTouch) findViewById(com.facebook.login.R.id.image));
            // FIT_TO_SCREEN scales the whole map into the view initially; zooming is left to the
            // view.
            mapImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            mapImage.setImageBitmap(bitmap);
        } catch (OutOfMemoryError e) {
            // Running out of memory during decode closes the screen instead of crashing the app.
            finish();
            return;
        }

    }

    @Override
    public final void handleBackButton() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the view reference so the activity no longer holds the view after destruction.
        this.mapImage = null;

    }
}
