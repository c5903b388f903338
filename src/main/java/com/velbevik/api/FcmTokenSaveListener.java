/*
 * Completion callback for a Firebase instance-id task that behaves the same as FcmTokenListener,
 * storing a successful token under "UFT_WEROIGER"; unregisterBinding uses it when no address is
 * stored yet.
 */
package com.velbevik.api;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.velbevik.tools.AppSettings;

final class FcmTokenSaveListener implements OnCompleteListener<InstanceIdResult>
{
	private final AppSettings prefs;
	
	@Override
	public final void onComplete(Task<InstanceIdResult> task)
	{
		AppSettings prefs = this.prefs;

		if (task.isSuccessful())
		{
			String token = task.getResult().getToken();
			prefs.setSecureString2("UFT_WEROIGER", token);
		}
	}

	public FcmTokenSaveListener(AppSettings prefs)
	{
		this.prefs = prefs;
	}
}
