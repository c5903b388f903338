/*
 * One instance, created on first use. poiForSaving keeps whatever was stored last, so the
 * receiving screen must read it before the dialog's onDestroy clears it.
 */
package com.velbevik.settings;

import com.velbevik.model.Poi;

/**
 * Hands a Poi from the add-a-place dialog to the locate-on-map screen, since the intent bundle
 * carries only strings and numbers. The dialog clears it in onDestroy.
 */
public final class SelectionHolder {

	private static SelectionHolder instance;

	public Poi poiForSaving;

	private SelectionHolder() {
	}

	public static SelectionHolder getInstance() {
		if (instance == null) {
			instance = new SelectionHolder();
		}
		return instance;
	}
}
