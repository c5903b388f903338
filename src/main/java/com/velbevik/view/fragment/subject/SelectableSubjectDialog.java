/*
 * Lists subjects with check marks and writes each change straight to the zsubject table, running
 * the database work in background tasks. A row click flips that subject's selected flag and turns
 * display-all off. The display-all button flips the flag and sets the selection of every subject
 * row to match. After each write, loader id 3 is restarted so the list re-reads the table, and the
 * parent fragment, or else the activity, is told through OnSubjectsChangedListener.
 */
package com.velbevik.view.fragment.subject;

import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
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

public class SelectableSubjectDialog extends BaseSubjectListFragment {


    /**
     * Any dialog already shown under the class-name tag is dismissed first, then a new one is
     * shown under that same tag with empty arguments.
     */
    public static final void showDialog(final FragmentManager fm) {
        DialogResultHelper.dismissByTag(fm, SelectableSubjectDialog.class.toString());
        final SelectableSubjectDialog picker = new SelectableSubjectDialog();
        final Bundle args = new Bundle();
        picker.setArguments(args);
        picker.show(fm, SelectableSubjectDialog.class.toString());
    }

    /**
     * Implemented by the parent fragment or the host activity; the parent is checked first, and
     * only one of them is called.
     */
    public static interface OnSubjectsChangedListener {
        public void onSubjectsChanged();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id) {
        // Clicks that arrive once the activity is leaving are ignored.
        if (isActivityGone())
            return;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected final void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isActivityGone())
                    return;
                // The restart reloads from the table, so the list shows the value written in the
                // background rather than only the in-place flip.
                getLoaderManager().restartLoader(3, null, SelectableSubjectDialog.this);
                if (getParentFragment() instanceof OnSubjectsChangedListener) {
                    ((OnSubjectsChangedListener) getParentFragment()).onSubjectsChanged();
                } else if (getActivity() instanceof OnSubjectsChangedListener) {
                    ((OnSubjectsChangedListener) getActivity()).onSubjectsChanged();
                }
            }

            @Override
            protected final Void doInBackground(Void... aVoid) {
                try {
                    if (adapter != null) {
                        final SubjectItem item = adapter.getItem(position);
                        if (item != null) {
                            // Any single choice turns display-all off in settings and in the
                            // in-memory displayAll field.
                            displayAll = false;
                            AppSettings.getInstance(getActivity().getApplicationContext())
                                    .setBoolean("DISPLAY_ALL_PARAM", false);
                            // The in-memory item is flipped first and its new state is then
                            // written. For example, a selected item with id 12 becomes unselected
                            // and the statement reads update zsubject set ZISSELECTEDBYUSER=0
                            // where zidmtrip=12.
                            item.selected = !item.selected;
                            final boolean isSelected = item.selected;
                            final int id = item.id;
                            final Database dao = getDaoService();
                            dao.execSql(new StringBuilder("update zsubject set ZISSELECTEDBYUSER=")
                                    .append(isSelected ? 1 : 0)
                                    .append(" where zidmtrip=").append(id)
                                    .toString());
                        }
                    }
                } catch (Exception e) {
                    // The error is logged and swallowed, so the reload and notification still
                    // follow.
                    AppUtils.logException(e, false);
                }
                return null;
            }
        }.execute();
    }

    //#######################################################################

    @Override
    final void toggleDisplayAll() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected final void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isActivityGone())
                    return;
                // Unlike onItemClick, the listener is told before the reload is restarted.
                if (getParentFragment() instanceof OnSubjectsChangedListener) {
                    ((OnSubjectsChangedListener) getParentFragment()).onSubjectsChanged();
                } else if (getActivity() instanceof OnSubjectsChangedListener) {
                    ((OnSubjectsChangedListener) getActivity()).onSubjectsChanged();
                }
                getLoaderManager().restartLoader(3, null, SelectableSubjectDialog.this);
            }

            @Override
            protected final Void doInBackground(Void... aVoid) {
                try {
                    // Flipped on the worker thread; the same field is written by onViewCreated and
                    // onItemClick.
                    displayAll = !displayAll;
                    AppSettings.getInstance(getActivity().getApplicationContext())
                            .setBoolean("DISPLAY_ALL_PARAM", displayAll);
                    final boolean isSelected = displayAll;
                    final Database dao = getDaoService();
                    // With no where clause, every zsubject row gets the new flag: 1 when
                    // display-all is now on, 0 when it is off. Turning display-all off therefore
                    // clears every selection.
                    final StringBuilder qry = new StringBuilder("update zsubject set ZISSELECTEDBYUSER=")
                            .append(isSelected ? 1 : 0);
                    dao.execSql(qry.toString());
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return null;
            }
        }.execute();
    }


    @Override
    public Loader<ArrayList<SubjectItem>> onCreateLoader(int i, Bundle bundle) {
        // Builds the rows for loader id 3 from the subjects that querySubjects returns.
        return new AsyncTaskLoader<ArrayList<SubjectItem>>(getActivity()) {

            @Override
            public final ArrayList<SubjectItem> loadInBackground() {
                final ArrayList<SubjectItem> items = new ArrayList<>();
                try {
                    Cursor c = null;
                    try {
                        // When the cursor is null, the loop does not run and an empty list is
                        // returned.
                        c = CityAreaModel.querySubjects(getDaoService(), false);
                        while (c != null && c.moveToNext()) {
                            try {
                                final int subjectID = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                                // Subjects with ids of 900000 or more are left out of the list.
                                if (subjectID >= 900000)
                                    continue;
                                final String colorcode = c.getString(c.getColumnIndex("ZA_MAINCOLOR"));
                                String symbol = c.getString(c.getColumnIndex("ZSYMBOL"));
                                // A blank symbol falls back to the shared default character.
                                if (CommonUtils.isBlank(symbol))
                                    symbol = CharConstants.SYMBOL_CHAR;
                                final SubjectItem item = new SubjectItem();
                                item.label = symbol;
                                item.detail = c.getString(c.getColumnIndex("ZSUBJECT_TRANSLATION"));
                                item.id = subjectID;
                                // parseColor throws on a null or malformed code, and the inner
                                // catch then skips only that row.
                                item.kind = Color.parseColor(colorcode);
                                // The adapter uses -1 as the icon text color, which is white.
                                item.count = -1;
                                // A subject counts as selected only when the column holds exactly
                                // 1; any other value reads as unselected.
                                item.selected = c.getInt(c.getColumnIndex("ZIS_SELECTED_BY_USER")) == 1;
                                items.add(item);
                            } catch (Exception e) {
                                // a row that fails to load is skipped
                            }
                        }

                        // Returning inside the try still runs the finally, so the cursor is closed
                        // on this path too.
                        return items;
                    } finally {
                        AppUtils.closeCursor(c);
                    }
                } catch (Exception e) {
                    // If the query or the cursor handling fails, the items gathered so far are
                    // returned, possibly none.
                    return items;
                }
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // forceLoad on every start means that returning to the dialog always re-reads the
                // table, even when an earlier result exists.
                forceLoad();
            }
        };
    }

    /**
     * Location results are ignored.
     */
    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) {
    }

    @Override
    public final boolean isReceiverEnabled() {
        // Always answers false.
        return false;
    }

}
