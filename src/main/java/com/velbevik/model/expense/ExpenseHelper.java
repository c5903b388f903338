/*
 * Keeps a user's voyage expenses in the local SQLite tables in step with the server, and builds
 * the queries the expense screens read. importVoyageExpenses does this in one transaction. It
 * stores each server expense through saveExpense, deletes the voyage's rows the server no longer
 * lists, and upserts categories, payment modes and their translations. It then walks the local
 * rows through queryExpenses and expenseFromCursor to start missing receipt downloads and push new
 * or newer expenses. Reads share getExpenseSelect, whose aliased columns and translation
 * subqueries come from buildSelectColumns. Dates are written through gmtToLocal and read back
 * through localToGmt.
 */
package com.velbevik.model.expense;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.velbevik.api.ExpenseApi;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.HexCharDecoder;
import com.velbevik.tools.S3Uploader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExpenseHelper {
    /**
     * Joined columns get TABLE_column aliases so that expenseFromCursor can tell ZEXPENSE.ZIDMTRIP
     * and ZUPDATEAT apart from the same-named ZCURRENCY columns. The two translation columns are
     * appended in buildSelectColumns, so an alias renamed here must also be renamed where
     * expenseFromCursor reads it.
     */
    public static final String[] expenseColumns = new String[]{"ZEXPENSE.Z_PK", "ZDATE", "ZUPDATEAT", "ZAMOUNT", "ZCURRENCYID", "ZEXPENSECATEGORYID", "ZEXPENSEPAYMENTMODEID",
            "ZLOCALID", "ZVENDOR", "ZIMAGEFILENAME", "ZNOTE", "ZVOYAGEID", "ZUSERID", "ZIMAGEURL",
            "ZEXPENSECATEGORIES.zname as ZEXPENSECATEGORIES_zname", "ZPAYMENTMODES.zsymbol as ZPAYMENTMODES_zsymbol ", "ZPAYMENTMODES.zname as ZPAYMENTMODES_zname",
            "ZCURRENCY.ZRATE as ZCURRENCY_ZRATE", "ZCURRENCY.ZSYMBOL as ZCURRENCY_ZSYMBOL", "ZCURRENCY.ZLONGNAME as ZCURRENCY_ZLONGNAME", "ZCURRENCY.ZNAME as ZCURRENCY_ZNAME",
            "ZCURRENCY.ZIDMTRIP as ZCURRENCY_ZIDMTRIP", "ZEXPENSE.ZIDMTRIP as ZEXPENSE_ZIDMTRIP", "ZEXPENSE.ZUPDATEAT as ZEXPENSE_ZUPDATEAT"
    };

    /** joins resolving the language of the selected guide: the user's language if the guide offers it, else the guide's default language */
    private static final String LANGUAGE_JOINS = "  left join zguide on zguide.zisselected=1 "
            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
            + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
            + " left join ZLANGUAGE LANGUAGE on case when "
            + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
            + " then LANGUAGE.ZUSERLANGUAGE =1 "
            + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";

    /**
     * Needs a cursor exposing ZPAYMENTMODES_ZIDMTRIP, ZPAYMENTMODES_ZNAME and
     * ZPAYMENTMODES_ZSYMBOL aliases. These are not among expenseColumns, so this does not read
     * rows from getExpenseSelect.
     */
    public static ExpenseCategory readPaymentMode(Cursor c, int selectedId) {
        ExpenseCategory category = new ExpenseCategory(c.getInt(c.getColumnIndex("ZPAYMENTMODES_ZIDMTRIP")));
        category.name = c.getString(c.getColumnIndex("ZPAYMENTMODES_ZNAME"));
        category.symbol = c.getString(c.getColumnIndex("ZPAYMENTMODES_ZSYMBOL"));

        // A selectedId of 0 or below means nothing is selected, so even a row whose id is 0 stays
        // unselected. Examples: selectedId 3 with id 3 gives true, and selectedId 0 with id 0
        // gives false.
        category.selected = selectedId > 0 && selectedId == category.id;
        return category;
    }
    
    /**
     * Same as readPaymentMode, but reads the ZEXPENSECATEGORIES_* aliases.
     */
    public static ExpenseCategory readCategory(Cursor c, int selectedId) {
        ExpenseCategory category = new ExpenseCategory(c.getInt(c.getColumnIndex("ZEXPENSECATEGORIES_ZIDMTRIP")));
        category.name = c.getString(c.getColumnIndex("ZEXPENSECATEGORIES_ZNAME"));
        category.symbol = c.getString(c.getColumnIndex("ZEXPENSECATEGORIES_ZSYMBOL"));

        category.selected = selectedId > 0 && selectedId == category.id;
        return category;
    }

    /**
     * Returns the AND of every save, insert and API result. If anything outside the inner sync
     * block throws (org.json's optJSONArray gives null for a missing "expense",
     * "expense_categories" or "payment_modes" key, so length() throws), it logs, skips
     * setTransactionSuccessful and returns false. A failure inside the sync loop only sets success
     * to false, and the imported data is still committed.
     */
    public static boolean importVoyageExpenses(Database db, final JSONObject response, int voyageId, int userId, Context ctx, TransferListener transferListener) {
        final String tag = db.getClass().getName();
        boolean success = true;
        final EmptyHolder downloads = new EmptyHolder();
        try {
            // Every local write below, including the server ids stored after createExpense,
            // belongs to this one transaction, so the network calls run while it is open.
            db.beginTransaction();

            JSONArray items = response.optJSONArray("expense");
            // Both formats are handed to the Expense constructor, and expenseDateFormat is reused
            // by toJson when expenses are sent back. In defaultDateFormat the quotes make 'Z' a
            // literal, so the time is read in the default time zone.
            SimpleDateFormat expenseDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            ContentValues values;
            // Server expenses keyed by server id. The map supplies the ids kept by the delete
            // below and the server updatedAt that later decides whether a local edit is pushed. A
            // repeated server id keeps the last expense.
            SparseArray<Expense> idsOld = new SparseArray<>();

            int size = items.length();
            for (int i = 0; i < size; i++) {
                JSONObject expenseObj = items.optJSONObject(i);

                Expense expense = new Expense(expenseObj, expenseDateFormat, defaultDateFormat, voyageId, userId);
                idsOld.put(expense.serverId, expense);
                // With update set to true, a row already found by its local id is rewritten only
                // when this server copy is newer.
                success &= saveExpense(db,expense,true);
            }

            // delete all expenses in local db saved with selected voyageId but not in JSON array
            db.delete("ZEXPENSE", "ZEXPENSE.ZIDMTRIP>0 " +
                    " and ZEXPENSE.ZIDMTRIP not IN (" + joinExpenseIds(idsOld) + ")" +
                    "  and ZEXPENSE.ZVOYAGEID=" + voyageId +
                    " and ZEXPENSE.ZUSERID=" + userId
                    , null);

            // Categories are upserted by ZIDMTRIP, and categories missing from the response are
            // left in place.
            items = response.optJSONArray("expense_categories");
            for (int i = 0; i < items.length(); i++) {
                JSONObject categoryObj = items.optJSONObject(i);
                // the category and payment mode lists (SelectionDialog, queryPaymentModes) read the
                // relations stored under voyage -1
                ExpenseQueries.insertCategoryRelation(db, categoryObj, -1);

                // traductions
                JSONObject translations = categoryObj.optJSONObject("translations");
                // Stored under the category's server id and the EXPENSE_CATEGORIES model type,
                // which are the two keys the translation subqueries in buildSelectColumns and
                // loadDefaultExpense match on.
                saveTranslations(db, translations, categoryObj.optInt("id"), TranslationModel.EXPENSE_CATEGORIES);

                values = new ContentValues();
                values.put("ZIDMTRIP", categoryObj.optInt("id"));
                // The active flag is stored as the integer 1 or 0.
                values.put("ZACTIVE", categoryObj.optBoolean("active") ? 1 : 0);
                values.put("ZNAME", categoryObj.optString("name"));
                int symbol = categoryObj.optInt("symbol");
                // optInt gives 0 when "symbol" is missing, and that 0 is passed to the decoder as
                // it is.
                values.put("ZSYMBOL", HexCharDecoder.hexToChar(symbol));
                success &= db.insertOrReplace("ZEXPENSECATEGORIES", values) > 0;
            }

            items = response.optJSONArray("payment_modes");
            for (int i = 0; i < items.length(); i++) {
                values = new ContentValues();
                JSONObject payModObj = items.optJSONObject(i);
                ExpenseQueries.insertPaymentModeRelation(db, payModObj, -1);

                // traductions
                JSONObject translations = payModObj.optJSONObject("translations");
                saveTranslations(db, translations, payModObj.optInt("id"), TranslationModel.PAYMENT_METHOD);

                values.clear();
                values.put("ZIDMTRIP", payModObj.optInt("id"));
                values.put("ZNAME", payModObj.optString("name"));
                int symbol = payModObj.optInt("symbol");
                // Unlike categories, a missing or non-positive symbol is replaced by the fixed
                // char 'e' before decoding.
                values.put("ZSYMBOL", HexCharDecoder.hexToChar(symbol>0 ? symbol : 'e'));

                success &= db.insertOrReplace("ZPAYMENTMODES", values) > 0;
            }

            // download missing receipt pictures and push local changes to the server
            Cursor cursor =null;
            try {
                // queryExpenses selects the rows of the voyage flagged ZISMAIN=1 for this user,
                // not rows filtered by the voyageId argument. The TYPE ordering has no effect on
                // the sync.
                cursor = queryExpenses(db, ExpenseField.TYPE, userId);
                TransferUtility tu = S3Uploader.getTransferUtility(ctx);
                // queryExpenses returns null after logging a failure, and the null check then
                // skips the loop.
                while (cursor != null && cursor.moveToNext())  {
                    Expense expense = expenseFromCursor(cursor);

                    // Derives the file name from the text after the last slash: "a/b/r1.jpg" gives
                    // "r1.jpg". A path with no slash gives lastIndexOf -1 + 1 = 0, so the whole
                    // string is used.
                    if (CommonUtils.isBlank(expense.receiptName) && !CommonUtils.isBlank(expense.receiptPath))
                        expense.receiptName = expense.receiptPath.substring(expense.receiptPath.lastIndexOf("/")+1, expense.receiptPath.length());

                    // The name must be a bare file name, so the path built by StoragePaths stays
                    // inside the receipt folder for that voyage and owner.
                    if (!CommonUtils.isBlank(expense.receiptName) && isPlainFileName(expense.receiptName)) {
                        String filePath = StoragePaths.getInstance(ctx).getReceiptPicFile(expense.voyageId,expense.ownerId,expense.receiptName);

                        File file = new File(filePath);
                        // Only missing files are requested. The TransferUtility download runs in
                        // the background and reports to transferListener, so it may finish after
                        // this method has returned.
                        if (!file.exists())
                            tu.download("cdn.travelguide.example",
                                    String.format("user_pictures/%d/voyages/%d/%s", expense.ownerId,expense.voyageId,expense.receiptName),
                                    file).setTransferListener(transferListener);
                    }

                    // A row with a null ZIDMTRIP is read as serverId 0, which marks an expense
                    // never sent to the server.
                    if (expense.serverId <= 0) { // newly added expense
                        // add new expense on the sever
                        ApiResult apiResult = ExpenseApi.createExpense(voyageId,expense.toJson(expenseDateFormat),ctx);
                        if (apiResult != null && apiResult.isSuccess()) {
                            // The body is parsed and "expense"."id" is written into ZIDMTRIP of
                            // the row with this local id, so the next import treats it as a server
                            // expense. A response without "expense" throws, which the catch below
                            // turns into success = false and an end to the loop.
                            String value = (String) apiResult.body;
                            JSONObject expenseObj = new JSONObject(value);
                            values = new ContentValues();
                            values.put("ZIDMTRIP", expenseObj.optJSONObject("expense").optInt("id"));
                            // LIKE with no wildcard matches the local id as a pattern.
                            db.update("ZEXPENSE", "ZLOCALID like '" + expense.localId + "'",values);
                        } else
                            success &= apiResult != null && apiResult.isSuccess();
                    } else {
                        // A null result means this response did not list the expense, so nothing
                        // is pushed for it.
                        Expense item1 = idsOld.get(expense.serverId);

                        // Pushes only when the local copy is strictly newer. Local 1000 ms against
                        // server 900 ms sends an update, and equal times send nothing. A null
                        // updatedAt throws into the catch below.
                        boolean create = item1!=null && expense.updatedAt.getTime() > item1.updatedAt.getTime();

                        if (create) {
                            ApiResult<String> apiResult = ExpenseApi.updateExpense(voyageId, expense.serverId, expense.toJson(expenseDateFormat),ctx);
                            success &= apiResult != null && apiResult.isSuccess();
                        }
                    }
                }
            } catch (Exception e) {
               // Stops the sync of the remaining expenses, but the imported data is still
               // committed.
               AppUtils.logError(e,false);
               success = false;
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Reached even when success is false, so the writes above are kept.
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            AppUtils.logError(e,false);
            return false;
        } finally {
            // Ends the transaction on every path, after it was either marked successful or left
            // unmarked by the outer catch.
            if (db != null)
             db.endTransaction();
        }

        return success;
    }

    /**
     * @param update if the expense must be updated if exists
     * @return boolean true :  if all went well
     * */
    public static boolean saveExpense(Database db, Expense expense, boolean update) {
        // Null dates, currency, category and payment mode leave their columns out of the insert.
        ContentValues values = new ContentValues();

        // Stored through gmtToLocal. expenseFromCursor reverses this with localToGmt, so the two
        // calls must stay paired.
        if (expense.expenseDate != null)
            values.put("ZDATE", CommonUtils.gmtToLocal(expense.expenseDate.getTime()));

        if (expense.updatedAt != null)
            values.put("ZUPDATEAT", CommonUtils.gmtToLocal (expense.updatedAt.getTime()));

        values.put("ZAMOUNT", expense.amount);
        if (expense.currency != null)
            values.put("ZCURRENCYID", expense.currency.id);
        if (expense.category != null)
            values.put("ZEXPENSECATEGORYID", expense.category.id);
        if (expense.paymentMode != null)
            values.put("ZEXPENSEPAYMENTMODEID", expense.paymentMode.id);

        // The local id is the key that findExpenseByLocalId and the server-id update in
        // importVoyageExpenses use to find this row again.
        values.put("ZLOCALID", expense.localId);
        values.put("ZVENDOR", expense.vendor);
        values.put("ZIMAGEFILENAME", expense.receiptName);
        values.put("ZIMAGEURL", expense.receiptPath);
        values.put("ZNOTE", expense.note);
        values.put("ZVOYAGEID", expense.voyageId);
        values.put("ZUSERID", expense.ownerId);

        // ZIDMTRIP is unique (on conflict replace): an expense not yet on the server keeps it null,
        // or each new one would replace the previous unsent one.
        if (expense.serverId > 0)
            values.put("ZIDMTRIP", expense.serverId);

        boolean success;
        // Compares against the stored copy found by local id. Because ZIDMTRIP replaces on
        // conflict, the insert overwrites that row only when the stored updatedAt is older. Stored
        // 500 against incoming 800 inserts, while stored 800 against incoming 500, or a stored
        // null, keeps the row and reports true. With update false a server expense is inserted
        // unconditionally.
        if (expense.serverId > 0 && update) {
            // Matches with LIKE '%id%', so it returns the first row whose local id contains this
            // one. A blank localId gives null, which leads to a plain insert.
            Expense expense1 = ExpenseHelper.findExpenseByLocalId(db, expense.localId);
            if (expense1 != null) {
                if (expense1.updatedAt != null && expense1.updatedAt.getTime() < expense.updatedAt.getTime())
                    success = db.insert("ZEXPENSE", values) > 0;
                else
                    success = true;
            } else
                success = db.insert("ZEXPENSE", values) > 0;
        } else {
            // an edited expense not yet on the server (ZIDMTRIP null, so no conflict) replaces its row
            if (expense.serverId <= 0 && expense.localId != null) {
                db.delete("ZEXPENSE", "ZEXPENSE.ZIDMTRIP is null and ZEXPENSE.ZLOCALID=?", new String[]{expense.localId});
            }
            success = db.insert("ZEXPENSE", values) > 0;
        }

        return success;
    }

    /**
     * Removes an expense the server has deleted from the local table, by its local id, or by its
     * server id when it has no local id.
     */
    public static boolean deleteExpense(Database db, Expense expense) {
        // The local id wins when present, and only an expense without one is matched by its server
        // id.
        if (!CommonUtils.isBlank(expense.localId)) {
            return db.delete("ZEXPENSE", "ZLOCALID=?", new String[]{expense.localId});
        }
        return db.delete("ZEXPENSE", "ZIDMTRIP=?", new String[]{String.valueOf(expense.serverId)});
    }

    /**
     * Builds the comma-separated server ids for the NOT IN clause. SparseArray yields keys in
     * ascending order, so ids 40 and 12 give "12,40," before truncateAfterLast is applied to the
     * trailing comma.
     */
    private static String joinExpenseIds(SparseArray<Expense> idsOld) {
        StringBuilder builder = new StringBuilder();
        for (int i=0;i<idsOld.size();i++) {
            builder.append(idsOld.valueAt(i).serverId);
            builder.append(",");
        }

        return CommonUtils.truncateAfterLast(",", builder.toString());
    }

    private static boolean isPlainFileName(String name) {
        // File.getName returns the last path element, so "r1.jpg" passes and "../x.jpg" (name
        // "x.jpg") fails. "." and ".." are checked explicitly because getName returns them
        // unchanged.
        return !".".equals(name) && !"..".equals(name) && name.equals(new File(name).getName());
    }

    /**
     * Returns an open cursor that the caller must close, or null after logging. Every ordering
     * ends with the displayed category name, which is the translation when present and the base
     * name otherwise.
     */
    public static Cursor queryExpenses(Database db, ExpenseField byField, int userId) {
        Cursor c = null;
        try {
            String orderBy = null;

            switch (byField) {
                case TYPE:
                    orderBy = " case when ZEXPENSECATEGORIES_TRANSLATION not null then " +
                            "ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc ";
                    break;
                case DATE:
                    orderBy = "ZDATE desc , case when ZEXPENSECATEGORIES_TRANSLATION not null then " +
                            "ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc ";
                    break;
                case PAYMENT_METHOD:
                    orderBy = "  case when ZPAYMENTMODES_TRANSLATION not null then " +
                            "ZPAYMENTMODES_TRANSLATION else ZPAYMENTMODES_zname end asc ," +
                            " case when ZEXPENSECATEGORIES_TRANSLATION not null then " +
                            "ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc ";
                    break;
                case CURRENCY:
                    orderBy = " ZCURRENCY_ZNAME asc , case when ZEXPENSECATEGORIES_TRANSLATION not null then " +
                            "ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc ";
                    break;
            }

            // The left join on ZVOYAGE plus the where condition on its ZIDMTRIP keeps only the
            // expenses of the voyage flagged as main.
            String sql = getExpenseSelect(" left join ZVOYAGE on ZVOYAGE.ZISMAIN=1 "
                    + " where  ZEXPENSE.ZVOYAGEID=ZVOYAGE.ZIDMTRIP  and ZEXPENSE.ZUSERID =" + userId
                    + "  order by " + orderBy);

            c = db.rawQuery(sql, null);
            return c;
        } catch (Throwable e) {
            AppUtils.logError(e,false);
        }
        return null;
    }


    /**
     * Expects the aliases produced by getExpenseSelect. Null numeric columns are read as 0, and a
     * blank translation falls back to the base name.
     */
    public static Expense expenseFromCursor(Cursor c) {
        Expense expense = new Expense();
        expense.category = new ExpenseCategory(c.getInt(c.getColumnIndex("ZEXPENSECATEGORYID")));
        expense.category.baseName = c.getString(c.getColumnIndex("ZEXPENSECATEGORIES_zname"));
        expense.category.name = c.getString(c.getColumnIndex("ZEXPENSECATEGORIES_TRANSLATION"));
        if (CommonUtils.isBlank(expense.category.name))
            expense.category.name = expense.category.baseName;

        expense.paymentMode = new ExpenseCategory(c.getInt(c.getColumnIndex("ZEXPENSEPAYMENTMODEID")));
        expense.paymentMode.baseName = c.getString(c.getColumnIndex("ZPAYMENTMODES_zname"));
        expense.paymentMode.name = c.getString(c.getColumnIndex("ZPAYMENTMODES_TRANSLATION"));
        if (CommonUtils.isBlank(expense.paymentMode.name))
            expense.paymentMode.name = expense.paymentMode.baseName;
        expense.paymentMode.symbol = c.getString(c.getColumnIndex("ZPAYMENTMODES_zsymbol"));

        expense.currency = new CurrencyInfo();
        // The currency id comes from the joined ZCURRENCY row rather than ZCURRENCYID, so it reads
        // 0 when no currency row matches.
        expense.currency.id = c.getInt(c.getColumnIndex("ZCURRENCY_ZIDMTRIP"));
        expense.currency.name = c.getString(c.getColumnIndex("ZCURRENCY_ZNAME"));
        expense.currency.symbol = c.getString(c.getColumnIndex("ZCURRENCY_ZSYMBOL"));
        expense.currency.rate = c.getDouble(c.getColumnIndex("ZCURRENCY_ZRATE"));
        expense.currency.longName = c.getString(c.getColumnIndex("ZCURRENCY_ZLONGNAME"));

        // A 0 timestamp (null or unset column) leaves the date null instead of setting it to the
        // epoch.
        long timestamp = c.getLong(c.getColumnIndex("ZDATE"));
        if (timestamp>0)
            expense.expenseDate = new Date(CommonUtils.localToGmt(timestamp));
        // Read through the ZEXPENSE_ alias because ZCURRENCY also has a ZUPDATEAT column.
        timestamp = c.getLong(c.getColumnIndex("ZEXPENSE_ZUPDATEAT"));
        if (timestamp>0)
            expense.updatedAt = new Date(CommonUtils.localToGmt(timestamp));

        expense.voyageId = c.getInt(c.getColumnIndex("ZVOYAGEID"));
        expense.ownerId = c.getInt(c.getColumnIndex("ZUSERID"));
        expense.amount = c.getDouble(c.getColumnIndex("ZAMOUNT"));

        // Read through the ZEXPENSE_ alias, since ZCURRENCY_ZIDMTRIP is the currency's id.
        expense.serverId = c.getInt(c.getColumnIndex("ZEXPENSE_ZIDMTRIP"));
        expense.localId = c.getString(c.getColumnIndex("ZLOCALID"));
        expense.vendor = c.getString(c.getColumnIndex("ZVENDOR"));
        expense.receiptName = c.getString(c.getColumnIndex("ZIMAGEFILENAME"));
        expense.receiptPath = c.getString(c.getColumnIndex("ZIMAGEURL"));
        expense.note = c.getString(c.getColumnIndex("ZNOTE"));

        return expense;
    }

    /**
     * Left joins keep expenses whose category, currency or payment mode row is missing. The
     * caller's text must start with a space and carry the where and order clauses.
     */
    private static String getExpenseSelect(String where) {
        return "select " + buildSelectColumns()
                + " from ZEXPENSE"
                + " left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.ZIDMTRIP= ZEXPENSECATEGORYID"
                + " left join ZCURRENCY on ZCURRENCY.ZIDMTRIP= ZCURRENCYID"
                + " left join ZPAYMENTMODES on ZPAYMENTMODES.ZIDMTRIP= ZEXPENSEPAYMENTMODEID"
                + where;
    }

    public static Expense findExpenseByLocalId(Database db, String localId) {
        Cursor c = null;
        try
            {
        if(!CommonUtils.isBlank(localId))
            c = db.rawQuery(getExpenseSelect(" where  ZLOCALID like ?"), new String[]{"%" + localId + "%"});

            // Only the first match is returned, and the cursor is closed in finally after the
            // expense has been built.
            if (c != null && c.moveToNext()) {
                return expenseFromCursor(c);
            }

            return null;
        } catch (Throwable e) {
            AppUtils.logError(e,false);
        } finally {
            AppUtils.closeQuietly(c);
        }
        return null;
    }

    /** Stores every non-blank translation of a category or payment mode, keyed by its language code. */
    private static boolean saveTranslations(Database db, final JSONObject translations, int id, TranslationModel tm) {
        // A null translations object is treated as nothing to store.
        if (translations == null)
            return true;
        // Each key is a language code, and blank texts are skipped. Insert results are ignored, so
        // the method always reports true.
        Iterator iterator = translations.keys();
        ContentValues values = new ContentValues();
        while (iterator.hasNext()) {
            String code = (String) iterator.next();
            String text = translations.optString(code);
            if (!CommonUtils.isBlank(text)) {
                values.clear();
                values.put("ZLANGUAGE", code);
                values.put("ZMODELTYPE", tm.getModelType());
                values.put("ZMODELID", id);
                values.put("ZMODELIDSHARE", -1);
                values.put("ZNAME", text);
                db.insert("ZTRANSLATION", values);
            }
        }
        return true;
    }

    private static String buildSelectColumns() {
        // A correlated subquery per row takes the translation in the language resolved by
        // LANGUAGE_JOINS, falling back to the guide's default language code when none resolves,
        // for this category id and model type.
        String ZEXPENSECATEGORIES_TRANSLATION = "(select ztranslation.zname from ztranslation" + LANGUAGE_JOINS +
                " where  ztranslation.zmodelid=ZEXPENSECATEGORIES.ZIDMTRIP and case when ifnull( LANGUAGE.ZCODE , '') = '' " +
                " then  ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE else ztranslation.zlanguage=LANGUAGE.ZCODE end " +
                "  and ZMODELTYPE= '" + TranslationModel.EXPENSE_CATEGORIES.getModelType() + "'"
                + " ) as ZEXPENSECATEGORIES_TRANSLATION ";


        String ZPAYMENTMODES_TRANSLATION="(select ztranslation.zname from ztranslation" + LANGUAGE_JOINS +
                " where  ztranslation.zmodelid=ZPAYMENTMODES.ZIDMTRIP " +
                " and case when ifnull( LANGUAGE.ZCODE , '') = '' " +
                " then  ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE else ztranslation.zlanguage=LANGUAGE.ZCODE end " +
                " and ZMODELTYPE= '" + TranslationModel.PAYMENT_METHOD.getModelType() + "'"
                + " ) " + " as ZPAYMENTMODES_TRANSLATION";

        // Appends the two subquery columns to expenseColumns and joins them into the select list.
        return PoiQueries.joinColumns(PoiQueries.concatColumns(expenseColumns, ZEXPENSECATEGORIES_TRANSLATION, ZPAYMENTMODES_TRANSLATION));
    }

    public static Expense loadDefaultExpense(Database db, int categoryId, int paymentModeId) {
        Expense expense = new Expense();
        Cursor c = null;
        try
        {
            // A new expense is dated now and gets a fresh random local id, which saveExpense later
            // uses to find its row. After an error only these two fields are set.
            expense.expenseDate = new Date();
            expense.localId = CommonUtils.randomUuid();

            // Coalesces the translated name with the base name, so a category with no translation
            // still gets a name.
            String ZEXPENSECATEGORIES_TRANSLATION = "(select " + PoiQueries.coalesceColumns("ztranslation.zname", "ZEXPENSECATEGORIES.zname") +
                    " from ZEXPENSECATEGORIES" + LANGUAGE_JOINS +
                    " left join ztranslation on ztranslation.zmodelid=ZEXPENSECATEGORIES.zidmtrip " +
                    " and case when ifnull( LANGUAGE.ZCODE , '') = '' " +
                    " then  ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE " +
                    " else ztranslation.zlanguage=LANGUAGE.ZCODE end " +
                    "and ztranslation.ZMODELTYPE= '" + TranslationModel.EXPENSE_CATEGORIES.getModelType() + "' " +
                    " where ZEXPENSECATEGORIES.zidmtrip=" + categoryId +
                    "   ) as ZEXPENSECATEGORIES_TRANSLATION";

            String ZPAYMENTMODES_TRANSLATION = "(select " + PoiQueries.coalesceColumns("ztranslation.zname", "ZPAYMENTMODES.zname") +
                    " from ZPAYMENTMODES" + LANGUAGE_JOINS +
                    " left join ztranslation on ztranslation.zmodelid=ZPAYMENTMODES.zidmtrip " +
                    " and case when ifnull( LANGUAGE.ZCODE , '') = '' " +
                    " then  ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE " +
                    " else ztranslation.zlanguage=LANGUAGE.ZCODE end " +
                    " and ztranslation.ZMODELTYPE= '" + TranslationModel.PAYMENT_METHOD.getModelType() + "' " +
                    " where ZPAYMENTMODES.zidmtrip=" + paymentModeId +
                    "   ) as ZPAYMENTMODES_TRANSLATION";

            String ZPAYMENTMODES_ZSYMBOL = "(select ZPAYMENTMODES.zsymbol from ZPAYMENTMODES where ZPAYMENTMODES.zidmtrip=" + paymentModeId + " limit 1 ) as ZPAYMENTMODES_zsymbol";

            // A select with no FROM always returns one row, and each subquery gives null when its
            // id matches nothing.
            c = db.rawQuery("select " + ZEXPENSECATEGORIES_TRANSLATION + " , " + ZPAYMENTMODES_TRANSLATION + ", " + ZPAYMENTMODES_ZSYMBOL, null);

            if (c != null && c.moveToNext()) {
                // Category and payment mode are set only for positive ids, so an id of 0 leaves
                // them null.
                if (categoryId > 0) {
                    expense.category = new ExpenseCategory(categoryId);
                    expense.category.name = c.getString(c.getColumnIndex("ZEXPENSECATEGORIES_TRANSLATION"));
                }

                if (paymentModeId > 0) {
                    expense.paymentMode = new ExpenseCategory(paymentModeId);
                    expense.paymentMode.name = c.getString(c.getColumnIndex("ZPAYMENTMODES_TRANSLATION"));
                    expense.paymentMode.symbol = c.getString(c.getColumnIndex("ZPAYMENTMODES_zsymbol"));
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e,false);
        } finally {
            AppUtils.closeQuietly(c);
        }

        return expense;
    }

    public static boolean expenseExists(Database db, Expense expense) {
        // Deletes the row by server id first and, when that deletes nothing, by local id. It
        // returns whether a row was deleted.
        boolean deleted = false;
        if (expense.serverId > 0) {
            deleted = db.delete("ZEXPENSE", "zidmtrip=" + expense.serverId, null);
        }
        if (!deleted && !CommonUtils.isBlank(expense.localId)){
            deleted = db.delete("ZEXPENSE", "ZLOCALID='" + expense.localId + "'", null);
        }

        return deleted;
    }

    public static boolean hasVoyageImages(Database db, int voyageId, int userId) {
        Cursor cursor = null;
        boolean hasPic = false;
        try {
            // True only when at least one expense of this voyage and user has both a non-null,
            // non-empty image URL and file name.
            String sql = "" +
                    "select zexpense.z_pk from zexpense" +
                    " where (" +
                    "zexpense.ZIMAGEURL not null" +
                    " and zexpense.ZIMAGEFILENAME not null" +
                    " and zexpense.ZIMAGEURL !=''" +
                    " and zexpense.ZIMAGEFILENAME !=''" +
                    " ) and zexpense.ZVOYAGEID=" + voyageId +
                    " and zexpense.ZUSERID=" + userId +
                    " limit 1 ";

            cursor = db.rawQuery(sql, null);

            // Only the first row is read, and a positive z_pk marks a match.
            while (cursor != null && cursor.moveToNext()) {
                hasPic = cursor.getInt(0) > 0;
                break;
            }
        } catch (Throwable e) {
            AppUtils.logError(e,false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }

        return hasPic;
    }

    /** all amounts are converted in the specified currency */
    public static double sumVoyageAmount(Database db, int voyageId, int userId, CurrencyInfo currency) {
        Cursor cursor = null;
        // -1 signals that the query failed, for example when currency is null. A voyage with no
        // expenses gives a SQL NULL sum, which is read as 0.
        double sum = -1;
        try {
            // Converts each amount as amount × target rate ÷ its currency's rate. For example, 100
            // with target rate 1.1 and expense rate 0.5 gives 100 × 1.1 ÷ 0.5 = 220. An expense
            // with no matching currency row compares as null, so its amount is added unchanged.
            String sql  = "select sum(case when zcurrency.zidmtrip!="+currency.id+" then ((zexpense.ZAMOUNT*"+currency.rate +" )/zcurrency.zrate) else zexpense.ZAMOUNT end) from zexpense left join zcurrency" +
                    " on zcurrency.zidmtrip=zexpense.ZCURRENCYID where " +
                            "zexpense.ZVOYAGEID="+voyageId +
                    " and zexpense.ZUSERID="+userId;
            cursor = db.rawQuery(sql, null);

            while (cursor != null && cursor.moveToNext()) {
                sum = cursor.getDouble(0);
                break;
            }
        } catch (Throwable e) {
            AppUtils.logError(e,false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }

        return sum;
    }
}
