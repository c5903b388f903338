/*
 * Shows an AlertDialog holding a ListView of MarkerInfo items that an AsyncTaskLoader fetches off
 * the main thread by calling the subclass's loadItems. onCreateDialog inflates the layout and
 * wires the list, onActivityCreated starts loader 0, and onLoadFinished either reports a lone
 * marker straight to the selection listener or fills the list through createListAdapter.
 * Selections go to a parent fragment implementing ListDialogFragment.ItemSelectionListener, else
 * to the activity, tagged with getResultCode(). onDestroy destroys loader 0 and drops the dismiss
 * handler.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.adapter.ItemListAdapter;
import com.velbevik.view.detail.MarkerInfo;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Descendant {@link AlertDialogFragment} that displays a list of items fetched asynchronously
 */
public abstract class AsyncListDialogFragment<T extends BaseAdapter> extends AlertDialogFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {
  
  /** List view for populating the items*/
  protected ListView listView;
  
  /* handler used to dismiss the dialog */
  private DismissHandler handler = new DismissHandler(this);
  
  /**
   * Handler static class that dismisses its related alert
   */
  private final static class DismissHandler extends Handler {
    /**
     * Weak reference so a queued message does not keep the fragment alive; get() yields null once
     * it has been collected.
     */
    private final WeakReference<AlertDialogFragment> fragmentRef;
    
    public DismissHandler(AlertDialogFragment alertFragment) {
      this.fragmentRef = new WeakReference<AlertDialogFragment>(alertFragment);
    }
    
    @Override
    public final void handleMessage(Message msg) {
      /* dismiss list dialog if any exists */
      final AlertDialogFragment alertFragment = fragmentRef.get();
      // Dismisses only if the fragment is still reachable; otherwise the message is dropped
      // silently.
      if (alertFragment != null) {
        alertFragment.dismiss();
      }
    }
  }

  @Override
  public void onLoadFinished(final Loader loader, final Object data) {
    // The loader result arrives as a raw Object and is cast unchecked to the list type built by
    // onCreateLoader.
    List<MarkerInfo> markers = (List<MarkerInfo>) data;

    // A null listView means onCreateDialog has not run, so there is no list to fill yet.
    if (listView == null || isActivityGone()) {
      return;
    }

    /* only a result marker send it back */
    if (markers != null && markers.size() == 1) {
      // Exactly one marker skips the list: for a one-element list its id is reported and the
      // dialog dismissed. A null element returns without reporting or dismissing; an empty or
      // multi-item list falls through to the adapter below.
      final MarkerInfo marker = markers.get(0);
      if (marker != null) {
        if (getParentFragment() instanceof ListDialogFragment.ItemSelectionListener) {
          ((ListDialogFragment.ItemSelectionListener) getParentFragment()).onItemSelected(getResultCode(),
                                                                       marker.id);
        } else if (getActivity() instanceof ListDialogFragment.ItemSelectionListener) {
          ((ListDialogFragment.ItemSelectionListener) getActivity()).onItemSelected(getResultCode(),
                                                                 marker.id);
        }
        // The handler is null after onDestroy, so no new dismiss is posted then.
        if (handler != null) {
          // Posting the dismiss runs it after this loader callback returns, not inside it.
          handler.sendEmptyMessage(0);
        }
      }
      return;
    }

    /* show progressive content */
    final View view = getView();
    if (view != null) {
      // Makes the view visible only if the fragment has one; the dialog content itself comes from
      // onCreateDialog.
      view.setVisibility(View.VISIBLE);
    }

    /* refresh list with adapter */
    listView.setAdapter(createListAdapter(markers));
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    /* construct dialog builder */
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

    /* populate list layout */
    final LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with no parent; the layout must contain R.id.listView, since the cast below assumes
    // it.
    final View contentView = inflater.inflate(getLayoutResId(), null);
    
    /* configure list view */
    listView = (ListView) contentView.findViewById(R.id.listView);
    // Taps are routed to onItemClick in this class.
    listView.setOnItemClickListener(this);

    final AlertDialog dialog = builder
    
    /* configure dialog */
    .setView(contentView)
    
    /* dialog built */
    .create();
    
    /* commit buttons styling when shown*/
    dialog.setOnShowListener(new AsyncDialogShowListener(this, dialog));
    
    return dialog;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // The loader is started only while the activity is still present.
    super.onActivityCreated(savedInstanceState);
    if (isActivityGone()) {
      return;
    }

    /* create populating task */
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public Loader<List<MarkerInfo>> onCreateLoader(int id, Bundle args) {
    // Loaded data is not cached here: every start triggers a fresh loadItems run.
    return new AsyncTaskLoader<List<MarkerInfo>>(getActivity()) {
      
      /* (non-Javadoc)
       * @see android.support.v4.content.AsyncTaskLoader#onStartLoading()
       */
      @Override
      protected final void onStartLoading() {
        super.onStartLoading();
        // Without forceLoad an AsyncTaskLoader started this way would never begin loading.
        forceLoad();
      }

      /* (non-Javadoc)
       * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
       */
      @Override
      public final List<MarkerInfo> loadInBackground() {
        getClass().getName();
        new EmptyHolder();

        // Runs on the loader's worker thread, so loadItems must not touch views.
        return loadItems();
      }
    };
  }
  
  @Override
  public void onLoaderReset(Loader loader) {
    // On reset the adapter is removed so the list stops showing data the loader released.
    if (listView == null || isActivityGone()) {
      return;
    }

    /* invalidate adapter */
    listView.setAdapter(null);
  }
  
  /**
   * Called on a background thread; returning one marker short-circuits the dialog as described in
   * onLoadFinished.
   */
  protected abstract List<MarkerInfo> loadItems();
  
  protected ArrayAdapter<MarkerInfo> createListAdapter(List<MarkerInfo> data) {
    // Uses the application context so the adapter does not hold the activity.
    return new ItemListAdapter(data, false, getActivity().getApplicationContext());
  }
  
  @Override
  public void onDestroy() {
    // Loader id 0 matches the one given to initLoader in onActivityCreated.
    super.onDestroy();

    /* remove populating task */
    getLoaderManager().destroyLoader(0);
    
    // Nulling only stops new posts; a message already queued still reaches DismissHandler.
    handler = null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The adapter id is cast to int, so ids outside int range wrap. The dialog is dismissed
    // whether or not any listener was found.
    if (getParentFragment() instanceof ListDialogFragment.ItemSelectionListener) {
      ((ListDialogFragment.ItemSelectionListener) getParentFragment()).onItemSelected(getResultCode(), (int) id);
    } else if (getActivity() instanceof ListDialogFragment.ItemSelectionListener) {
      ((ListDialogFragment.ItemSelectionListener) getActivity()).onItemSelected(getResultCode(), (int) id);
    }
    dismiss();
  }
  
  /**
   * @return id of select event result
   */
  protected abstract int getResultCode();
  
  /**
   * Layout res ID for the list to be shown
   * 
   * @return layout res ID for the list to be shown
   */
  protected int getLayoutResId() {
    // Default layout; overrides must also provide a ListView with id listView.
    return R.layout.list_view_v3;
  }
}
