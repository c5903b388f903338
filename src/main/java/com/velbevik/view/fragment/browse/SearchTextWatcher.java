/*
 * Text watcher on the search field that copies each edit into the fragment's searchText and
 * requeries, but only while the search UI is shown.
 */
package com.velbevik.view.fragment.browse;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.velbevik.tools.AppUtils;

final class SearchTextWatcher implements TextWatcher {
    private final CheckInBrowseFragment fragment;
    private final View clearButton;

    SearchTextWatcher(CheckInBrowseFragment fragment, View clearButton) {
        this.fragment = fragment;
        this.clearButton = clearButton;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Do nothing here
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Do nothing here
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        try {
            // Edits made while the search UI is hidden are ignored.
            if (fragment.searchCollapsed) {


                fragment.searchText = s.toString();
                // The clear button appears only after more than two characters: with "ab" it stays
                // invisible, and with "abc" it shows.
                if (fragment.searchText != null
                        && fragment.searchText.length() > 2) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }


                // Every accepted change requeries, including deletions down to empty text.
                fragment.reloadData();
            }
        } catch (final Exception ex) {
            // Failures are logged, not thrown.
            AppUtils.logException(ex, false);
        }
    }


}
