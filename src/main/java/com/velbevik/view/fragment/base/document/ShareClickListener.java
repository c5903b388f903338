/*
 * Binds a DocumentDialogFragment and a DocumentItem at construction, so every click hands that
 * same pair to the static DocumentDialogFragment.shareDocument, whatever view was clicked.
 */
package com.velbevik.view.fragment.base.document;

import android.view.View;

import com.velbevik.view.detail.DocumentItem;

/**
 * Shares the dialog's document file on click.
 */
final class ShareClickListener implements View.OnClickListener {

    private final DocumentDialogFragment fragment;
    private final DocumentItem item;

    ShareClickListener(DocumentDialogFragment fragment, DocumentItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        DocumentDialogFragment.shareDocument(fragment, item);
    }
}
