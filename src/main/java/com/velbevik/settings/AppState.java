/*
 * One instance, created on the first getInstance call. The public fields start as null and false
 * and are written directly, so a value set by one screen stays until another screen overwrites it.
 */
package com.velbevik.settings;

import com.velbevik.types.GuideType;

/**
 * Process-wide screen state shared between screens that hand nothing through intents: what the
 * guide browser is open for (guideType, set by AppNavigator and the browse tasks, read by the
 * browser list/map screens), whether the add-a-place dialog edits an existing place (editing) and
 * whether a place is being created from an active trip (active). Lazy singleton, not synchronised;
 * the state is lost with the process.
 */
public final class AppState {

	private static AppState instance;

	public GuideType guideType;

	public boolean editing;

	public boolean active;

	private AppState() {
	}

	public static AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}
		return instance;
	}
}
