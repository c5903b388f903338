/*
 * Keeps one selected position in a list and mirrors it into an optional text view and two optional
 * step buttons. The constructor wires both buttons to select with the index one lower or higher,
 * then draws the first state. Every later change goes through select, which updates the index and
 * redraws. showSelection is the single place that writes the text and recomputes both buttons. The
 * colour hooks let subclasses restyle the buttons that are text views.
 */
package com.velbevik.view.component.pager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Steps through a list with previous and next buttons and shows the selected item's text in a
 * text view (so a TextWatcher on it hears each change). The buttons show the active colour while
 * a step in their direction is possible and the inactive colour at the ends.
 */
public class ItemPicker<T> {

    private final List<T> items;
    private final View previousButton;
    private final View nextButton;
    private final TextView textView;
    /**
     * Always inside 0..size-1 for a non-empty list, and stays 0 when the list is null or empty, so
     * the item must be read through getSelectedItem and not by indexing directly.
     */
    private int selectedIndex;

    /**
     * An index outside the list selects the first item.
     */
    public ItemPicker(List<T> items, View previousButton, View nextButton, int selectedIndex, TextView textView) {
        this.items = items;
        this.previousButton = previousButton;
        this.nextButton = nextButton;
        this.textView = textView;
        // Example: with three items, 5 or -1 become 0 while 2 is kept.
        this.selectedIndex = (items == null || selectedIndex < 0 || selectedIndex >= items.size()) ? 0 : selectedIndex;
        if (previousButton != null) {
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(ItemPicker.this.selectedIndex - 1);
                }
            });
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(ItemPicker.this.selectedIndex + 1);
                }
            });
        }
        showSelection();
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final T getSelectedItem() {
        // Guards the null or empty list, where selectedIndex is 0 but there is no item to fetch.
        return items == null || items.isEmpty() ? null : items.get(selectedIndex);
    }

    /**
     * Selects the item at the index; an index outside the list is ignored.
     */
    public final void select(int index) {
        // Re-selecting the current index returns early, so the text view is not rewritten and a
        // watcher on it hears nothing.
        if (items == null || index < 0 || index >= items.size() || index == selectedIndex) {
            return;
        }
        selectedIndex = index;
        showSelection();
    }

    private void showSelection() {
        if (textView != null) {
            T item = getSelectedItem();
            textView.setText(item == null ? "" : item.toString());
        }
        int count = items == null ? 0 : items.size();
        updateButton(previousButton, selectedIndex > 0);
        // With three items at index 2, next is disabled because 2 < 2 fails. With an empty or null
        // list count-1 is -1, so both buttons end up disabled.
        updateButton(nextButton, selectedIndex < count - 1);
    }

    private void updateButton(View button, boolean active) {
        if (button == null) {
            return;
        }
        button.setEnabled(active);
        if (button instanceof TextView) {
            Context context = button.getContext();
            ((TextView) button).setTextColor(active ? getActiveColor(context) : getInactiveColor(context));
        }
    }

    /**
     * Colour of a button that can step.
     */
    protected int getActiveColor(Context context) {
        return darkGreyColor(context);
    }

    /**
     * Colour of a button at the end of the list.
     */
    protected int getInactiveColor(Context context) {
        return lightGreyColor(context);
    }

    protected int darkGreyColor(Context context) {
        return Color.DKGRAY;
    }

    protected int lightGreyColor(Context context) {
        return Color.LTGRAY;
    }
}
