/*
 * Edits an expense in a form. A background task either loads the expense by the local id in the
 * arguments or builds a default one from remembered preferences, then fills the views. Click
 * listeners open child dialogs for currency, category, payment method and date. Their callbacks
 * update both the expense model and the views, and the category, payment method and currency
 * choices are remembered in preferences. A picked or captured image is decoded off the UI thread
 * into the thumbnail, and its Uri is kept for SaveExpenseTask. SaveExpenseTask reads the
 * package-private fields, and notifyHost reports completion to a parent fragment or activity.
 */
package com.velbevik.view.fragment.expense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.expense.Expense;
import com.velbevik.model.expense.ExpenseCategory;
import com.velbevik.model.expense.ExpenseHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.police.TextViewKelsonBold;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DatePickerFragment;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/*
 * creates or edits an expense with an optional picture
 * */
public class ExpenseEditFragment extends BaseMtripFragment implements DatePickerFragment.OnDateChosenListener,
CurrencyListFragment.CurrencySelectionListener, SelectionDialog.SelectionListener {
    /**
     * Request codes that onActivityResult uses to tell apart gallery, capture and camera results;
     * 81 and 83 are handled alike.
     */
    private static final int REQUEST_CODE_CAPTURE_MEDIA = 81;
    private static final int REQUEST_CODE_CAMERA = 84;
    private static final int REQUEST_CODE_PICK_MEDIA = 83;
    /**
     * Argument key whose string value is the local id used to look up an existing expense.
     */
    final static String KY_DATA = "KY_DATA";
    ImageViewWithCallBack thumbnailView;
    /**
     * Last picked image; SaveExpenseTask copies it into a new receipt file when it is non-null.
     */
    Uri photoUri;
    /**
     * Null until the load task finishes; after that, the callbacks and SaveExpenseTask modify this
     * same object.
     */
    Expense expense;
    /**
     * Its tag holds the chosen date as a Long of epoch milliseconds, which DateClickListener and
     * SaveExpenseTask read.
     */
    TextView dateView;
    View waitingView;
    View coordinatorLayout;
    Button currencyButton;
    EditTextMtrip amountView;
    EditTextMtrip noteView;
    TextView paymentMethodView;
    TextView categoryView;
    EditTextMtrip vendorView;
    private TextViewKelsonBold amountIconView;
    private DateFormat dateFormat;
    private TextView paymentMethodIconView;

    /**
     * The parent fragment is checked first, so when both it and the activity implement Host, only
     * the parent is told.
     */
    public final void notifyHost() {
        if (getParentFragment() instanceof Host) {
            ((Host) getParentFragment()).onDone();
        } else if (getActivity() instanceof Host) {
            ((Host) getActivity()).onDone();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and the thumbnail and photoUri stay as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    // pick picture
                    case REQUEST_CODE_CAPTURE_MEDIA:
                    // Gallery and capture results carry the image Uri in the intent data; a null
                    // intent is skipped.
                    case REQUEST_CODE_PICK_MEDIA:
                        if (data != null) {
                            loadThumbnail(data.getData());
                        }
                        break;
                    case REQUEST_CODE_CAMERA:
                        // The camera result has no Uri of its own, so the image file path is read
                        // back from the "C_IMAGE_FILE_NAME_" preference and turned into a Uri.
                        loadThumbnail(AppUtils.getUriForFile(getActivity().getApplicationContext(), new File(((BaseMtripActivity) getActivity()).getPrefs().getString("C_IMAGE_FILE_NAME_"))));
                        break;
                }
            } catch (Exception e) {
                // Any failure, such as a missing preference or a bad path, is only logged.
                AppUtils.logException(e, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The format is created once per fragment instance and used by onDateChosen.
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // References are dropped so that late async callbacks find nulls; those callbacks check
        // for null or for an unavailable activity before touching views.
        dateFormat = null;
        dateView = null;
        thumbnailView = null;
        currencyButton = null;
        paymentMethodIconView = null;
        paymentMethodView = null;
        categoryView = null;
        amountView = null;
        noteView = null;
        vendorView = null;
        expense = null;
        photoUri = null;
        amountIconView = null;
        waitingView = null;
        coordinatorLayout = null;
    }

    /*
     * loads the picture at the given Uri into the thumbnail
     * */
    private void loadThumbnail(Uri uri) {
        // photoUri is set before decoding, so the save uses the image even if the thumbnail decode
        // fails.
        this.photoUri = uri;
        new AsyncTask<Uri, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                // The spinner is shown only while the fragment is still attached and its views
                // exist.
                if (isActivityUnavailable() || waitingView == null) {
                    return;
                }
                waitingView.setVisibility(View.VISIBLE);
            }

            @Override
            protected Bitmap doInBackground(Uri... params) {
                try {
                    // Waits 1.5 seconds before decoding the bitmap on the background thread.
                    Thread.sleep(1500);
                    return AppUtils.decodeBitmap(params[0], getActivity().getApplicationContext());
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                // A decode failure gives null, and onPostExecute then leaves the views unchanged.
                return null;
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                // Skips the update after detachment or after onDestroy has cleared the views.
                if (isActivityUnavailable() || waitingView == null) {
                    return;
                }
                if (bitmap != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (waitingView != null) {
                                waitingView.setVisibility(View.GONE);
                            }
                            if (thumbnailView == null) {
                                return;
                            }
                            if (bitmap != null) {
                                thumbnailView.setVisibility(View.VISIBLE);
                                // setBackground exists only from API 16 (JELLY_BEAN); older
                                // devices use the deprecated setBackgroundDrawable.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    thumbnailView.setBackground(new BitmapDrawable(getResources(), bitmap));
                                } else {
                                    thumbnailView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                                }
                            }
                        }
                    });
                }
            }
        }.execute(photoUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates here; views are looked up in onViewCreated.
        return inflater.inflate(R.layout.expense_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        coordinatorLayout = v.findViewById(R.id.myCoordinatorLayout);
        amountIconView = v.findViewById(R.id.amountIconIETV);
        amountView = v.findViewById(R.id.amountET);
        noteView = v.findViewById(R.id.noteET);
        vendorView = v.findViewById(R.id.vendorET);
        currencyButton = v.findViewById(R.id.currencyBtn);
        // Each listener holds this fragment and reads expense when clicked, so it sees the values
        // loaded later.
        currencyButton.setOnClickListener(new CurrencyClickListener(this));
        dateView = v.findViewById(R.id.dateTV);
        v.findViewById(R.id.changeDateLL).setOnClickListener(new DateClickListener(this));
        paymentMethodIconView = v.findViewById(R.id.paymentMethodIconTV);
        // The payment-method icon is drawn with the expenses font; showOption writes the option's
        // symbol into it.
        paymentMethodIconView.setTypeface(FontProvider.getExpensesFont(getActivity().getApplicationContext()));
        paymentMethodView = v.findViewById(R.id.paymentMethodTV);
        categoryView = v.findViewById(R.id.expenseCategory);
        v.findViewById(R.id.changeExpenseCategory).setOnClickListener(new CategoryClickListener(this));
        v.findViewById(R.id.changePaymentMethod).setOnClickListener(new PaymentMethodClickListener(this));
        thumbnailView = v.findViewById(R.id.thumbnailsImageView);
        waitingView = v.findViewById(R.id.waitingPicturePB);
        // "Add a pictures" clicked
        v.findViewById(R.id.addAPictureBtn).setOnClickListener(new AddPictureClickListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads or builds the expense off the UI thread, because it queries the database.
        new AsyncTask<Void, Void, Expense>() {
            @Override
            protected Expense doInBackground(Void... params) {
                return loadExpense();
            }

            private Expense loadExpense() {
                new EmptyHolder();
                try {
                    // The lookup key is the string stored under KY_DATA in the fragment arguments.
                    Expense expense = ExpenseHelper.findExpenseByLocalId(getDatabase(), getArguments().getString(KY_DATA));
                    AppSettings settings = ((BaseMtripActivity) getActivity()).getPrefs();
                    // Null means there is no stored expense for that id, so a new one is built
                    // from the defaults remembered in "currencyKey3" and "currencyKey2" by
                    // onOptionSelected.
                    if (expense == null) {
                        // load default expense
                        expense = ExpenseHelper.loadDefaultExpense(getDatabase(), settings.getInt("currencyKey3"), settings.getInt("currencyKey2"));
                        // the current (main) voyage, whose expenses the list shows; -1 (none)
                        // marks an expense not tied to a voyage, as SaveExpenseTask does for
                        // zero or below.
                        expense.voyageId = VoyageQueries.getMainVoyageId(getDatabase());

                        // A new expense belongs to the user currently stored in the settings.
                        expense.ownerId = settings.getUser(getActivity().getApplicationContext()).id;
                    }


                    // Currency fallback order: the id last picked in onCurrencySelected
                    // ("currencyKey1", used only when positive), and if that is absent or not
                    // found, the currency for the device locale.
                    if (expense.currency == null) {
                        int preferredCurrencyId = settings.getInt("currencyKey1");
                        if (preferredCurrencyId > 0) {
                            expense.currency = CurrencyInfo.findById(getDatabase(), preferredCurrencyId);
                        }
                        if (expense.currency == null) {
                            expense.currency = CurrencyInfo.fetchForLocale(getDatabase());
                        }
                    }
                    // An expense without a date defaults to the current moment.
                    if (expense.expenseDate == null) {
                        expense.expenseDate = new Date();
                    }
                    return expense;

                } catch (Exception e) {
                    // Any failure is logged and gives null, so the form stays empty and expense
                    // stays null.
                    AppUtils.logException(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Expense result) {
                super.onPostExecute(result);
                final Expense loadedExpense = result;
                // Nothing is filled if the fragment has detached or the load failed.
                if (isActivityUnavailable() || loadedExpense == null) {
                    return;
                }
                expense = loadedExpense;
                // Only positive amounts are shown, for example 12.5 appears as "12.5". A zero
                // amount leaves the field empty and focuses it for input.
                if (expense.amount > 0) {
                    amountView.setText(Double.valueOf(expense.amount).toString());
                } else {
                    UiHelper.focusEditText(amountView.getEditText());
                }
                noteView.setText(expense.note);
                vendorView.setText(expense.vendor);
                noteView.setText(expense.note);
                if (loadedExpense.expenseDate != null) {
                    // Sending the date through onDateChosen also sets dateView's tag, which
                    // validation and saving need.
                    onDateChosen(loadedExpense.expenseDate.getTime(), false);
                }
                // These calls also write the values back into expense; they return early when the
                // value is null.
                showCurrency(loadedExpense.currency);
                showOption(R.id.changePaymentMethod, loadedExpense.paymentMode);
                showOption(R.id.changeExpenseCategory, loadedExpense.category);
                // Tells the parent fragment, or failing that the activity, that the form has been
                // filled.
                if (getParentFragment() instanceof FormFilledCallback) {
                    ((FormFilledCallback) getParentFragment()).onConfirm();
                } else if (getActivity() instanceof FormFilledCallback) {
                    ((FormFilledCallback) getActivity()).onConfirm();
                }

                if (waitingView != null) {
                    waitingView.setVisibility(View.GONE);
                }

                if (thumbnailView != null) {
                    // With no stored receipt name the thumbnail is hidden; otherwise the image is
                    // loaded from the receipt directory for that voyage and owner.
                    if (loadedExpense == null || CommonUtils.isBlank(loadedExpense.receiptName)) {
                        thumbnailView.setVisibility(View.GONE);
                    } else {
                        final Context context = thumbnailView.getContext();
                        ImageLoader.loadImageDefault(loadedExpense.receiptName, loadedExpense.receiptPath, thumbnailView, StoragePaths.getInstance(context).getReceiptPicDir(loadedExpense.voyageId, loadedExpense.ownerId));
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onDestroyView() {
        // Views are not released here; onDestroy clears them.
        super.onDestroyView();
    }

    /**
     * Updates both the model and the button; the tag keeps the CurrencyInfo object next to its
     * displayed name.
     */
    private void showCurrency(CurrencyInfo currency) {
        // Does nothing after detachment or when currency is null.
        if (isActivityUnavailable() || currency == null) {
            return;
        }
        if (expense != null) {
            expense.currency = currency;
        }
        // The tag keeps the CurrencyInfo itself next to its displayed name.
        currencyButton.setTag(currency);
        currencyButton.setText(currency.name);
        amountIconView.setText(currency.symbol);
    }

    /**
     * Category and payment method share the ExpenseCategory type; whatToFill is the view id that
     * decides which field and views are updated, and other ids are ignored.
     */
    private void showOption(int whatToFill, ExpenseCategory option) {
        if (option == null) {
            return;
        }
        switch (whatToFill) {
            case R.id.changeExpenseCategory:
                if (expense != null) {
                    expense.category = option;
                }
                // Clears the error that SaveExpenseTask.shouldRun may have set.
                categoryView.setError(null);
                categoryView.setTag(option);
                categoryView.setText(option.name);
                break;
            case R.id.changePaymentMethod:
                if (expense != null) {
                    expense.paymentMode = option;
                }
                paymentMethodView.setError(null);
                paymentMethodView.setTag(option);
                paymentMethodIconView.setText(option.symbol);
                paymentMethodView.setText(option.name);
                break;
        }
    }


    @Override
    public final void onCurrencySelected(CurrencyInfo option) {
        // The chosen id becomes the preferred currency for the next new expense (read at load).
        AppSettings.getInstance(getActivity().getApplicationContext()).setInt("currencyKey1", option.id);
        showCurrency(option);
    }

    @Override
    public final void onOptionSelected(int whatToFill, ExpenseCategory option) {
        // save in preferences selected
        if (whatToFill == R.id.changeExpenseCategory) {
            // The key names are kept as they are: the category id goes to "currencyKey3" and any
            // other selection, the payment method, goes to "currencyKey2"; both feed
            // loadDefaultExpense.
            AppSettings.getInstance(getActivity().getApplicationContext()).setInt("currencyKey3", option.id);
        } else {
            AppSettings.getInstance(getActivity().getApplicationContext()).setInt("currencyKey2", option.id);
        }
        showOption(whatToFill, option);
    }

    @Override
    public final void onDateChosen(long selectedDate, boolean isAdd) {
        if (isActivityUnavailable()) {
            return;
        }
        // The tag is what validation and saving read; the text is only for display.
        dateView.setTag(selectedDate);
        dateView.setText(dateFormat.format(new Date(selectedDate)));
    }

    /**
     * Implemented by the parent fragment or activity that wants to hear when the save finishes.
     */
    public interface Host {
        // called once the expense has been saved
        void onDone();
    }
}
