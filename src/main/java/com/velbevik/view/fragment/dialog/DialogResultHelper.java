package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velbevik.tools.AppUtils;

/**
 * A {@link LocationFragment} implementation providing helper methods for
 * notifying result listeners of dialog fragments
 */
public class DialogResultHelper extends LocationFragment {
  
  /**
   * An interface for callbacks to implement by the parent fragment or activity
   */
  public interface ResultListener {
    /**
     * A new result with data string related to request id
     * 
     * @param id request id stored in the fragment arguments
     * @param data result data string
     * @param custData custom data object stored in the fragment arguments
     */
    void onResult2(int id, String data, Object custData);
    
    /**
     * The dialog has been accepted
     * 
     * @param id request id stored in the fragment arguments
     * @param data data stored in the fragment arguments
     * @param custData custom data object stored in the fragment arguments
     */
    void onAccepted(int id, String data, Object custData);
    
    /**
     * The dialog has been dismissed.
     * 
     * @param id request id stored in the fragment arguments
     */
    void onDismissed(int id);
  }
  
  
  /**
   * Dismiss the loading dialog if exists
   * 
   * @param fm FragmentManager
   */
  public static void dismissLoading(final FragmentManager fm) {
    // Loading dialogs are shown under the fixed tag "loading", which this dismisses.
    dismissByTag(fm, "loading");
  }
  
  /**
   * Dismiss any related dialogs using tag as key
   * 
   * @param fm FragmentManager
   * @param tag tag key for dialog
   */
  public static void dismissByTag(final FragmentManager fm, final String tag) {
    // Exceptions are caught and logged, for example committing after state is saved, so dismissal
    // never crashes the caller.
    try {
      final FragmentTransaction transaction = fm.beginTransaction();
    
      /* remove if an old fragment exists */
      final Fragment old = fm.findFragmentByTag(tag);
      if (old != null) {
        transaction.remove(old);
      }
      // The transaction is committed even when nothing was found, which is an empty no-op.
      transaction.commit();
    } catch (final Exception e) {
      AppUtils.handleException(e, false);
    }
  }
  
  /**
   * Send result back to notify fragment-listener
   * 
   * @param f fragment to notify
   */
  public static void notifyResult(final Fragment f) {
    if (f == null) {
      return;
    }
    final Bundle args = f.getArguments();
    if (args == null) {
      return;
    }
    
    final String tag = args.getString("KY_DATA");
    // Sends back the data string stored under "KY_DATA" as the result; it is null when that key is
    // absent.
    notifyResultWith(f, tag);
  }
  
  /**
   * Send result back to notify fragment listener
   * 
   * @param f fragment to notify
   * @param data result data string
   */
  public static void notifyResultWith(final Fragment f, final String data) {
    if (f == null) {
      return;
    }
    final Bundle args = f.getArguments();
    if (args == null) {
      return;
    }

    /* send result back to listener */
    if (f.getParentFragment() instanceof ResultListener) {
      ((ResultListener) f.getParentFragment()).onResult2(args.getInt("facebook-session"), data, args.get("KY_CUST_DATA"));
    } else if (f.getActivity() instanceof ResultListener) {
      ((ResultListener) f.getActivity()).onResult2(args.getInt("facebook-session"), data, args.get("KY_CUST_DATA"));
    }
  }
  
  /**
   * Send result back to notify parent listener
   * 
   * @param f fragment to notify
   */
  public static void notifyAccepted(final Fragment f) {
    if (f == null) {
      return;
    }
    final Bundle args = f.getArguments();
    if (args == null) {
      return;
    }

    /* send accepted back to listener */
    if (f.getParentFragment() instanceof ResultListener) {
      ((ResultListener) f.getParentFragment()).onAccepted(args.getInt("facebook-session"),
                                                          args.getString("KY_DATA"), args.get("KY_CUST_DATA"));
    } else if (f.getActivity() instanceof ResultListener) {
      ((ResultListener) f.getActivity()).onAccepted(args.getInt("facebook-session"), args.getString("KY_DATA"),
                                                    args.get("KY_CUST_DATA"));
    }
  }
  
  @Override
  public void onDismiss(final DialogInterface dialog) {
    // The base dismiss runs first, then listeners are told, using the same parent-before-activity
    // order as the result helpers.
    super.onDismiss(dialog);
    final Bundle args = getArguments();
    if (args == null) {
      return;
    }

    /* send dismiss back to fragment listener */
    if (getParentFragment() instanceof ResultListener) {
      ((ResultListener) getParentFragment()).onDismissed(args.getInt("facebook-session"));
    } else if (getActivity() instanceof ResultListener) {
      ((ResultListener) getActivity()).onDismissed(args.getInt("facebook-session"));
    }
  }

  /* (non-Javadoc)
   * @see com.velbevik.view.fragment.dialog.LocationFragment#isReceiverEnabled()
   */
  @Override
  public boolean isReceiverEnabled() {
    // This helper never listens for location updates, so the location callback stays empty.
    return false;
  }

  /* (non-Javadoc)
   * @see com.velbevik.view.fragment.dialog.LocationFragment#onLocationResult(int, int, android.location.Location)
   */
  @Override
  public void onLocationResult(int errorCode, int reqId, Location location) {
  }

}
