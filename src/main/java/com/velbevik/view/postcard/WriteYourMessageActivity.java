/*
 * Builds the editor in startBackgroundServices: it inflates the layout, fills in any previous
 * text, focuses the field, hides the title and wires the back and send buttons. The result is set
 * just before finish on both paths, so the caller always gets either RESULT_CANCELED or RESULT_OK
 * with the text.
 */
package com.velbevik.view.postcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;

/**
 * Full-screen editor of a postcard's message. Starts from previous_message_key; send returns the
 * text as "mess" (request code 80 of PostCardFragment and AppNavigator.openWriteMessage), back
 * cancels.
 */
public class WriteYourMessageActivity extends BaseMtripActivity {

    /**
     * Set in startBackgroundServices; the send listener reads it at click time, so the text
     * returned is the latest edit.
     */
    private EditText messageView;

    @Override
    public final void handleBackButton() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.get_user_message_activity);
        messageView = (EditText) findViewById(R.id.messageET);
        String previous = getIntent().getStringExtra("previous_message_key");
        if (previous != null) {
            messageView.setText(previous);
            // Puts the cursor after the previous text, so typing continues it.
            messageView.setSelection(previous.length());
        }
        UiHelper.focusEditText(messageView);
        // The layout's title view is hidden on this screen.
        findViewById(R.id.titleGuidePoiRateActivity).setVisibility(View.GONE);
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button uses handleBackButton, so it cancels the same way.
                handleBackButton();
            }
        });
        findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // An empty editor sends an empty string, not null.
                data.putExtra("mess", messageView.getText().toString());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
}
