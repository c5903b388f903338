/*
 * Alert-dialog fragment that asks for a single line of text, such as an itinerary name.
 * newInstance puts the title, prefill text, input type and hint into the arguments. buildDialog
 * reads them back, wires the OK and Cancel listeners and the focus listener, and passes the
 * arguments to DialogShowListener to prefill the field once the dialog is shown.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class ItineraryNameDialog extends AlertDialogFragment {

    public static ItineraryNameDialog newInstance(String title) {
        // Uses an empty prefill and hint, and -1 as the input type, so the field keeps the
        // layout's own input type.
        return newInstance(title, "", -1, "");
    }

    public static ItineraryNameDialog newInstance(String title, String message, int inputType, String hint) {
        ItineraryNameDialog alertDialogFragment = new ItineraryNameDialog();
        Bundle args = new Bundle();
        args.putInt("facebook-session", 570139);
        args.putString("title_key", title);
        args.putString("KY_TEXT_VALUE", message);
        args.putInt("inputType", inputType);
        args.putString("hint", hint);
        alertDialogFragment.setArguments(args);
        return alertDialogFragment;
    }

    @Override
    protected final AlertDialog buildDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_itinerary_name, null);
        AppCompatEditText textET = (AppCompatEditText) view.findViewById(R.id.textET);
        Bundle args = getArguments();
        textET.setHint(args.getString("hint"));
        int inputType = args.getInt("inputType");
        // -1 means no override; any other value replaces the field's input type.
        if (inputType != -1) {
            textET.setInputType(inputType);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        builder.setPositiveButton(R.string.OK, new ItineraryNameOkListener(this, textET));
        builder.setNegativeButton(android.R.string.cancel, new ItineraryNameCancelListener(this));
        builder.setView(view);
        builder.setTitle(args.getString("title_key"));
        // The dialog reference is kept so the focus and show listeners can reach its window and
        // buttons.
        final AlertDialog dialog = builder.setMessage(args.getString("KY_TEXT")).create();
        textET.setOnFocusChangeListener(new SoftInputFocusListener(dialog));
        dialog.setOnShowListener(new DialogShowListener(this, dialog, args, textET));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The keyboard is hidden on every dismissal, including back presses that bypass both
        // button listeners.
        AppUtils.hideKeyboard(getActivity());
        super.onDismiss(dialog);
    }
}
