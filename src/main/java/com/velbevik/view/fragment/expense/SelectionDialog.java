/*
 * Shows a single-choice list of either expense categories or payment methods read from the
 * database, depending on a mode id passed in the arguments, and reports the tapped entry.
 * showSelection stores the mode under "facebook-session" and a data type under "KY_DATA". onCreate
 * copies the mode into a field that picks both the row layout and the query that queryItems runs.
 * loadData returns the list from queryItems, and createAdapter wraps that list. ExpenseHelper's
 * readers receive the "KY_DATA" value with each row, and each resulting ExpenseCategory carries
 * its own selected flag. A click sends the mode and the category to the parent fragment, or else
 * to the activity, if it implements SelectionListener, and then closes the dialog.
 */
package com.velbevik.view.fragment.expense;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.PoiQueries;
import com.velbevik.model.expense.ExpenseCategory;
import com.velbevik.model.expense.ExpenseHelper;
import com.velbevik.model.expense.ExpenseQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.view.fragment.dialog.RecyclerDialogFragment;

import java.util.ArrayList;

public class SelectionDialog extends RecyclerDialogFragment {

    /**
     * Matches neither mode id, so with this value queryItems hits no switch case and returns an
     * empty list.
     */
    private static final int NO_MODE = 0;
    private int mode = NO_MODE;

    public interface SelectionListener {
        void onOptionSelected(int type, ExpenseCategory cat);
    }

    protected final class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter.SelectionViewHolder> {

        /**
         * The list is kept by reference and may be null; getItemCount and getItem both treat null
         * as an empty list.
         */
        private final ArrayList<ExpenseCategory> items;

        private SelectionAdapter(ArrayList<ExpenseCategory> items) {
            this.items = items;
        }

        @Override
        public SelectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = (LayoutInflater)getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new SelectionViewHolder(inflater
                    .inflate(mode == R.id.changePaymentMethod ?
                            R.layout.item_list_icon_text_check_row :
                            R.layout.item_list_text__check_row, viewGroup, false) );
        }

        @Override
        public void onBindViewHolder(SelectionViewHolder viewHolder, int i) {
            // Needs no null check, since getItemCount returns 0 for a null list and so no row is
            // bound.
            ExpenseCategory category = items.get(i);
            viewHolder.titleView.setText(category.name);
            viewHolder.checkToggle.setChecked(category.selected);
            viewHolder.checkToggle.setVisibility(category.selected?View.VISIBLE:View.INVISIBLE );
            // iconView exists only in payment-method mode, so both branches test the mode first. A
            // blank symbol hides the icon with GONE so the title takes its place; in category mode
            // the icon is left alone.
            if(mode == R.id.changePaymentMethod && !CommonUtils.isBlank(category.symbol)) {
                viewHolder.iconView.setVisibility( View.VISIBLE );
                viewHolder.iconView.setText( category.symbol );
            } else if(mode == R.id.changePaymentMethod && CommonUtils.isBlank(category.symbol)) {
                viewHolder.iconView.setVisibility( View.GONE );
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        public ExpenseCategory getItem(int position) {
            // Positions at or past the end give null; negative positions are stopped in onClick
            // first.
            if( items == null || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }


        private final class SelectionViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public TextView titleView, iconView;
            private final ToggleButton checkToggle;

            public SelectionViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                titleView = (TextView) itemView.findViewById(R.id.itemBtn1);
                titleView.setTextColor(AppUtils.getColor(itemView.getContext(), R.color.TGDarkGreyColor));
                // only the payment method layout has an icon view
                if(mode == R.id.changePaymentMethod) {
                    iconView = (TextView) itemView.findViewById(R.id.iconITV);
                    iconView.setTypeface(FontProvider.getExpensesFont(itemView.getContext()));
                }
                checkToggle = (ToggleButton) itemView.findViewById(R.id.checkItemToggle);

            }

            @Override
            public void onClick(View view) {
                if( isActivityGone() || recyclerView == null) {
                    return;
                }
                // NO_POSITION (-1) means the holder's position is not currently known, so the
                // click is ignored.
                int position = getAdapterPosition();
                if (position < 0) {
                    return;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter == null) {
                    return;
                }

                ExpenseCategory cat = ((SelectionAdapter)adapter).getItem(position);
                if (cat == null) {
                    return;
                }
                // The mode is read again from the arguments with the same NO_MODE fallback that
                // onCreate uses, so it matches the mode field.
                if (getParentFragment() instanceof SelectionListener) {
                    ((SelectionListener) getParentFragment()).onOptionSelected(getArguments().getInt("facebook-session", NO_MODE), cat);
                } else if (getActivity() instanceof SelectionListener) {
                    ((SelectionListener) getActivity()).onOptionSelected(getArguments().getInt("facebook-session", NO_MODE), cat);
                }
                // The dialog closes even when neither the parent fragment nor the activity
                // implements the listener.
                dismiss();
            }
        }
    }



