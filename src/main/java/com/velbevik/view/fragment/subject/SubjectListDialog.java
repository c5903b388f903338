/*
 * Shows a read-only list of subjects in the shared item-list dialog: either all subjects, or only
 * those matching a type string given when the dialog is opened. The type travels in the fragment
 * arguments under subject_type, and the loader chooses between two querySubjects overloads
 * depending on whether it is present. Rows with ids of 900000 or more, and rows of several content
 * types such as coupon, tour and event, are dropped. The remaining rows become SearchItem rows
 * with a symbol, translated name, id and parsed color.
 */
package com.velbevik.view.fragment.subject;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.velbevik.model.CityAreaModel;
import com.velbevik.model.SearchItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CharConstants;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.list.ItemListDialog;

import java.util.ArrayList;

public class SubjectListDialog extends ItemListDialog {


    /**
     * Opens the unfiltered list, after dismissing any dialog already shown under the class-name
     * tag.
     */
    public static final void showDialog(final FragmentManager fm) {
        DialogResultHelper.dismissByTag(fm, SubjectListDialog.class.toString());
        final SubjectListDialog picker = new SubjectListDialog();
        final Bundle args = new Bundle();
        args.putBoolean("facebook-session", true);
        picker.setArguments(args);
        picker.show(fm, SubjectListDialog.class.toString());
    }

    /**
     * Only the subjects of the given type (or comma list of types or subject ids), as a
     * "mtrip://subjects?type=" link asks.
     */
    public static final void showDialog(final FragmentManager fm, final String type) {
        DialogResultHelper.dismissByTag(fm, SubjectListDialog.class.toString());
        final SubjectListDialog picker = new SubjectListDialog();
        final Bundle args = new Bundle();
        args.putBoolean("facebook-session", true);
        // A null type here behaves like the overload without a type, because the loader filters
        // only when the stored string is non-null.
        args.putString("subject_type", type);
        picker.setArguments(args);
        picker.show(fm, SubjectListDialog.class.toString());
    }


    @Override
    public Loader<ArrayList<SearchItem>> onCreateLoader(int loaderId, Bundle bundle) {
        return new AsyncTaskLoader<ArrayList<SearchItem>>(getActivity()) {
            @Override
            public final ArrayList<SearchItem> loadInBackground() {
                final ArrayList<SearchItem> items = new ArrayList<>();
                Cursor c = null;
                try {
                    // With no arguments at all, the type is treated as absent.
                    final String type = getArguments() != null ? getArguments().getString("subject_type") : null;
                    // Without a type, the int overload of querySubjects is called with 2.
                    c = type != null ? CityAreaModel.querySubjects(getDaoService(), type) : CityAreaModel.querySubjects(getDaoService(), 2
                           );
                    for (; c != null && c.moveToNext(); ) {
                        try {
                            final int subjectID = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                            final String subjectType = c.getString(c.getColumnIndex("ZTYPE"));
                            // Subjects with ids of 900000 or more are dropped before the type
                            // check.
                            if (subjectID >= 900000)
                                continue;
                            // these subject types are left out of the list
                            if ("coupon".equalsIgnoreCase(subjectType)
                                    || "tour".equalsIgnoreCase(subjectType)
                                    || "activity".equalsIgnoreCase(subjectType)
                                    || "event".equalsIgnoreCase(subjectType)
                                    || "practical_info".equalsIgnoreCase(subjectType)
                                    || "picture".equalsIgnoreCase(subjectType)
                                    || "advertising".equalsIgnoreCase(subjectType)) {
                                continue;
                            }
                            final String colorcode = c.getString(c.getColumnIndex("ZA_MAINCOLOR"));
                            String symbol = c.getString(c.getColumnIndex("ZSYMBOL"));
                            if (CommonUtils.isBlank(symbol))
                                symbol = CharConstants.SYMBOL_CHAR;
                            final SearchItem item = new SearchItem();
                            item.label = symbol;
                            item.detail = c.getString(c.getColumnIndex("ZSUBJECT_TRANSLATION"));
                            item.id = subjectID;
                            // A missing or malformed color makes parseColor throw; the row is
                            // skipped and the error is logged.
                            item.kind = Color.parseColor(colorcode);
                            item.count = -1;
                            items.add(item);
                        } catch (Exception e) {
                            AppUtils.logException(e, false);
                        }
                    }
                } catch (Exception e) {
                    // If the query fails, the empty or partial list is still returned, so the
                    // dialog shows what it has.
                    AppUtils.logException(e, false);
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
}
