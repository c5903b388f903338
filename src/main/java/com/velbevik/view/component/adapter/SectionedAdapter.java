/*
 * Shows cursor rows in a RecyclerView with section header rows interleaved and an optional footer
 * row at the end. The section layout comes from a SparseArray of SectionInfo set by the caller.
 * The number of header rows counted in getItemCount is read from the cursor's SECTION_COUNT column
 * when a cursor is swapped in. Adapter positions are mapped to view types, cached per position,
 * and to cursor rows by walking the sections in index order. Sections must be set before enabling
 * them, and enabling must come before swapCursor for the header count to be read.
 */
package com.velbevik.view.component.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.tools.AppUtils;
import com.velbevik.view.adapter.decorator.SectionAdapter;
import com.velbevik.view.component.list.CursorRecyclerAdapter;

public abstract class SectionedAdapter<VH extends RecyclerView.ViewHolder>
        extends CursorRecyclerAdapter<VH>
        implements SectionAdapter<VH> {
    /**
     * getItemId looks header positions up among this array's keys, while the position walks read
     * its values in index order.
     */
    private SparseArray<SectionInfo> sections;
    /**
     * Number of header rows added to getItemCount, taken from the cursor in swapCursor rather than
     * from sections.size().
     */
    private int sectionCount;
    private boolean sectionsEnabled;
    private boolean hasSectionHeaders;
    /**
     * Caches the computed section view type of each position; -1 marks "not computed", a value no
     * computed type uses.
     */
    private final SparseIntArray viewTypeCache;
    private boolean footerEnabled;
    private boolean loadingMore;
    private int spanCount;
    private boolean showEmptySections;
    private static final int EMPTY_SECTION_VIEW_TYPE = -1001;
    private static final int SECTION_VIEW_TYPE = -1000;

    public static final class SectionInfo {
        int itemCount;
        int startPosition;

        public SectionInfo(int itemCount, int startPosition) {
            this.itemCount = itemCount;
            this.startPosition = startPosition;
        }
    }

    public SectionedAdapter() {
        this(null, 1);
    }

    public SectionedAdapter(Cursor cursor, int spanCount) {
        super(cursor);
        this.viewTypeCache = new SparseIntArray();
        this.showEmptySections = false;
        this.sectionsEnabled = false;
        this.footerEnabled = false;
        this.loadingMore = false;
        this.sections = new SparseArray();
        this.sectionCount = 0;
        this.spanCount = spanCount;
    }

    /**
     * Replaces the layout and drops cached view types, but leaves sectionsEnabled as it was. The
     * old array is cleared first, so passing the array already held empties it.
     */
    public final void setSections(SparseArray<SectionInfo> sections) {
        if (this.sections != null) {
            this.sections.clear();
        }

        if (this.viewTypeCache != null) {
            this.viewTypeCache.clear();
        }

        this.sections = sections;
    }

    public final void setFooterEnabled(boolean footerEnabled) {
        this.footerEnabled = footerEnabled;
    }

    private boolean isFooterPosition(int position) {
        return this.footerEnabled && position == this.getItemCount() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        // View types: -1003 for the footer, 0 for a header, 1001 for a cursor row.
        if (this.isFooterPosition(position)) {
            return -1003;
        } else {
            return this.isSectionHeader(position) ? 0 : 1001;
        }
    }

    protected boolean isSectionSupported() {
        return true;
    }

    /**
     * Before section i come i headers and the items of earlier sections, so its header sits at
     * offset + index; for item counts 3 and 2 the headers are at 0 and 4. A match gives
     * SECTION_VIEW_TYPE, or EMPTY_SECTION_VIEW_TYPE for an empty section when those are shown.
     * Reaching a section whose startPosition lies past position, or the last section, gives -1002,
     * meaning not a header.
     */
    private int computeSectionViewType(int position) {
        int offset = 0;
        int index = 0;

        for (int size = this.sections.size(); index < size; ++index) {
            SectionInfo sectionInfo = this.sections.valueAt(index);
            int itemCount = sectionInfo.itemCount;
            if (position == offset + index) {
                return this.showEmptySections && itemCount <= 0 ? EMPTY_SECTION_VIEW_TYPE : SECTION_VIEW_TYPE;
            }
            if (sectionInfo.startPosition > position || index == this.sections.size() - 1) {
                return -1002;
            }

            offset += itemCount;
        }
        return -1002;
    }

    public final void clearLoadingMore() {
        this.loadingMore = false;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // With sections or a footer enabled, binding skips the base class and bindView receives
        // the adapter position, not a cursor position.
        if(!sectionsEnabled && !footerEnabled) {
            super.onBindViewHolder(holder, position);
        } else {
            bindView(holder, getCursor(), position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (this.footerEnabled && position == this.getItemCount() - 1) {
            return -4004252L;
        }

        if (this.isSectionHeader(position)) {
            // Header ids count down from Integer.MAX_VALUE by the header's index among the keys of
            // sections.
            return (long) (2147483647 - this.sections.indexOfKey(position));
        }

        return super.getItemId(this.toCursorPosition(position));
    }

    @Override
    public final long getCursorItemIdAt(int position) {
        Cursor cursor = this.getCursor();
        AppUtils.logTrace();
        // Returns -1001 when the cursor cannot move to the row.
        return cursor.moveToPosition(position) ? this.getItemIdFromCursor(cursor) : -1001L;
    }

    protected abstract long getItemIdFromCursor(Cursor cursor);

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        if (!this.sectionsEnabled) {
            return count + 0 + (this.footerEnabled ? 1 : 0);
        } else {
            return count + this.sectionCount + 0 + (this.footerEnabled ? 1 : 0);
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (this.sectionsEnabled) {
            int count;
            // Reads SECTION_COUNT from the current row, moving an unpositioned cursor to its first
            // row. A null or empty cursor, or a missing column, gives 0, and a negative count is
            // clamped to 0. With sections disabled, the previous count is kept.
            if (this.sectionsEnabled && cursor != null && cursor.getCount() > 0) {
                if (cursor.getPosition() == -1) {
                    cursor.moveToFirst();
                }

                int columnIndex = cursor.getColumnIndex("SECTION_COUNT");
                if (-1 != columnIndex) {
                    count = cursor.getInt(columnIndex);
                } else {
                    count = 0;
                }
            } else {
                count = 0;
            }

            this.sectionCount = Math.max(0, count);
            this.hasSectionHeaders = this.sectionCount > 0;
        }

        return super.swapCursor(cursor);
    }

    @Override
    public final boolean isSectionHeader(int position) {
        if (this.sectionsEnabled && !this.isFooterPosition(position)) {
            // Computes a position's type only once, until setSections or releaseCursor clears the
            // cache.
            int viewType = this.viewTypeCache.get(position, -1);
            if (viewType == -1) {
                viewType = this.computeSectionViewType(position);
                this.viewTypeCache.put(position, viewType);
            }

            // An empty section's row counts as a header only while showEmptySections is set.
            if (viewType == EMPTY_SECTION_VIEW_TYPE && !this.showEmptySections) {
                return false;
            } else {
                return viewType != -1002;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int getCursorPosition(int position) {
        return this.toCursorPosition(position);
    }

    @Override
    public final int toCursorPosition(int position) {
        if (!this.sectionsEnabled) {
            return position;
        } else {
            int index = 0;

            for (int offset = 0; index < this.sections.size(); ++index) {
                SectionInfo sectionInfo = this.sections.valueAt(index);
                if (position == offset + index) {
                    return position - (index - 1) - 1;
                }

                if (sectionInfo.startPosition > position) {
                    return position - (index - 1) - 1;
                }

                if (index == this.sections.size() - 1) {
                    return position - index - 1;
                }

                offset += sectionInfo.itemCount;
            }

            return position;
        }
    }

    @Override
    public final boolean isSectionsEnabled() {
        return this.sectionsEnabled;
    }

    public final void setSectionsEnabled(boolean enabled) {
        // Stays false unless isSectionSupported holds and sections is non-empty, so call
        // setSections first.
        this.sectionsEnabled = enabled && this.isSectionSupported() && this.sections != null && this.sections.size() > 0;
    }

    @Override
    public final long getStableItemId(int position) {
        return this.getCursorItemIdAt(position);
    }

    @Override
    public final int getSpanCount() {
        return this.spanCount;
    }

    @Override
    public final void releaseCursor() {
        if (this.sections != null) {
            this.sections.clear();
        }

        if (this.viewTypeCache != null) {
            this.viewTypeCache.clear();
        }

    }

    /**
     * The cursor placed on the row shown at the adapter position (section headers skipped), or
     * null without data.
     */
    public final Object getItem(int position) {
        return getItem2(toCursorPosition(position));
    }

    /**
     * Holder of a section header row (view type 0); adapters with headers make it. The adapters
     * name it createHeaderHolder or createSectionHeaderViewHolder (bindHeader / bindSectionHeader):
     * each falls back on the other.
     */
    public VH createHeaderHolder(ViewGroup parent) {
        return createSectionHeaderViewHolder(parent);
    }

    public VH createSectionHeaderViewHolder(ViewGroup parent) {
        return null;
    }

    /** Fills a section header from the cursor row that starts the section. */
    public void bindHeader(VH holder, int cursorPosition) {
        bindSectionHeader(holder, cursorPosition);
    }

    public void bindSectionHeader(VH holder, int cursorPosition) {
    }

    /** Holder of the row of a section without items; null shows nothing. */
    public RecyclerView.ViewHolder createEmptyViewHolder(ViewGroup parent) {
        return null;
    }

    public void bindEmptyViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    /** The pinned header of the section decorations is the adapter's header row. */
    @Override
    public VH onCreateViewHolder2(ViewGroup parent) {
        return createHeaderHolder(parent);
    }

    @Override
    public void onBindViewHolder2(VH holder, int position) {
        // A pinned header binds from the cursor row its position translates to, which is the first
        // row of its section.
        bindHeader(holder, toCursorPosition(position));
    }

    /**
     * Makes the row span every column of a StaggeredGridLayoutManager, at full width and wrapped
     * height.
     */
    public static final class FullSpanViewHolder extends RecyclerView.ViewHolder {
        public FullSpanViewHolder(View view) {
            super(view);
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(true);
            view.setLayoutParams(layoutParams);
        }
    }
}
