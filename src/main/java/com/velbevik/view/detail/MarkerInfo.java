/*
 * Holds what is shown for one map marker: a title, a subtitle, an id, visibility, a type, a
 * selected flag and a rank. Built from strings, type and rank start at -1 and it is unselected;
 * copied from a SearchItem, it starts selected.
 */
package com.velbevik.view.detail;

import com.velbevik.model.SearchItem;

public class MarkerInfo {
	public String title;
	public String subtitle;
	public int id;
	public boolean visible;
	public int type;
	public boolean selected;
	public int rank;

	public MarkerInfo(String title, String subtitle, int id) {
		this(title, subtitle, id, true);
	}

	public MarkerInfo(String title, String subtitle, int id, boolean visible) {
		this.title = title;
		this.subtitle = subtitle;
		this.id = id;
		this.visible = visible;
		type = -1;
		selected = false;
		rank = -1;
	}

	public MarkerInfo(boolean visible, SearchItem item, boolean selected) {
		this(visible, item);
		this.selected = selected;
	}

	/**
	 * A null item returns at once, so every field, including visible, keeps its Java default
	 * (null, 0, false).
	 */
	public MarkerInfo(boolean visible, SearchItem item) {
		if (item == null) {
			return;
		}
		title = item.label;
		subtitle = item.detail;
		id = item.id;
		this.visible = visible;
		type = item.kind;
		selected = true;
		rank = item.count;
	}

}
