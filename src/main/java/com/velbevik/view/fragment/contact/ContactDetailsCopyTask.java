/*
 * Copies a detail row's text to the system clipboard on a background thread and disables the
 * tapped view while the copy runs. onPreExecute disables the view, doInBackground calls copyText,
 * and onPostExecute re-enables the view only when the copy returned true and the adapter's owner
 * screen is still present.
 */
package com.velbevik.view.fragment.contact;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.AsyncTask;
import android.view.View;

import com.velbevik.tools.AppUtils;

 final class ContactDetailsCopyTask extends AsyncTask {
		final ContactDetails.DetailAdapter adapter;
		final ContactDetails.DetailViewHolder holder;
		final ClipboardManager clipboard;
		final View view;

		ContactDetailsCopyTask(ContactDetails.DetailAdapter adapter, ContactDetails.DetailViewHolder holder, ClipboardManager clipboard, View view) {
			this.adapter = adapter;
			this.holder = holder;
			this.clipboard = clipboard;
			this.view = view;
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			return copyText();
		}

		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute((Boolean)result);
			if (!adapter.owner.isActivityGone() && result != null && (Boolean)result){
				view.setEnabled(true);
			}
		}

		private Boolean copyText() {
			try {
				ClipData clip = ClipData.newPlainText("text", holder.text);
				clipboard.setPrimaryClip(clip);
				return true;
			} catch (Exception ex) {
				// Any exception from building or setting the clip is logged and turned into false,
				// so onPostExecute does not re-enable the view.
				AppUtils.logException(ex, false);
			}
			return false;
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			view.setEnabled(false);
		}
	}
