package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lybianspider.guide.libya.R;

/**
 * Base class for list {@link DialogFragment}s
 *
 * @param <T> type of {@link BaseAdapter}
 */
public abstract class ListDialogFragment<T extends BaseAdapter> extends AlertDialogFragment implements AdapterView.OnItemClickListener {

  /**
   * Interface for item selection result events
   */
  public interface ItemSelectionListener {
    /**
     * An item has been selected
     * 
     * @param reqId request id which the {@link DialogFragment}
     * used to be called
     * @param id selected item identifier
     */
    void onItemSelected(int reqId, int id);
  }
  
  /** {@link BaseAdapter} used for populating items*/
  protected T adapter;

  /**
   * Create dialog with the list and its adapter
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    /* construct dialog builder */
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

    /* populate list layout */
    LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View contentView = inflater.inflate(getLayoutResId(), null);
    
    /* configure list with adapter */
    final ListView itemList = (ListView) contentView.findViewById(R.id.listView);
    // For cursor subclasses the adapter is still empty here, so the count of one is only reached
    // by adapters filled at creation.
    adapter = createAdapter();
    
    /* only a result item */
    if (adapter != null && adapter.getCount() == 1) {
      /* hide list */
      contentView.setVisibility(View.INVISIBLE);
    } else {
      itemList.setAdapter(adapter);
      itemList.setOnItemClickListener(this);
    }

    final AlertDialog dialog = builder
    
    /* configure dialog */
    .setView(contentView)
    
    /* dialog built */
    .create();

    /* commit buttons styling when shown*/
    dialog.setOnShowListener(new AdapterShowListener(this, dialog));

    return dialog;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    /* only a result item send it back */
    if (adapter != null && adapter.getCount() == 1) {
      // Reports the one item as if it were picked, parent fragment first; the id is cast to int,
      // so ids above the int range are truncated.
      if (getParentFragment() instanceof ItemSelectionListener) {
        ((ItemSelectionListener) getParentFragment()).onItemSelected(getResultCode(), (int) adapter.getItemId(0));
      } else if (getActivity() instanceof ItemSelectionListener) {
        ((ItemSelectionListener) getActivity()).onItemSelected(getResultCode(), (int) adapter.getItemId(0));
      }
      dismiss();
    }
  }
  
  /*
   * (non-Javadoc)
   * @see android.support.v4.app.DialogFragment#onDestroy()
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    /* cleanup references */
    adapter = null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The row id, narrowed to int, is the selected item identifier.
    if (getParentFragment() instanceof ItemSelectionListener) {
      ((ItemSelectionListener) getParentFragment()).onItemSelected(getResultCode(), (int) id);
    } else if (getActivity() instanceof ItemSelectionListener) {
      ((ItemSelectionListener) getActivity()).onItemSelected(getResultCode(), (int) id);
    }
    dismiss();
  }

  /**
   * @return id of select event result
   */
  protected abstract int getResultCode();

  protected abstract T createAdapter();

  /**
   * Refresh adapter attached to list dialog
   */
  public final void notifyAdapterChanged() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
  
  /**
   * Layout res ID for the list to be shown
   * 
   * @return layout res ID for the list to be shown
   */
  protected int getLayoutResId() {
    return R.layout.list_view_v3;
  }

}
