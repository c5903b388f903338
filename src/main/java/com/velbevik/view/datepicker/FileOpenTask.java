/*
 * Opens a document menu item's file. In the background it maps the URL ending to a type code and
 * downloads the file into the graphics folder if it is missing. On the UI thread it then shows the
 * in-app document dialog, or hands the local file to another app through a VIEW intent, with the
 * browser as the last fallback. Both phases rebuild the same path from the graphics path plus
 * item.documentKey, and each checks it with isWithinFolder before writing or sharing.
 */
package com.velbevik.view.datepicker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.velbevik.AppNavigator;
import com.velbevik.api.NetworkUtils;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.base.document.DocumentDialogFragment;

import java.io.File;
import java.io.IOException;

final class FileOpenTask extends AsyncTask {
    final VoyageMenuItem item;
    final BaseMtripActivity activity;

    FileOpenTask(VoyageMenuItem item, BaseMtripActivity activity) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return resolveFileTypeCode();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The code comes from resolveFileTypeCode: 1 for jpg, 3 for pdf, 4 for txt, 5 for anything
        // else and -10 after an exception; 5 and -10 fail every test below and take the
        // external-viewer branch.
        Integer docTypeCode = (Integer) result;
        super.onPostExecute(docTypeCode);
        if (activity != null && !activity.isFinishing() && item != null) {
            // pdf needs API 21 for the in-app viewer; jpg and txt always open in-app
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && docTypeCode.intValue() == 3
                    || docTypeCode.intValue() == 2
                    || docTypeCode.intValue() == 1
                    || docTypeCode.intValue() == 4) {
                DocumentDialogFragment.show(activity.getSupportFragmentManager(),
                        item.getTranslation(activity.getPrefs().locale.getLanguage()),
                        item.documentUrl,
                        StoragePaths.getInstance(activity.getApplicationContext()).getGraphicsPath(),
                        item.documentKey);
            } else {
                String imagePath = StoragePaths.getInstance(activity.getApplicationContext()).getGraphicsPath();
                String filePath = imagePath + "/" + item.documentKey;
                File file = new File(filePath);
                // The local copy is used only when it resolves inside the graphics folder and
                // exists; otherwise the remote URL opens in the browser.
                if (isWithinFolder(imagePath, file) && file.exists()) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(
                                AppUtils.getFileUri(activity.getApplicationContext(), file),
                                AppUtils.getMimeType(item.documentUrl));
                        // NO_HISTORY keeps the viewer out of the back stack, and the read grant
                        // lets the receiving app open the URI built by AppUtils.getFileUri.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppNavigator.openUrlInBrowser(item.documentUrl, activity);
                    }
                } else {
                    AppNavigator.openUrlInBrowser(item.documentUrl, activity);
                }
            }
        }
    }

    private Integer resolveFileTypeCode() {
        try {
            // Matching is on the raw URL ending and is case-sensitive, so "a.PDF" or "a.jpg?x=1"
            // stay at 5.
            int docType = 5;
            String url = item.documentUrl;
            if (url.endsWith("jpg")) {
                docType = 1;
            } else if (url.endsWith("txt")) {
                docType = 4;
            } else if (url.endsWith("pdf")) {
                docType = 3;
            }
            String storagePath = StoragePaths.getInstance(activity.getApplicationContext()).getGraphicsPath();
            String filePath = storagePath + "/" + item.documentKey;
            File file = new File(filePath);
            // Downloads only when the file is absent, both key and URL are non-empty, and the path
            // stays under the folder, so a key like "../x" never causes a write outside it; an
            // existing file is reused without refresh.
            if (!file.exists() && !CommonUtils.isEmpty(item.documentKey)
                    && !CommonUtils.isEmpty(item.documentUrl)
                    && isWithinFolder(storagePath, file)) {
                NetworkUtils.writeFile(item.documentUrl, filePath, activity.getApplicationContext());
            }
            return docType;
        } catch (Exception e) {
            AppUtils.reportException(e, false);
            return -10;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the added trailing separator stops a
     * sibling prefix from matching: with base "/g" the file "/g2/a" fails because it does not
     * start with "/g/". Any IOException counts as outside.
     */
    private static boolean isWithinFolder(String folderPath, File file) {
        try {
            String base = new File(folderPath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
