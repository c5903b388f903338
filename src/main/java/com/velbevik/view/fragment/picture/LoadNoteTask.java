/*
 * Loads a CaptionDialog's picture on a background thread, then on the main thread fills in the
 * dialog's date, time and caption views and wires its save button. It writes straight into the
 * dialog's package-private fields, so it has to run after onViewCreated has found dateView and
 * timeView. A load that throws is logged and treated like a missing picture, which dismisses the
 * dialog.
 */
package com.velbevik.view.fragment.picture;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.Picture;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class LoadNoteTask extends AsyncTask<Void, Void, Picture> {

	final CaptionDialog dialog;
	
	LoadNoteTask(CaptionDialog d) {
		super();
		this.dialog = d;
	}

	@Override
	protected final Picture doInBackground(Void... params) {
		return fetchEntry();
	}

	@Override
	protected final void onPostExecute(Picture entry) {
		super.onPostExecute(entry);

		// If the dialog's activity is gone by now, the result is dropped and no view is touched.
		if (dialog.isActivityGone()) return;

		if (entry == null) {
			dialog.dismiss();
			return;
		}
		// Setting entry here is what turns on the date and time tap handlers and the picker
		// callbacks.
		dialog.entry = entry;

		final Activity a = dialog.getActivity();
		final Context context = a.getApplicationContext();
		Date now = Calendar.getInstance().getTime();
		
		// If reading or applying the app formats throws, both labels fall back to the current date
		// and time in fixed patterns in the app's locale.
		try {
			dialog.dateFormat = AppUtils.getDateFormat(context);
			dialog.timeFormat = AppUtils.getTimeFormat(context);
			if (dialog.entry.getLocalTime()!=null) {
				dialog.dateView.setText(AppUtils.formatDate("EEEE MMM. d H:mm", dialog.entry.getLocalTime(), dialog.dateFormat, context));
				dialog.timeView.setText(String.format(" - %s", AppUtils.formatDate("EEEE MMM. d H:mm", dialog.entry.getLocalTime(), dialog.timeFormat, context)));
			} else {
				dialog.dateView.setText(dialog.dateFormat.format(now));
				dialog.timeView.setText(String.format(" - %s", dialog.timeFormat.format(now)));
			}
		} catch (Exception e) {
			final Locale locale = AppSettings.getLocale(context);
			dialog.dateView.setText(new SimpleDateFormat("EEEE MMM. d", locale).format(now));
			dialog.timeView.setText(String.format(" - %s", new SimpleDateFormat("H:mm", locale).format(now)));
		}

		final EditText captin = (EditText)dialog.getView().findViewById(R.id.noteET);

		if (entry.caption!=null)
			captin.setText(entry.caption);
		captin.setTypeface(FontProvider.getFourthArabicFont(a.getApplicationContext()));

		dialog.getView().findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v) {
				if (dialog.entry!=null) {
					// The parent fragment is tried before the activity; with no listener on
					// either, the text is discarded and the dialog still closes.
					if (dialog.getParentFragment() instanceof CaptionDialog.OnNoteSavedListener) {
						((CaptionDialog.OnNoteSavedListener)dialog.getParentFragment()).onNoteSaved(dialog.dataKey, captin.getText().toString(), dialog.entry.getTimeMillis());
					} else if (dialog.getActivity() instanceof CaptionDialog.OnNoteSavedListener) {
						((CaptionDialog.OnNoteSavedListener)dialog.getActivity()).onNoteSaved(dialog.dataKey, captin.getText().toString(), dialog.entry.getTimeMillis());
					}
				}
				dialog.dismiss();
			}
		});
	}

	private Picture fetchEntry() {
		try {
			return dialog.loadEntry();
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return null;
	}
}
