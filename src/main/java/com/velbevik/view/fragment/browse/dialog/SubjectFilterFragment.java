/*
 * Reuses the date filter dialog for options listed by a subject key. newInstance stores the
 * subject as a String argument and shows the dialog, and queryItems reads it back to query items
 * by key, while loading, tapping and reporting work as in DateFilterFragment.
 */
package com.velbevik.view.fragment.browse.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.CityAreaModel;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class SubjectFilterFragment extends DateFilterFragment {

	public static void newInstance(FragmentManager fragmentManager, String subject) {
		//remove previous instance
		DialogResultHelper.dismissByTag(fragmentManager, SubjectFilterFragment.class.toString());
		//and show a new one
		SubjectFilterFragment subjectWV = new SubjectFilterFragment();
		Bundle arguments = new Bundle();
		// A String under the same key where the parent stores an int; only queryItems reads this
		// key, and the override below reads it as a String.
		arguments.putString("KY_CURRENT_SUBJECT", subject);
		subjectWV.setArguments(arguments);
		subjectWV.show(fragmentManager, SubjectFilterFragment.class.toString());
	}
	@Override
	protected final Cursor queryItems() { return CityAreaModel.queryItemsByKey(MtripDao.getInstance(getActivity().getApplicationContext()), getArguments().getString("KY_CURRENT_SUBJECT")); }
}
