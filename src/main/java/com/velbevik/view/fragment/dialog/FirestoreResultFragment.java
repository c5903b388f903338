package com.velbevik.view.fragment.dialog;

import com.velbevik.tools.AppUtils;

/**
 * {@link DialogResultHelper} that adds helper methods for firestore operations
 */
public class FirestoreResultFragment extends DialogResultHelper {

  /**
   * Check result and conditions from resultant objects
   * 
   * @param e resultant exception
   * @param result result from query
   * @return true if the activity is gone, an error occurred or the result is not valid, false otherwise
   */
  public final boolean checkResult(final Exception e, final com.google.firebase.firestore.d_2 result) {
    // True means the caller must stop; a gone activity is checked first so no error is reported
    // after the screen has closed.
    if (isActivityGone()) {
      return true;
    }
    if (e != null) {
      AppUtils.handleException(e, false);
      return true;
    }
    // A null result, or one whose c() is false, also counts as failure.
    if (result == null || !result.c()) {
      return true;
    }

    return false;
  }

  /**
   * Check only exception
   * 
   * @param e resultant exception
   * @return true if the activity is gone or an error occurred, false otherwise
   */
  public final boolean checkError(final Exception e) {
    if (isActivityGone()) {
      return true;
    }
    if (e != null) {
      AppUtils.handleException(e, false);
      return true;
    }

    return false;
  }

  /**
   * Common method to stop any registration
   * 
   * @param registration registration to stop if applicable
   */
  public static void stopListening(final com.google.firebase.firestore.n registration) {
    if (registration == null) {
      return;
    }
    // Null registrations are ignored, so this may be called for listeners that were never started.
    registration.a();
  }
}
