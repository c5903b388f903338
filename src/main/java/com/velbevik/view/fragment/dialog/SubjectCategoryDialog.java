/*
 * Opens a CategoryDialog bound to one subject id. On a row tap it reads the category id from the
 * cursor row and sends both ids to the first listener it finds, then closes.
 */
package com.velbevik.view.fragment.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

/**
 * The category list of CategoryDialog for one subject, reporting the pick as (subject, category)
 * to a CategorySelectionListener: the parent fragment first, else the activity.
 */
public class SubjectCategoryDialog extends CategoryDialog {

    private static final String KY_CURRENT_SUBJECT = "KY_CURRENT_SUBJECT";

    public interface CategorySelectionListener {
        void onCategorySelected(int subjectId, int categoryId);
    }

    public SubjectCategoryDialog() {
    }

    public static void showForSubject(FragmentManager fm, int subjectId) {
        // Any earlier instance under the same tag is dismissed first, so only one of these dialogs
        // is on screen.
        DialogResultHelper.dismissByTag(fm, SubjectCategoryDialog.class.toString());
        SubjectCategoryDialog fragment = new SubjectCategoryDialog();
        Bundle arguments = new Bundle();
        // The subject id travels in the arguments, so it survives recreation and onItemClick can
        // read it back.
        arguments.putInt(KY_CURRENT_SUBJECT, subjectId);
        fragment.setArguments(arguments);
        fragment.show(fm, SubjectCategoryDialog.class.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
        Object item = listView.getItemAtPosition(pos);
        // A row that is not a Cursor reports nothing, but the tap still closes the dialog.
        if (item instanceof Cursor) {
            Cursor cursor = (Cursor) item;
            // The row's query must supply the ZCATEGORY_ZIDMTRIP column; getColumnIndex gives -1
            // when the column is absent.
            int categoryId = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZIDMTRIP"));
            int subjectId = getArguments().getInt(KY_CURRENT_SUBJECT);
            if (getParentFragment() instanceof CategorySelectionListener) {
                ((CategorySelectionListener) getParentFragment()).onCategorySelected(subjectId, categoryId);
            } else if (getActivity() instanceof CategorySelectionListener) {
                ((CategorySelectionListener) getActivity()).onCategorySelected(subjectId, categoryId);
            }
        }
        // Closes on every tap, whether or not a listener was found.
        dismiss();
    }
}
