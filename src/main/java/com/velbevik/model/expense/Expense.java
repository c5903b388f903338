/*
 * Holds one expense record as it moves between the server's JSON and the app. The JSON constructor
 * fills the public fields from a server object for a given voyage and owner, and toJson writes
 * them back out. toJson leaves out blank text fields and null references. In both directions any
 * exception is logged and the fields set before it are kept, so a bad date gives a partly filled
 * object instead of a failure. The caller supplies the date formats that the parse and format
 * steps rely on.
 */
package com.velbevik.model.expense;

import com.velbevik.model.CurrencyInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class Expense {

    public int serverId;
    public double amount;
    public CurrencyInfo currency;
    public String note;
    public ExpenseCategory paymentMode;
    public ExpenseCategory category;
    public String vendor;
    public Date expenseDate;
    public String receiptPath;
    public String receiptName;
    /**
     * The JSON constructor never sets deleted, synced, sortOrder or tag, so they keep their
     * defaults.
     */
    public boolean deleted = false;
    public String localId;
    public boolean synced;
    public int voyageId;
    public int ownerId;
    public Date updatedAt;
    public int sortOrder;
    public String tag;

    public Expense() {

    }

    /**
     * Each field is read with an opt call, so a missing key gives 0, NaN or an empty string
     * instead of an exception. The currency and the two categories are then built with id 0.
     */
    public Expense(JSONObject expense, SimpleDateFormat dateFormat, SimpleDateFormat dateTimeFormat, int voyageId, int userId) {
        try {
            this.voyageId = voyageId;
            this.ownerId = userId;
            serverId = expense.optInt("id");
            amount = expense.optDouble("amount");
            currency = new CurrencyInfo(expense.optInt("currency_id"));
            note = CommonUtils.nullToEmpty(expense.optString("note"));
            receiptName = CommonUtils.nullToEmpty(expense.optString("receipt_name"));
            receiptPath = CommonUtils.nullToEmpty(expense.optString("receipt"));

            // If a receipt path arrives without a name, the name becomes the text after the last
            // slash, so receipts/scan.jpg gives scan.jpg. A path with no slash leaves the name
            // blank.
            if (CommonUtils.isBlank(receiptName) && !CommonUtils.isBlank(receiptPath)
                    && receiptPath.lastIndexOf("/") != -1) {
                receiptName = receiptPath.substring(receiptPath.lastIndexOf("/") + 1, receiptPath.length());
            }

            vendor = CommonUtils.nullToEmpty(expense.optString("vendor"));
            category = new ExpenseCategory(expense.optInt("voyage_expense_category_id"));
            paymentMode = new ExpenseCategory(expense.optInt("voyage_expense_payment_mode_id"));
            // An empty or malformed date makes parse throw, and the catch then leaves expenseDate,
            // updatedAt and localId unset.
            expenseDate = dateFormat.parse(expense.optString("date"));
            updatedAt = dateTimeFormat.parse(expense.optString("updated_at"));

            localId = CommonUtils.nullToEmpty(expense.optString("id_local"));
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    // Exports this expense to json
    public final JSONObject toJson(SimpleDateFormat dateFormat) {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put throws for a NaN or infinite double, such as a missing amount read as
            // NaN. The catch logs it and returns an empty object.
            json.put("amount", amount);

            if (currency != null) {
                json.put("currency_id", currency.id);
            }

            if (!CommonUtils.isBlank(note)) {
                json.put("note", note);
            }

            if (!CommonUtils.isBlank(receiptPath)) {
                json.put("receipt", receiptPath);
            }

            if (!CommonUtils.isBlank(receiptName)) {
                json.put("receipt_name", receiptName);
            }

            if (!CommonUtils.isBlank(vendor)) {
                json.put("vendor", vendor);
            }

            if (category != null) {
                json.put("voyage_expense_category_id", category.id);
            }

            if (paymentMode != null) {
                json.put("voyage_expense_payment_mode_id", paymentMode.id);
            }

            // Unlike the text fields, id_local is always put, but a null localId makes put drop
            // the key.
            json.put("id_local", localId);

            if (expenseDate != null) {
                json.put("date", dateFormat.format(expenseDate));
            }
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }
        return json;
    }
}
