/*
 * Lets the user tick subjects, with every database write running on the calling main thread and
 * rows read from querySelectableSubjects. A row click flips one subject's flag in the zsubject
 * table and turns display-all off in settings. The display-all button flips the flag and sets all
 * rows to match. Each change restarts loader id 3 so the list re-reads the table, and notifies the
 * parent fragment, or else the activity, through OnSelectionChangedListener.
 */
package com.velbevik.view.fragment.subject;

import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.velbevik.dao.Database;
import com.velbevik.model.CityAreaModel;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CharConstants;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.util.ArrayList;

/**
 * Lets the user choose which subjects are selected.
 */
public class SubjectSelectionDialog extends BaseSubjectListFragment {


    /**
     * Any dialog already shown under the class-name tag is dismissed first, then a new one is
     * shown with empty arguments.
     */
    public static final void showDialog(final FragmentManager fm) {
        DialogResultHelper.dismissByTag(fm, SubjectSelectionDialog.class.toString());
        final SubjectSelectionDialog picker = new SubjectSelectionDialog();
        final Bundle args = new Bundle();
        picker.setArguments(args);
        picker.show(fm, SubjectSelectionDialog.class.toString());
    }

    /**
     * Called after each change, on the parent fragment if it implements this, otherwise on the
     * activity.
     */
    public static interface OnSelectionChangedListener {
        public void onSelectionChanged2();
    }

    //#######################################################################

    @Override
    final void toggleDisplayAll() {
        // Called from the button's click listener, so the write below runs on the main thread and
        // blocks until execSql returns.
        displayAll = !displayAll;
        AppSettings.getInstance(getActivity().getApplicationContext())
                .setBoolean("DISPLAY_ALL_PARAM", displayAll);
        final boolean isSelected = displayAll;
        final Database dao = getDaoService();
        // With no where clause, every zsubject row is set: to 1 when display-all is now on, to 0
        // when it is off.
        final StringBuilder qry = new StringBuilder(" update zsubject set ZISSELECTEDBYUSER=")
                .append(isSelected ? 1 : 0);
        try {
            // A failed write is logged, and the list is still reloaded and the listeners are still
            // told.
            dao.execSql(qry.toString());
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        // The reload re-reads the table, so the check marks show what was written.
        getLoaderManager().restartLoader(3, null, SubjectSelectionDialog.this);
        if (getParentFragment() instanceof OnSelectionChangedListener) {
            ((OnSelectionChangedListener) getParentFragment()).onSelectionChanged2();
        } else if (getActivity() instanceof OnSelectionChangedListener) {
            ((OnSelectionChangedListener) getActivity()).onSelectionChanged2();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
        if (isActivityGone())
            return;
        // Listeners are told even when no item was found at the position.
        updatePosition(position);
        if (getParentFragment() instanceof OnSelectionChangedListener) {
            ((OnSelectionChangedListener) getParentFragment()).onSelectionChanged2();
        } else if (getActivity() instanceof OnSelectionChangedListener) {
            ((OnSelectionChangedListener) getActivity()).onSelectionChanged2();
        }
    }

    /**
     * Flips the selection of the item at the position and stores it; does nothing before the first
     * load, while adapter is null.
     */
    private final void updatePosition(final int position) {
        if (adapter != null) {
            final SubjectItem subjectItem = adapter.getItem(position);
            if (subjectItem != null) {
                AppSettings.getInstance(getActivity().getApplicationContext())
                        .setBoolean("DISPLAY_ALL_PARAM", false);
                // For example, an unselected item with id 7 becomes selected and the statement
                // reads update zsubject set ZISSELECTEDBYUSER=1 where zidmtrip=7.
                subjectItem.selected = !subjectItem.selected;
                final boolean isSelected = subjectItem.selected;
                final int id = subjectItem.id;
                final Database dao = getDaoService();
                final StringBuilder qry = new StringBuilder("update zsubject set ZISSELECTEDBYUSER=")
                        .append(isSelected ? 1 : 0)
                        .append(" where zidmtrip=").append(id);
                try {
                    dao.execSql(qry.toString());
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                // The list is reloaded only when an item was found.
                getLoaderManager().restartLoader(3, null, SubjectSelectionDialog.this);
            }
        }
    }

    //#######################################################################

    @Override
    public Loader<ArrayList<SubjectItem>> onCreateLoader(int i, Bundle bundle) {
        return new AsyncTaskLoader<ArrayList<SubjectItem>>(getActivity()) {

            @Override
            public final ArrayList<SubjectItem> loadInBackground() {
                final ArrayList<SubjectItem> items = new ArrayList<>();
                Cursor c = null;
                try {
                    // When the cursor is null, the loop does not run and an empty list is
                    // returned.
                    c = CityAreaModel.querySelectableSubjects(getDaoService());
                    for (; c != null && c.moveToNext(); ) {
                        try {
                            final int subjectID = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                            // Subjects with ids of 900000 or more are left out.
                            if (subjectID >= 900000)
                                continue;
                            final String colorcode = c.getString(c.getColumnIndex("ZA_MAINCOLOR"));
                            String symbol = c.getString(c.getColumnIndex("ZSYMBOL"));
                            if (CommonUtils.isBlank(symbol))
                                symbol = CharConstants.SYMBOL_CHAR;
                            final SubjectItem item = new SubjectItem();
                            item.label = symbol;
                            item.detail = c.getString(c.getColumnIndex("ZSUBJECT_TRANSLATION"));
                            item.id = subjectID;
                            // A missing or malformed color makes parseColor throw, and the row is
                            // skipped without logging.
                            item.kind = Color.parseColor(colorcode);
                            item.count = -1;
                            // A subject counts as selected only when the column holds exactly 1.
                            item.selected = c.getInt(c.getColumnIndex("ZIS_SELECTED_BY_USER")) == 1;
                            items.add(item);
                        } catch (Exception e) {
                            // a row that fails to load is skipped
                        }
                    }
                } catch (Exception e) {
                    // the rows read so far are returned
                } finally {
                    AppUtils.closeCursor(c);
                }
                return items;

            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // Reloads on every start, even when an earlier result exists.
                forceLoad();
            }
        };
    }

    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) {
    }

    @Override
    public final boolean isReceiverEnabled() {
        return false;
    }
}
