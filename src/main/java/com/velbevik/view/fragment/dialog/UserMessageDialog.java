/*
 * Full-screen dialog with an editable message field, a back button and a send button.
 * showUserMessage passes the title, an earlier message to prefill and a notify code through
 * arguments. onViewCreated applies them and gives the text field to UserMessageSendListener, which
 * returns the text together with that code.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.CommonUtils;

public class UserMessageDialog extends DialogResultHelper {
    /**
     * Receives the submitted text along with the notifyCode given to showUserMessage.
     */
    public interface UserMessageListener {
        void onMessageSubmitted(String message, int requestCode);
    }

    public static void showUserMessage(FragmentManager fm, String title, String previousMessage, int notifyCode) {
        // Closes any showing instance with the same tag, so only one message dialog is open at a
        // time.
        dismissByTag(fm, UserMessageDialog.class.toString());
        UserMessageDialog fragment = new UserMessageDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("title_key", title);
        args.putString("previous_message_key", previousMessage);
        // The notify code is stored under "facebook-session" and read back by the send listener as
        // the request code.
        args.putInt("facebook-session", notifyCode);
        fragment.setArguments(args);
        fragment.show(fm, UserMessageDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.get_user_message_activity, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EditText message = (EditText) view.findViewById(R.id.messageET);
        String previousMessage = getArguments().getString("previous_message_key");
        String title = getArguments().getString("title_key");
        // A null or empty title keeps the layout's default title text.
        if (!CommonUtils.isNullOrEmpty(title)) {
            ((TextView) view.findViewById(R.id.titleGuidePoiRateActivity)).setText(title);
        }
        // The earlier message is restored only when it holds text.
        if (!CommonUtils.isNullOrEmpty(previousMessage)) {
            message.setText(previousMessage);
        }
        view.findViewById(R.id.backBtn).setOnClickListener(new UserMessageBackListener(this));
        view.findViewById(R.id.sendBtn).setOnClickListener(new UserMessageSendListener(this, message));
    }
}
