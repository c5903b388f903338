/*
 * Stand-in for the BoomMenu library's obfuscated button-place enum (com.nightonke.boommenu.b.e,
 * a ButtonPlaceEnum): how the open menu arranges its buttons, as a number of columns
 * (SC_4_2: two rows of two, SC_3_4: one row of three). Part of a small working replacement.
 */
package com.nightonke.boommenu.b;

public enum e {
    SC_3_4(3),
    SC_4_2(2);

    public final int columns;

    e(int columns) {
        this.columns = columns;
    }
}
