/*
 * Toggles every category of the dialog's subject type at once. When not all of them are selected
 * it selects them all; otherwise it clears them all. It then restarts loader 0 to reload the list
 * and notifies the listener. Nothing changes if the dialog has no listener.
 */
package com.velbevik.view.fragment.browse.dialog;

import android.content.Context;
import android.view.View;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.Category;

final class DisplayAllClickListener implements View.OnClickListener {
    private final SubjectOptionsDialog dialog;

    public DisplayAllClickListener(SubjectOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final SubjectOptionsDialog.OptionsListener listener = dialog.getListener();
        if (listener != null) {
            int subjectType = dialog.subjectType;
            Context applicationContext = dialog.getActivity().getApplicationContext();
            MtripDao dao = MtripDao.getInstance(applicationContext);
            Category.updateSelectedForSubject(subjectType,
                    !Category.allCategoriesSelected(subjectType, dao) ? 1 : 0, dao);
            dialog.getLoaderManager().restartLoader(0, null, dialog);
            listener.onSelectionChanged();
        }
    }
}
