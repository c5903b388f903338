/*
 * Treats any intent with the package's .action.EVR action as filter-equal when this intent has a
 * component; otherwise it compares as a plain Intent.
 */
package com.velbevik.services;

import android.content.Intent;

final class ActionFilterIntent extends Intent {
	@Override
	public final boolean filterEquals(Intent intent) {
		if (intent == null) return false;
		if (getComponent() != null
				&& (getComponent().getPackageName() + ".action.EVR").equalsIgnoreCase(intent.getAction())) {
			return true;
		}
		return super.filterEquals(intent);
	}
}
