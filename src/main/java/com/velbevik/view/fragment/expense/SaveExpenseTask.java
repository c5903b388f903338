/*
 * Saves the edited expense for a WaitingButton. shouldRun checks the form fields and sets an error
 * on the first invalid one. compute copies the form into fragment.expense, stores a picked photo
 * as a local receipt file and writes the expense to the database, returning an ApiResult.
 * isSuccess receives that result. It shows errors, or tells the host directly when there is no
 * receipt. Otherwise it uploads the receipt to S3 and tells the host once the transfer completes.
 */
package com.velbevik.view.fragment.expense;

import android.content.Context;
import android.support.design.widget.Snackbar;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.network.http.ApiResult;
import com.velbevik.dao.JournalDao;
import com.velbevik.model.expense.ExpenseHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.S3Uploader;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/*
 * create/update an expense in db, then upload its picture
 * */
final class SaveExpenseTask implements WaitingButton.WaitingTask {
    final ExpenseEditFragment fragment;

    SaveExpenseTask(ExpenseEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean isSuccess(Object response) {
        // The response is the ApiResult returned by compute.
        return handleSaveResult((ApiResult) response);
    }

    @Override
    public void onStart() {
    }

    @Override
    public Object compute() {
        return saveExpense();
    }

    @Override
    public boolean shouldRun() {
        try {
            // The amount must parse as a double of at least 1.0. For example, "0.5" is rejected,
            // and a non-number such as "abc" throws and is caught below with the same error.
            if (AppUtils.isTextEmpty(fragment.amountView.getText()) || Double.valueOf(fragment.amountView.getText().toString()) < 1.0) {
                fragment.amountView.setError(fragment.getString(R.string.Please_fill_every_fields));
                return false;
            }
        } catch (Exception e) {
            fragment.amountView.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }
        // The date tag must be a positive epoch-millisecond Long set by onDateChosen.
        if (fragment.dateView.getTag() == null || (Long) fragment.dateView.getTag() < 1) {
            fragment.dateView.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }
        // Category ids of zero or below count as unset.
        if (fragment.expense.category == null || fragment.expense.category.id <= 0) {
            fragment.categoryView.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }
        if (fragment.expense.paymentMode == null) {
            fragment.paymentMethodView.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }
        // The currency must also pass CurrencyInfo.isValid.
        if (fragment.expense.currency == null || !fragment.expense.currency.isValid()) {
            fragment.currencyButton.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }
        return true;
    }

    private ApiResult<Boolean> saveExpense() {
        ApiResult<Boolean> result = new ApiResult<>();
        try { // save in db
            // The amount is parsed again; shouldRun has already checked that it parses.
            fragment.expense.amount = Double.valueOf(fragment.amountView.getText().toString());
            fragment.expense.expenseDate = new Date((Long) fragment.dateView.getTag());
            fragment.expense.updatedAt = CommonUtils.currentDateGmt();
            fragment.expense.note = fragment.noteView.getText().toString();
            fragment.expense.vendor = fragment.vendorView.getText().toString();
            // Voyage ids of zero or below are normalized to -1, which marks an expense not tied to
            // a voyage.
            if (fragment.expense.voyageId <= 0) {
                fragment.getDatabase();
                fragment.expense.voyageId = -1;
            }
            Context context = fragment.getActivity().getApplicationContext();
            // A missing owner falls back to the current user, because the receipt path depends on
            // the owner.
            if (fragment.expense.ownerId <= 0) {
                fragment.expense.ownerId = AppSettings.getInstance(context).getUser(context).id;
            }
            // if a photo was picked then copy it into local storage
            if (fragment.photoUri != null && !CommonUtils.isBlank(AppUtils.getRealPath(fragment.photoUri, fragment.getActivity()))) {
                // Each picked photo gets a new receipt name, so a replaced photo gets its own file
                // and remote key instead of the old receipt's.
                fragment.expense.receiptName = "local_" + UUID.randomUUID().toString() + ".jpg";

                // now we copy the photo into a jpeg file for cache
                File destinationFile = new File(StoragePaths.getInstance(context).getReceiptPicFile(fragment.expense.voyageId, fragment.expense.ownerId, fragment.expense.receiptName));
                // An existing local file is never overwritten.
                if (!destinationFile.exists()) { // do not override
                    // The picked image is decoded and written as a JPEG to the receipt file for
                    // this voyage, owner and name.
                    JournalDao.saveBitmapAsJpeg(AppUtils.decodeBitmap(fragment.photoUri, context), destinationFile);
                }
                // The remote path uses the same ownerId/voyageId/receiptName layout as the upload
                // key in handleSaveResult.
                fragment.expense.receiptPath = String.format("https://cdn.app.example/user_pictures/%d/voyages/%d/%s", fragment.expense.ownerId, fragment.expense.voyageId, fragment.expense.receiptName);
            }
            // A successful database write gives status 200, and a failed one gives -500.
            result.statusCode = ExpenseHelper.saveExpense(fragment.getDatabase(), fragment.expense, false) ? 200 : -500;
        } catch (Exception e) {
            // Exceptions, such as a bad amount or image, also give -500 and are logged.
            result.statusCode = -500;
            AppUtils.logException(e, true);
        }
        return result;
    }

    /*
     * display the result of save operation, navigate on success or just notify the error
     * @param result the result of the save operation
     * */
    private boolean handleSaveResult(ApiResult<Boolean> result) {
        // Nothing is shown if the fragment has detached.
        if (fragment.isActivityUnavailable()) {
            return false; // no view
        }
        try {
            if (result.isSuccess()) { // on success
                // upload picture to S3
                if (fragment.expense == null || CommonUtils.isBlank(fragment.expense.receiptName)) {
                    // With no receipt to upload, the host is told right after the database save.
                    fragment.notifyHost();
                    return false;
                }
                TransferListener listener = new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // With a receipt, the host is told only when the upload reaches COMPLETED
                        // and the fragment is still attached.
                        if (state == TransferState.COMPLETED && !fragment.isActivityUnavailable()) {
                            fragment.notifyHost();
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        if (fragment.isActivityUnavailable()) {
                            return;
                        }
                        if (ex != null) {
                            // When an exception is given, its message is appended to the error
                            // dialog; otherwise a short snackbar is shown.
                            AppNavigator.showErrorDialogOnly((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.An_error_has_occured__please_try_later) + "\n" + ex.getMessage());
                        } else {
                            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                };
                final Context context = fragment.getActivity().getApplicationContext();
                try {
                    // The receipt name is checked again, and onError(-1, null) is the result when
                    // it is empty.
                    if (fragment.expense != null && fragment.expense.receiptName != null && fragment.expense.receiptName.length() > 0) {
                        ObjectMetadata metaData = new ObjectMetadata();
                        metaData.setContentType("image/jpeg");
                        // The file uploaded is the local receipt file, and the key matches the
                        // receiptPath layout set in saveExpense.
                        TransferObserver observer = S3Uploader.getTransferUtility(fragment.getActivity().getApplicationContext())
                                .upload(
                                        "cdn.app.example", /* The bucket to upload to */
                                        String.format("user_pictures/%d/voyages/%d/%s", fragment.expense.ownerId, fragment.expense.voyageId, fragment.expense.receiptName), /* The key for the uploaded object */
                                        new File(StoragePaths.getInstance(context).getReceiptPicFile(fragment.expense.voyageId, fragment.expense.ownerId, fragment.expense.receiptName)), /* The file where the data to upload exists */
                                        metaData, // meta data of the object
                                        CannedAccessControlList.AuthenticatedRead
                                );
                        // Attach a listener to the observer to get state update and progress notifications
                        observer.setTransferListener(listener);
                    } else {
                        listener.onError(-1, null);
                    }

                } catch (Exception e) {
                    // A failure to start the upload goes through the same error handling as a
                    // failed transfer.
                    listener.onError(-1, e);
                }
            } else {
                // A failed save only shows a snackbar; the host is not told.
                Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any other failure shows an error dialog on the activity and is logged.
            BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
            AppNavigator.showErrorDialogOnly(activity, activity.getString(R.string.An_error_has_occured__please_try_later));
            AppUtils.logException(e, false);
        }
        // false is returned on every path, so completion is reported only through notifyHost.
        return false;
    }
}
