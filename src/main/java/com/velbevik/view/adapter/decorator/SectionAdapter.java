/*
 * Describes how a sectioned RecyclerView adapter maps rows to sections for the header decorations.
 * Every method has a default, and the defaults chain, so overriding the lowest method of a group
 * is enough. For example, getHeaderIdForPosition goes through getItemId2, getSectionIndex,
 * getSectionForPosition and getPositionForSection to getHeaderId. With nothing overridden, the
 * adapter has no sections, no header rows, one column, an identity cursor mapping and no header
 * holder.
 */
package com.velbevik.view.adapter.decorator;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter whose rows fall into sections with header rows, as the section
 * decorations (sticky headers, grid spacing) read it. The adapters of the app name the same
 * things differently, so each group of equivalent methods falls back on one another and an
 * adapter overrides the name it uses: isHeader / isHeaderPosition / isSectionHeader,
 * hasSections / isSectionsEnabled / hasStickyHeaders / isStickyHeaderEnabled / isGroupingEnabled /
 * isSticky, onCreateHeaderViewHolder / onCreateViewHolder2, onBindHeaderViewHolder /
 * onBindViewHolder2, getHeaderIdForPosition / getItemId2, getSpanCount / getColumnCount,
 * getHeaderCount / getSectionCount.
 */
public interface SectionAdapter<VH extends RecyclerView.ViewHolder> {

    // ---- header rows

    /**
     * Makes the holder of a header row, used to draw the pinned header.
     */
    default VH onCreateHeaderViewHolder(ViewGroup parent) {
        // With nothing overridden the chain ends in null, which StickyHeaderViewProvider treats as
        // no header to draw.
        return onCreateViewHolder2(parent);
    }

    default VH onCreateViewHolder2(ViewGroup parent) {
        return null;
    }

    /**
     * Fills a header holder for the row at the adapter position.
     */
    default void onBindHeaderViewHolder(VH holder, int position) {
        onBindViewHolder2(holder, position);
    }

    default void onBindViewHolder2(VH holder, int position) {
    }

    default boolean isHeader(int position) {
        return isHeaderPosition(position);
    }

    default boolean isHeaderPosition(int position) {
        return isSectionHeader(position);
    }

    default boolean isSectionHeader(int position) {
        return false;
    }

    // ---- sections on or off

    default boolean hasSections() {
        return isSectionsEnabled();
    }

    default boolean isSectionsEnabled() {
        // Sections count as on when any one of the four flags is overridden to return true.
        return hasStickyHeaders() || isStickyHeaderEnabled() || isGroupingEnabled() || isSticky();
    }

    default boolean hasStickyHeaders() {
        return false;
    }

    default boolean isStickyHeaderEnabled() {
        return false;
    }

    default boolean isGroupingEnabled() {
        return false;
    }

    default boolean isSticky() {
        return false;
    }

    // ---- sections and their headers

    /**
     * Id of the header shown at the given section start (see getSectionIndex); rows of one
     * section share it.
     */
    default long getHeaderId(int position) {
        // By default the id is the section's start position, so all rows of one section share it
        // and different sections get different ids.
        return position;
    }

    /**
     * Id of the header of the section holding the row at the adapter position.
     */
    default long getHeaderIdForPosition(int position) {
        return getItemId2(position);
    }

    default long getItemId2(int position) {
        // Example: if row 7 lies in section 2 whose first row is 5, the result is getHeaderId(5),
        // which by default is 5.
        return getHeaderId(getSectionIndex(position));
    }

    /**
     * Adapter position where the section of the given row starts; the row's own position when the
     * adapter does not tell sections apart.
     */
    default int getSectionIndex(int position) {
        int section = getSectionForPosition(position);
        // With the default getSectionForPosition returning -1, every row counts as the start of
        // its own section.
        return section < 0 ? position : getPositionForSection(section);
    }

    /**
     * Section number of the row, or -1 when unknown.
     */
    default int getSectionForPosition(int position) {
        return -1;
    }

    /**
     * Adapter position of the first row of the section.
     */
    default int getPositionForSection(int section) {
        return section;
    }

    default long getSectionId(int position) {
        // The section number is widened to long, so it is -1 when the section is unknown.
        return getSectionForPosition(position);
    }

    /**
     * Position of the row counted from the first item of its section (its header not counted).
     */
    default int getPositionInSection(int position) {
        // Without sections, the position is already the index within the single list.
        if (!hasSections()) {
            return position;
        }
        int start = getSectionIndex(position);
        // A section start past the row is not used; the raw position is returned instead.
        if (start > position) {
            return position;
        }
        // The header row at the section start is skipped unless the row asked about is that start
        // itself. Example: with a header at 5, row 8 gives 8 - 5 - 1 = 2 and row 5 gives 0.
        // Math.max keeps the result from going below 0.
        int offset = start != position && isHeader(start) ? 1 : 0;
        return Math.max(0, position - start - offset);
    }

    default int getHeaderCount() {
        return getSectionCount();
    }

    default int getSectionCount() {
        return 0;
    }

    // ---- grid

    default int getSpanCount() {
        return getColumnCount();
    }

    default int getColumnCount() {
        return 1;
    }

    // ---- positions of a cursor behind the rows

    default int toAdapterPosition(int position) {
        return position;
    }

    default int toItemPosition(int position) {
        return position;
    }

    /**
     * Cursor row of the adapter position (header rows taken out).
     */
    default int toCursorPosition(int position) {
        return position;
    }

    default int getCursorPosition(int position) {
        // Delegates to toCursorPosition, so overriding that one method covers both names.
        return toCursorPosition(position);
    }

    /**
     * Id of the cursor row, or -1 when there is none.
     */
    default long getCursorItemIdAt(int position) {
        return -1L;
    }

    default long getStableItemId(int position) {
        // Delegates to getCursorItemIdAt, so overriding that one method covers both names.
        return getCursorItemIdAt(position);
    }
}
