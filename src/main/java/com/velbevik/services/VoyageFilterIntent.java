/*
 * When a component is set, only intents with the package's .action.EVR action can match. Among
 * those, a shared positive VOYAGE_ID extra matches; otherwise the normal Intent comparison
 * decides.
 */
package com.velbevik.services;

import android.content.Intent;

final class VoyageFilterIntent extends Intent{
	@Override
	public final boolean filterEquals(Intent intent) {
		if (intent == null) return false;
		if (getComponent() != null 
				&& !(getComponent().getPackageName() + ".action.EVR").equalsIgnoreCase(intent.getAction())) {
			return false;
		}
		int rid = intent.getIntExtra("VOYAGE_ID", -1);
		int uid = getIntExtra("VOYAGE_ID", -1);
		if(rid > 0 && rid == uid)
			return true;
		return super.filterEquals(intent);
	}
}
