/*
 * Shows a full-screen dialog that lists the strings returned by the DAO service's getShareCounts.
 * Loader 0 is started in onActivityCreated, after onViewCreated has set up the RecyclerView, and
 * it loads the list on a background thread. onLoadFinished then installs an ItemsAdapter or clears
 * the list. onDestroy drops the RecyclerView reference and destroys the loader, and both loader
 * callbacks check that reference first, so a late result does not touch a destroyed view.
 */
package com.velbevik.view.fragment.syncdialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.util.ArrayList;

public class ShareItemsDialog extends DialogResultHelper implements LoaderManager.LoaderCallbacks<ArrayList<String>> {

  public static void show34(FragmentManager fManager) {

    final String tag = ShareItemsDialog.class.toString();
    // Any previous instance under the same tag is dismissed before the new one is shown.
    DialogResultHelper.dismissByTag(fManager, tag);
    final ShareItemsDialog shareItemsDialog = new ShareItemsDialog();
    shareItemsDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
    final Bundle args = new Bundle();
    shareItemsDialog.setArguments(args);
    shareItemsDialog.show(fManager, tag);
  }

  private RecyclerView recyclerView;


  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.share_items_detail_activity, container);
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    View btnBack = view.findViewById(R.id.backBtn);
    btnBack.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    recyclerView = (RecyclerView) view.findViewById(R.id.listView);
    UtilsRecyclerView.initRecyclerView(recyclerView, getActivity().getApplicationContext(), true, LinearLayoutManager.VERTICAL);
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Loader id 0 must match the destroyLoader call in onDestroy.
    getLoaderManager().initLoader(0, null, ShareItemsDialog.this);
  }


  @Override
  public Loader<ArrayList<String>> onCreateLoader(int id, Bundle params) {

    return new AsyncTaskLoader<ArrayList<String>>(getActivity()) {

      @Override
      public final ArrayList<String> loadInBackground() {
        return loadItems();
      }


      @Override
      protected final void onStartLoading() {

        super.onStartLoading();
        // AsyncTaskLoader does not load on its own when started, so without forceLoad,
        // loadInBackground would never run.
        forceLoad();

      }


      private ArrayList<String> loadItems() {

        // Any exception is logged and turned into null, which onLoadFinished handles the same way
        // as an empty list.
        try {

          final ArrayList<String> items = getDaoService().getShareCounts(getActivity().getApplicationContext());
          return items;

        } catch (Exception err) {

          AppUtils.logError(err, false);
          return null;
        }

      }


    };

  }


  @Override
  public void onLoadFinished(Loader<ArrayList<String>> loader, ArrayList<String> items) {

    // Skipped when the view reference has been cleared or the activity is gone, since the result
    // can arrive after onDestroy.
    if (recyclerView != null && !isActivityGone()) {

      // A null or empty result removes any adapter, so no rows are shown.
      if (items != null && !items.isEmpty()) {

        recyclerView.setAdapter(new ItemsAdapter(items));

      } else {

        recyclerView.setAdapter(null);

      }
    }

  }


  @Override
  public void onLoaderReset(Loader<ArrayList<String>> loader) {

    if (recyclerView != null && !isActivityGone()) {

      recyclerView.setAdapter(null);

    }

  }


  /**
   * Holds the single text view that each row shows; the row layout must contain itemName.
   */
  static final class ItemViewHolder extends RecyclerView.ViewHolder {

    public final TextView itemName;


    public ItemViewHolder(View v) {

      super(v);

      itemName = (TextView) v.findViewById(R.id.itemName);

    }

  }


  private final class ItemsAdapter extends RecyclerView.Adapter {

    private final ArrayList<String> items;


    private ItemsAdapter(ArrayList<String> items) {
      super();
      this.items = items;
    }


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      // Rows are inflated with attachToRoot false, because RecyclerView attaches them itself.
      final LayoutInflater lInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      return new ItemViewHolder(lInflater.inflate(R.layout.share_items_detail_items, parent, false));

    }


    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

      final String item;
      // Out-of-range positions and null entries return early and leave the holder's existing text
      // unchanged.
      if ((position >= 0) && (items != null) && (position < items.size())) {
        item = items.get(position);
      } else {
        item = null;
      }

      if (item == null) {

        return;

      }

      ((ItemViewHolder) holder).itemName.setText(item);

    }


    @Override
    public final int getItemCount() {

      // A null list counts as zero rows.
      return items == null ? 0 : items.size();

    }

  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    recyclerView = null;

    getLoaderManager().destroyLoader(0);
  }

}
