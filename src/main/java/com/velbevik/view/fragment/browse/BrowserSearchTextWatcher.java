/*
 * Keeps the fragment's search text in step with the field while search is open, reloading on every
 * change. While search is closed, the first non-empty text opens it.
 */
package com.velbevik.view.fragment.browse;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.velbevik.tools.AppUtils;

/**
 * Watches the search field and either updates the query or switches the fragment into search mode.
 */
final class BrowserSearchTextWatcher implements TextWatcher {
    final /* synthetic */ BaseBrowserListFragment this$0;
    /**
     * The clear button view, shown or hidden by the length of the text.
     */
    final /* synthetic */ View val$clearSearchB;

    BrowserSearchTextWatcher(BaseBrowserListFragment baseBrowserListFragment, View view) {
        this.this$0 = baseBrowserListFragment;
        this.val$clearSearchB = view;
    }

    public final void afterTextChanged(Editable editable) {
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence s, int start, int before, int uselessCount) {
        try {
            // Example: with search open, typing "ab" stores "ab", hides the clear button and
            // reloads; typing "abc" shows it.
            if (this.this$0.searchOpen) {
                this.this$0.searchText = s.toString();
                // The clear button appears only after three or more characters; shorter text
                // leaves it invisible but still reloads.
                if (this.this$0.searchText == null || this.this$0.searchText.length() <= 2) {
                    this.val$clearSearchB.setVisibility(4);
                } else {
                    this.val$clearSearchB.setVisibility(0);
                }
                this.this$0.reloadData();
            } else if (s != null && s.length() > 0) {
                this.this$0.openSearch();
            }
        } catch (Exception e) {
            AppUtils.handleException(e, false);
        }
    }
}
