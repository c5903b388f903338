/*
 * When clicked, reads the dialog's listener and, if there is one, rewrites the tag selection in
 * the database, restarts the dialog's loader 0 and then notifies the listener, in that order.
 */
package com.velbevik.view.fragment.browse.dialog;

import android.view.View;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.TagQueries;

/**
 * Handles the display-all button of TagFilterDialog, resetting tag selection with the same
 * subject, pass-tour and POI inputs the loader uses.
 */
final class TagDisplayAllClickListener implements View.OnClickListener {

    private final TagFilterDialog dialog;

    public TagDisplayAllClickListener(TagFilterDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final SubjectOptionsDialog.OptionsListener listener = dialog.getListener();
        // Without a listener nothing is written, so the button has no effect at all.
        if (listener != null) {
            // The subject type, pass-tour flag and skipLinePoi all come from the dialog, so the
            // rewrite covers exactly the tags its loader shows; the last argument is null here.
            TagQueries.updateTagSelection(dialog.subjectType, dialog.isPassTour, dialog.skipLinePoi,
                    MtripDao.getInstance(dialog.getActivity().getApplicationContext()),
                    null);
            // Restart after the write so the reloaded list shows the reset selection before
            // listeners react.
            dialog.getLoaderManager().restartLoader(0, null, dialog);
            listener.onSelectionChanged();
        }
    }
}
