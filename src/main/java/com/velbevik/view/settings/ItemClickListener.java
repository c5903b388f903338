/*
 * Routes a tap on a row of the general info list to the static GeneralInfoActivity.openArticleAt
 * with the tapped position. The view and the row id are not used, so the row's position alone
 * picks the article.
 */
package com.velbevik.view.settings;

import android.view.View;
import android.widget.AdapterView;

/**
 * A row of the general info list: opens the article at that position.
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {

    private final GeneralInfoActivity activity;

    ItemClickListener(GeneralInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GeneralInfoActivity.openArticleAt(activity, position);
    }
}
