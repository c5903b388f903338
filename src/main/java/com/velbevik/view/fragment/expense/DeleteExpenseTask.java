/*
 * Deletes one expense on the server in the background and, only when the server reports success,
 * removes it from the local store through ExpenseHelper. Afterwards it recomputes the fragment's
 * total and starts a sync, unless the activity is gone or the delete did not succeed.
 */
package com.velbevik.view.fragment.expense;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.api.ExpenseApi;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.expense.Expense;
import com.velbevik.model.expense.ExpenseHelper;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.AppUtils;

final class DeleteExpenseTask extends AsyncTask {

	final ExpenseListFragment f;

	DeleteExpenseTask(ExpenseListFragment f) {
		this.f = f;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return run((Expense[]) params);
	}

	@Override
	protected void onPostExecute(Object res) {
		final Boolean result = (Boolean) res;
		super.onPostExecute(result);
		if (f.isActivityGone() || result == null) return;
		f.updateTotal();
		SyncLauncher.syncPois(f.getActivity().getApplicationContext());
	}

	private Boolean run(Expense... rows) {
		// Stays null unless the server call succeeds, so a failed call or an exception makes
		// onPostExecute skip the total refresh and the sync.
		Boolean success = null;
		try {
			final Context context = f.getActivity().getApplicationContext();
			final Expense row = rows[0];
			ApiResult result = ExpenseApi.deleteExpense(row.voyageId, row.serverId, context);

			if (result != null && result.isSuccess()) {
				ExpenseHelper.deleteExpense(f.getDaoService(), row);
				success = Boolean.TRUE;
			}
		} catch (Exception ex) {
			AppUtils.printStackTrace(ex, false);
		}
		return success;
	}
}
