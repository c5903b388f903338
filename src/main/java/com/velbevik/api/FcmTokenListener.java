/*
 * Completion callback for a Firebase instance-id task: on success it stores the returned token
 * under "UFT_WEROIGER" through setSecureString2, which is the key buildBindingPayload reads as the
 * address; a failed task stores nothing.
 */
package com.velbevik.api;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.velbevik.tools.AppSettings;

final class FcmTokenListener implements OnCompleteListener<InstanceIdResult>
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

	public FcmTokenListener(AppSettings prefs)
	{
		this.prefs = prefs;
	}
}
