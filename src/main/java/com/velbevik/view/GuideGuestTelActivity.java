/*
 * Shows web content in a dedicated layout. On close, it deletes the local HTML file named in the
 * launching intent when the intent's load flag is set, and then finishes.
 */
package com.velbevik.view;

import android.content.Intent;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.web.BaseWebViewActivity;

import java.io.File;

public class GuideGuestTelActivity extends BaseWebViewActivity {
    @Override
    protected final int getLayoutResId() {
        return R.layout.web_view_gest_tel_activity;
    }

    @Override
    protected final void closeAndCleanup() {
        Intent intent = getIntent();
        if (intent != null) {
            String pathHtml = intent.getStringExtra("url_web_view_key");
            // The file is deleted only when the flag is true, so a URL that is not a local file is
            // left alone.
            if (intent.getBooleanExtra("is_load_web_view_key", false)) {
                new File(pathHtml).delete();
            }
        }
        finish();
    }
}
