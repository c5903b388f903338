/*
 * Shows subjects for a string passed when the dialog opens, hands the id of the tapped subject
 * back through OnItemPickListener, and then closes. The loader fills SearchItem rows from
 * querySubjects with that string and also keeps each row's ZPOSITION in offset. The click handler
 * checks the parent fragment first, then the activity. Rows that are SeparatorItem instances are
 * reported to neither.
 */
package com.velbevik.view.fragment.subject;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.velbevik.model.CityAreaModel;
import com.velbevik.model.SearchItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CharConstants;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.list.ItemListDialog;

import java.util.ArrayList;

public class SubjectPickerDialog extends ItemListDialog {


    /**
     * The string is stored under KY_DATA and read back unchanged by the loader.
     */
    public static final void showDialog(final FragmentManager fm, final String lang) {
        DialogResultHelper.dismissByTag(fm, SubjectPickerDialog.class.toString());
        final SubjectPickerDialog picker = new SubjectPickerDialog();
        final Bundle args = new Bundle();
        args.putBoolean("facebook-session", true);
        args.putString("KY_DATA", lang);
        picker.setArguments(args);
        picker.show(fm, SubjectPickerDialog.class.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isActivityGone())
            return;
        // When both the parent fragment and the activity implement the listener, the parent
        // fragment is used.
        if (getParentFragment() instanceof OnItemPickListener) {
            // Separator rows are not reported as picks, but the dialog still closes.
            if (adapter.getItem(position) instanceof SubjectPickerDialog.SeparatorItem) {
                getParentFragment();
            } else
                ((OnItemPickListener) getParentFragment()).onItemPicked((int) id);
        } else if (getActivity() instanceof OnItemPickListener) {
            if (adapter.getItem(position) instanceof SubjectPickerDialog.SeparatorItem) {
                getActivity();
            } else
                ((OnItemPickListener) getActivity()).onItemPicked((int) id);
        }
        // Dismissed after every click, even when no listener was found.
        dismiss();
    }

    /**
     * Marks rows that onItemClick must not report as picks; it adds no fields of its own.
     */
    public static final class SeparatorItem extends SearchItem {
        // nothing, just instance_of tag
    }

    /**
     * Receives the id of the picked subject as an int.
     */
    public static interface OnItemPickListener {
        public void onItemPicked(int id);
    }

    //#######################################################################

    @Override
    public Loader<ArrayList<SearchItem>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<SearchItem>>(getActivity()) {

            @Override
            public final ArrayList<SearchItem> loadInBackground() {
                final ArrayList<SearchItem> items = new ArrayList<>();
                Cursor c = null;
                try {
                    c = CityAreaModel.querySubjects(getDaoService(),
                            getArguments().getString("KY_DATA"));
                    for (; c != null && c.moveToNext(); ) {
                        try {
                            final int subjectID = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                            if (subjectID >= 900000)
                                continue;
                            final String colorcode = c.getString(c.getColumnIndex("ZA_MAINCOLOR"));
                            String symbol = c.getString(c.getColumnIndex("ZSYMBOL"));
                            if (CommonUtils.isBlank(symbol))
                                symbol = CharConstants.SYMBOL_CHAR;
                            final SearchItem item = new SearchItem();
                            item.label = symbol;
                            item.detail = c.getString(c.getColumnIndex("ZSUBJECT_TRANSLATION"));
                            item.id = subjectID;
                            item.kind = Color.parseColor(colorcode);
                            item.count = -1;
                            // ZPOSITION is copied into offset, a column that the other subject
                            // loaders in this package do not read.
                            item.offset = c.getInt(c.getColumnIndex("ZPOSITION"));
                            items.add(item);
                        } catch (final Exception e) {
                            AppUtils.logException(e, false);
                        }
                    }
                } catch (final Exception e) {
                    // A failed query is logged, and the rows gathered so far are still returned.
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
