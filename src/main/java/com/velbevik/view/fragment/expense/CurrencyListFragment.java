/*
 * Dialog that loads the currency list off the main thread with CurrencyInfo.loadAll and checks the
 * row whose id matches the argument. The currencies list and the adapter's labels are rebuilt
 * together in onPostExecute, so row i is always currencies.get(i). A tap sends that CurrencyInfo
 * to the first listener found and closes the dialog.
 */
package com.velbevik.view.fragment.expense;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.util.ArrayList;

/**
 * Picks an expense's currency from the currencies the guide knows (ZCURRENCY); the current one is
 * checked. The choice goes to the parent fragment, else to the activity.
 */
public class CurrencyListFragment extends DialogResultHelper {

    public interface CurrencySelectionListener {
        void onCurrencySelected(CurrencyInfo option);
    }

    /**
     * This list is the source for taps; it is only replaced in onPostExecute, together with the
     * adapter.
     */
    private final ArrayList<CurrencyInfo> currencies = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    public static void show(FragmentManager fm, int selectedId) {
        // Any earlier instance under the same tag is dismissed first.
        DialogResultHelper.dismissByTag(fm, CurrencyListFragment.class.toString());
        CurrencyListFragment dialog = new CurrencyListFragment();
        Bundle args = new Bundle();
        args.putInt("KY_DATA", selectedId);
        dialog.setArguments(args);
        dialog.show(fm, CurrencyListFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flight_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.flightsLV);
        // Single-choice mode, together with the single-choice row layout, lets setItemChecked show
        // the current currency as selected.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes currencies directly, which holds because both lists are
                // filled in the same loop order.
                CurrencyInfo chosen = currencies.get(position);
                if (getParentFragment() instanceof CurrencySelectionListener) {
                    ((CurrencySelectionListener) getParentFragment()).onCurrencySelected(chosen);
                } else if (getActivity() instanceof CurrencySelectionListener) {
                    ((CurrencySelectionListener) getActivity()).onCurrencySelected(chosen);
                }
                // Closes after every tap, even when no listener is found.
                dismiss();
            }
        });
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        new AsyncTask<Void, Void, ArrayList<CurrencyInfo>>() {
            @Override
            protected ArrayList<CurrencyInfo> doInBackground(Void... params) {
                try {
                    // Runs in the background; getDaoService is called from that thread.
                    return CurrencyInfo.loadAll(getDaoService());
                } catch (Exception e) {
                    // Any load failure is logged and returns an empty list, so the dialog shows no
                    // rows instead of failing.
                    AppUtils.logException(e, false);
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(ArrayList<CurrencyInfo> result) {
                // Skips the update when the activity is gone or the view was never created.
                if (isActivityGone() || adapter == null) {
                    return;
                }
                currencies.clear();
                currencies.addAll(result);
                adapter.clear();
                // A missing argument reads as -1, so no row is checked unless some currency has id
                // -1.
                int selectedId = getArguments().getInt("KY_DATA", -1);
                for (int i = 0; i < currencies.size(); i++) {
                    CurrencyInfo currency = currencies.get(i);
                    // The label is the name plus the long name, two spaces apart, for example "EUR
                    // Euro"; without a long name it is just the name.
                    adapter.add(currency.longName != null ? currency.name + "  " + currency.longName : currency.name);
                    // If several currencies share the selected id, single-choice mode leaves only
                    // the last of them checked.
                    if (currency.id == selectedId) {
                        listView.setItemChecked(i, true);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }
}
