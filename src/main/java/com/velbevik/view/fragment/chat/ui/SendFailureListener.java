/*
 * Logs any exception from the message write through AppUtils.logException with false as the second
 * argument; nothing else happens.
 */
package com.velbevik.view.fragment.chat.ui;

import com.google.android.gms.tasks.OnFailureListener;
import com.velbevik.tools.AppUtils;

final class SendFailureListener implements OnFailureListener {

    final SendClickListener sender;

    SendFailureListener(SendClickListener sender) {
        this.sender = sender;
    }

    @Override
    public void onFailure(Exception exception) {
        AppUtils.logException(exception, false);
    }
}
