/*
 * Plain data holder for one category or payment-mode row. Only id is fixed at construction;
 * callers fill in and change name, baseName, symbol and selected afterwards.
 */
package com.velbevik.model.expense;

/**
 * An expense category or a payment mode (rows of ZEXPENSECATEGORIES / ZPAYMENTMODES): its server id,
 * the translated name shown, the untranslated base name, the icon-font glyph (ZSYMBOL) and whether
 * it is the current choice in a selection list.
 */
public final class ExpenseCategory {

    public final int id;
    public String name;
    public String baseName;
    public String symbol;
    public boolean selected;

    public ExpenseCategory(int id) {
        this.id = id;
    }
}
