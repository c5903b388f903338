/*
 * A click listener bound to one DocumentDialogFragment; it calls that fragment's dismiss on every
 * click without checking which view was clicked.
 */
package com.velbevik.view.fragment.base.document;

import android.view.View;

/**
 * Closes the document dialog on click.
 */
final class BackClickListener implements View.OnClickListener {

    private final DocumentDialogFragment fragment;

    BackClickListener(DocumentDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dismiss();
    }
}
