/*
 * Key listener on the search field that opens the search UI when a printable key is released while
 * search is hidden.
 */
package com.velbevik.view.fragment.browse;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

final class SearchKeyListener implements View.OnKeyListener {
    private final CheckInBrowseFragment fragment;

    SearchKeyListener(CheckInBrowseFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(View v, final int keyCode, final KeyEvent event) {
        // Back is never consumed, so back navigation still works.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return false;

        }
        // Only key-up events carrying a nonzero Unicode character open the search, and those
        // return true; every other event returns false.
        if(event.getAction()==KeyEvent.ACTION_UP) {
            if (!fragment.searchCollapsed) {


                if (event.getUnicodeChar() != 0) {
                    final String text = Character.valueOf((char) event.getUnicodeChar()).toString();
                    if (!TextUtils.isEmpty(text)) {
                        fragment.openSearch();
                        return true;
                    }
                }

            }
        }
        return false;
    }
}
