/*
 * Binds a tappable root view to the first text view inside it, which serves as the label. A tap
 * asks the host whether editing is allowed and, if so, opens the city list dialog on the
 * activity's support fragment manager. The chosen title comes back through onActivityResult, which
 * writes it into the label, makes the label visible and notifies the host passed in that call.
 */
package com.velbevik.view.datepicker;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.dao.MtripDao;
import com.velbevik.view.fragment.dialog.CityListDialog;

/**
 * Presenter of the city-area filter button: shows the chosen title in the button's label and,
 * when the host allows editing, opens the city list on a tap. A result coming back through
 * onActivityResult with a "title" extra becomes the new label and is reported to the host.
 */
public class TitleEditor {

    /**
     * Host of a TitleEditor.
     */
    public interface TitleEditListener {
        /** The title changed; the host reloads what depends on it. */
        void onTitleChanged();

        /** Whether a title is shown. */
        boolean hasTitle();

        /** Whether a tap may change the title. */
        boolean canEdit();
    }

    /** Extra of the result intent holding the chosen title. */
    public static final String EXTRA_TITLE = "title";

    private final View root;
    private final TitleEditListener listener;
    private final TextView label;

    public TitleEditor(View root, MtripDao dao, boolean hasTitle, TitleEditListener listener) {
        this.root = root;
        this.listener = listener;
        this.label = findLabel(root);
        if (label != null) {
            // The label starts hidden when there is no title; setLabelText shows it again.
            label.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        }
        if (root != null) {
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSelection();
                }
            });
        }
    }

    private static TextView findLabel(View view) {
        // Searches depth first and returns the first text view in child order, or the root itself
        // if it is one; returns null when the tree has none.
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findLabel(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void openSelection() {
        // canEdit is asked at every tap, so the host can switch editing on or off at any time.
        if (listener == null || !listener.canEdit() || root == null) {
            return;
        }
        // Only an activity context gives a fragment manager here; with any other context the tap
        // does nothing.
        if (root.getContext() instanceof FragmentActivity) {
            CityListDialog.showDialog(((FragmentActivity) root.getContext()).getSupportFragmentManager());
        }
    }

    public final void setLabelText(String text) {
        if (label != null) {
            label.setText(text);
            label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a title chosen elsewhere: an OK result with a "title" extra becomes the label, and the
     * given host hears onTitleChanged.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data, TitleEditListener host) {
        // Only the result code and the title extra decide; any request code is accepted.
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra(EXTRA_TITLE)) {
            return;
        }
        setLabelText(data.getStringExtra(EXTRA_TITLE));
        if (host != null) {
            // The host passed to this call is told, not the listener given to the constructor.
            host.onTitleChanged();
        }
    }
}
