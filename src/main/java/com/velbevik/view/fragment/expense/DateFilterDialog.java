/*
 * Shows a dialog listing every ExpenseField constant as a checkable row, with the one passed to
 * showDateFilter marked, and reports the tapped constant back. showDateFilter stores the chosen
 * field's resourceId under "KY_DATA", using DATE when none is given, and shows a new instance.
 * onCreate reads that id back into selectedOption. loadData returns null and createAdapter ignores
 * its argument, so the rows come straight from the enum. A click hands the field to the parent
 * fragment if it implements DateOptionListener, otherwise to the activity, and then closes the
 * dialog.
 */
package com.velbevik.view.fragment.expense;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.expense.ExpenseField;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.view.fragment.dialog.RecyclerDialogFragment;

public class DateFilterDialog extends RecyclerDialogFragment {

    /**
     * Implemented by the parent fragment or the host activity, whichever onClick finds first, to
     * receive the tapped field.
     */
    public interface DateOptionListener {
        void onDateSelected(ExpenseField option);
    }


    protected final class DateOptionAdapter extends RecyclerView.Adapter<DateOptionAdapter.DateOptionViewHolder> {

        /**
         * Taken from the enum, so adapter position i maps to the i-th declared constant.
         */
        private final ExpenseField[] options = ExpenseField.values();

        @Override
        public DateOptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = (LayoutInflater)getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new DateOptionViewHolder(inflater
                    .inflate(R.layout.item_list_text__check_row, viewGroup, false) );
        }

        @Override
        public void onBindViewHolder(DateOptionViewHolder viewHolder, int i) {
            ExpenseField option = getItem(i);
            viewHolder.titleView.setText(option.resourceId);
            // Compares resource ids, not enum identity: a row counts as selected when its
            // resourceId equals the id stored under "KY_DATA".
            boolean selected = (selectedOption == option.resourceId);
            viewHolder.checkToggle.setChecked(selected);
            // Unselected rows use INVISIBLE rather than GONE, so the toggle keeps its space and
            // the titles of all rows stay aligned.
            viewHolder.checkToggle.setVisibility(selected?View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public int getItemCount() {
            return options != null ? options.length : 0;
        }

        /**
         * Returns null for a position at or past the end, which makes onClick bail out; negative
         * positions are filtered by onClick before this call.
         */
        public ExpenseField getItem(int position) {
            if( options == null || position >= options.length) {
                return null;
            }
            return options[position];
        }


        private final class DateOptionViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public TextView titleView, iconView;
            private final ToggleButton checkToggle;

            public DateOptionViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                titleView = (TextView) itemView.findViewById(R.id.itemBtn1);
                titleView.setTextColor(AppUtils.getColor(itemView.getContext(), R.color.TGDarkGreyColor));
                // Only in changePaymentMethod mode is the icon view looked up and given the
                // expenses font; in any other mode iconView stays null.
                if(mode == R.id.changePaymentMethod) {
                    iconView = (TextView) itemView.findViewById(R.id.iconITV);
                    iconView.setTypeface(FontProvider.getExpensesFont(itemView.getContext()));
                }
                checkToggle = (ToggleButton) itemView.findViewById(R.id.checkItemToggle);

            }

            @Override
            public void onClick(View view) {
                // Ignores the click when isActivityGone reports true or the inherited recyclerView
                // is not set.
                if( isActivityGone() || recyclerView == null) {
                    return;
                }
                int position = getAdapterPosition();
                // getAdapterPosition gives NO_POSITION (-1) for a holder whose position is not
                // currently known, and such clicks are dropped.
                if (position < 0) {
                    return;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter == null) {
                    return;
                }

                ExpenseField option = ((DateOptionAdapter)adapter).getItem(position);
                if (option == null) {
                    return;
                }
                // The parent fragment takes precedence over the activity; if neither implements
                // the listener, nothing is reported but the dialog still closes.
                if (getParentFragment() instanceof DateOptionListener) {
                    ((DateOptionListener) getParentFragment()).onDateSelected(option);
                } else if (getActivity() instanceof DateOptionListener) {
                    ((DateOptionListener) getActivity()).onDateSelected(option);
                }
                dismiss();
            }
        }
    }



    /**
     * Both stay 0 until onCreate reads them from the arguments.
     */
    private int mode = 0, selectedOption;

    public static void showDateFilter(FragmentManager fragmentManager, ExpenseField selected) {
        // Uses the class name string as the tag, the same tag that show receives below.
        dismissByTag(fragmentManager, DateFilterDialog.class.toString());
        DateFilterDialog dialog = new DateFilterDialog();
        Bundle arguments = new Bundle();
        // A null selection falls back to DATE, so DATE's row is the one shown checked.
        if(selected == null) {
            selected = ExpenseField.DATE;
        }
        arguments.putInt("KY_DATA", selected.resourceId);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, DateFilterDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key. showDateFilter puts no "facebook-session"
        // value, so instances it creates get mode 0.
        mode = getArguments().getInt("facebook-session");
        selectedOption = getArguments().getInt("KY_DATA");
    }

    @Override
    protected final RecyclerView.Adapter createAdapter(Object data) {
        // The data argument is ignored because the rows come from the enum.
        return new DateOptionAdapter();
    }

    @Override
    protected final Object loadData() {
        // There is nothing to load; the adapter builds its rows from ExpenseField.values().
        return null;
    }
}
