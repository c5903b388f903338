/*
 * A static show replaces any open info page with a new full-screen one that carries the text in
 * its arguments; InfoPage reads the text back when its view is built and renders it as HTML.
 */
package com.velbevik.view.fragment.travel;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

/**
 * Shows the information text of a voyage stop (its HTML, links followable) full screen.
 */
public final class TravelInfoDialog {

    private TravelInfoDialog() {
    }

    public static void show(FragmentManager fm, String info) {
        // The tag is the Class.toString of InfoPage, the word class followed by its full name; it
        // is used for both the lookup and show, so the two match.
        DialogResultHelper.dismissByTag(fm, InfoPage.class.toString());
        InfoPage dialog = new InfoPage();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // Held in the arguments, which survive re-creation, so the text comes back with the
        // dialog.
        args.putString("mess", info);
        dialog.setArguments(args);
        dialog.show(fm, InfoPage.class.toString());
    }

    /** The dialog itself. */
    public static class InfoPage extends DialogResultHelper {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.travel_info_dialog, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            TextView infoView = (TextView) view.findViewById(R.id.infoTV);
            String info = getArguments() != null ? getArguments().getString("mess") : null;
            // Newlines become <br> before parsing, because HTML ignores plain line breaks, so a\nb
            // shows as two lines; a missing message shows an empty text.
            infoView.setText(info == null ? "" : Html.fromHtml(info.replace("\n", "<br>")));
            // Without this, links in the text would be shown but would not respond to taps.
            infoView.setMovementMethod(LinkMovementMethod.getInstance());
            view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
