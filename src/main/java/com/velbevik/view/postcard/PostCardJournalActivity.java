/*
 * Sets up the postcard screen in startBackgroundServices. It logs the view, makes sure the picture
 * named by file_name_key is in the pictures folder, and then sets the layout.
 */
package com.velbevik.view.postcard;

import android.os.Bundle;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;

/**
 * Postcard made from a journal picture (AppNavigator.openPostCardJournal: ID_POI_KEY, MODE_KEY,
 * file_name_key). The same PostCardFragment as PostCardActivity composes and shares it; back
 * returns to the album that opened it.
 */
public class PostCardJournalActivity extends BaseMtripActivity {

    @Override
    public final void handleBackButton() {
        // Back only finishes, with no result set.
        finish();
    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        Analytics.logActivityView("Postcard");
        // Runs before setContentView, so the copy already exists when the layout is set.
        providePicture(getIntent().getStringExtra("file_name_key"));
        setContentView(R.layout.guide_post_card_activity);
    }

    /**
     * PostCardFragment reads the picture by name from the pictures folder; a journal picture lives
     * in the journal folder, so a copy is put there first.
     */
    private void providePicture(String fileName) {
        // Nothing is copied for a blank name, or when the pictures folder already has the file, so
        // an earlier copy is reused.
        if (CommonUtils.isBlank(fileName) || ImageFileCache.fileExists(fileName, getApplicationContext())) {
            return;
        }
        File journalFile = new File(StoragePaths.getInstance(getApplicationContext()).getJournalPicPath(fileName));
        // A missing journal file is skipped without a copy or an error.
        if (journalFile.exists()) {
            CommonUtils.copyFile(journalFile, ImageFileCache.resolvePath(fileName, getApplicationContext()));
        }
    }
}
