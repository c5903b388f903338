/*
 * Asks the server to email the expense report for the voyage, address and language held in an
 * ExportData, then tells the user through a snackbar whether it worked and restores the fragment's
 * send button. It is started either straight from the export step when there are no receipts, or
 * by UploadListener once the receipts archive upload completes.
 */
package com.velbevik.view.fragment.expense;

import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;

import com.lybianspider.guide.libya.R;
import com.velbevik.api.ExpenseApi;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.AppUtils;

final class SendExpenseReportTask extends AsyncTask {
	final ExpenseListFragment f;
	final ExpenseListFragment.ExportData data;

	SendExpenseReportTask(ExpenseListFragment f, ExpenseListFragment.ExportData data) {
		this.f = f;
		this.data = data;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return run();
	}

	@Override
	protected void onPostExecute(Object result) {
		ApiResult<String> res = (ApiResult<String>) result;
		super.onPostExecute(res);
		if (f.isActivityGone()) return;
		try {
			if (res == null || !res.isSuccess()) {
				Snackbar.make(f.coordinatorLayout,
						f.getString(R.string.There_was_an_error_while_sending_your_expense_report),
						Snackbar.LENGTH_SHORT).show();

			} else {
				Snackbar.make(f.coordinatorLayout,
						f.getString(R.string.The_expense_report_has_been_sent),
						Snackbar.LENGTH_SHORT).show();

			}
			// The button is restored after both outcomes, so a failed send can be tried again.
			if (f.sendButton != null) {
				f.sendButton.showButton();
			}

		} catch (Exception ex) {
			AppUtils.printStackTrace(ex, false);
		}
	}

	private ApiResult<String> run() {
		// Left null if the call throws, which onPostExecute reports as an error.
		ApiResult<String> result = null;
		try {
			Context context = f.getActivity().getApplicationContext();
			result = ExpenseApi.sendExpensesToEmail(data.voyageId, data.email,
					data.language, context);
		} catch (Exception ex) {
			AppUtils.printStackTrace(ex, false);
		}
		return result;
	}

}