    public static void showSelection(FragmentManager fragmentManager, int type, int dataType) {
        // Uses the class name string as the tag, the same tag passed to show below.
        dismissByTag(fragmentManager, SelectionDialog.class.toString());
        SelectionDialog dialog = new SelectionDialog();
        Bundle arguments = new Bundle();
        // type is the mode id that selects the layout and the query; dataType is stored under
        // "KY_DATA" and later passed to the ExpenseHelper readers.
        arguments.putInt("facebook-session", type);
        arguments.putInt("KY_DATA", dataType);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, SelectionDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter, the view holders and queryItems all read this field.
        mode = getArguments().getInt("facebook-session", NO_MODE);
    }

    @Override
    protected final RecyclerView.Adapter createAdapter(Object data) {
        // The unchecked cast matches what loadData returns, an ArrayList built by queryItems.
        ArrayList<ExpenseCategory> items = (ArrayList<ExpenseCategory>) data;
        return new SelectionAdapter(items);
    }

    @Override
    protected final Object loadData() {
        return queryItems();
    }

    // Loads expense categories or payment methods, depending on the mode.
    private ArrayList<ExpenseCategory> queryItems() {
        // This list is returned on every path, so the caller gets an empty or partly filled list
        // rather than null.
        ArrayList<ExpenseCategory> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            getDaoService();
            // Any other mode, including NO_MODE, matches no case and leaves the result empty.
            switch (mode) {
                case R.id.changeExpenseCategory: {
                    // Selects categories linked in ZPMCRELATION with a positive category id and
                    // ZVOYAGEID -1, sorted by name ascending. The guide used is the one with
                    // zisselected=1. The language join takes the language flagged ZUSERLANGUAGE=1
                    // when the guide's language configuration holds a language with that code;
                    // otherwise it takes the guide's default language. The translation join
                    // matches 'expense_categories' rows in that language's code, or in the default
                    // code when the chosen code is null or empty. The name column is built by
                    // coalesceColumns over the translated and base names.
                    cursor = getDaoService().rawQuery("select  "
                            + PoiQueries.coalesceColumns("ztranslation.zname", "ZEXPENSECATEGORIES.ZNAME")
                            + " as ZEXPENSECATEGORIES_ZNAME  ,ZEXPENSECATEGORIES.ZIDMTRIP as ZEXPENSECATEGORIES_ZIDMTRIP,  ZEXPENSECATEGORIES.ZSYMBOL as ZEXPENSECATEGORIES_ZSYMBOL  from ZPMCRELATION "
                            + " left join zguide on zguide.zisselected=1 "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( "
                            + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.zidmtrip=ZPMCRELATION.ZEXPENSECATEGORY"
                            + " left join ZTRANSLATION on ZTRANSLATION.ZMODELID=ZEXPENSECATEGORIES.zidmtrip and ztranslation.zmodeltype='expense_categories' "
                            + " and case when ifnull( LANGUAGE.ZCODE , '') = '' "
                            + " then  ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE  "
                            + " else ztranslation.zlanguage=LANGUAGE.ZCODE end "
                            + " where  ZPMCRELATION.ZEXPENSECATEGORY>0 and ZPMCRELATION.ZVOYAGEID=-1 order by  ZEXPENSECATEGORIES_ZNAME asc ",
                            (String[]) null);
                    // Reads every row; a null cursor skips the loop.
                    while (cursor != null && cursor.moveToNext()) {
                        // Each row is turned into a category together with the "KY_DATA" value, or
                        // NO_MODE if that key is absent.
                        ExpenseCategory category = ExpenseHelper.readCategory(cursor, getArguments().getInt("KY_DATA", NO_MODE));
                        result.add(category);
                    }
                    break;
                }
                case R.id.changePaymentMethod: {
                    // Payment modes come from a shared query in ExpenseQueries and are read with
                    // readPaymentMode instead of readCategory.
                    cursor = ExpenseQueries.queryPaymentModes( getDaoService() );
                    while (cursor != null && cursor.moveToNext()) {
                        ExpenseCategory category = ExpenseHelper.readPaymentMode(cursor, getArguments().getInt("KY_DATA", NO_MODE));
                        result.add(category);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, and the rows read before the failure are
            // still returned.
            AppUtils.logException(e, false);
        } finally {
            // Runs on every path, so the cursor is closed whether the loop finished or threw.
            AppUtils.closeCursor(cursor);
        }
        return result;
    }

}
