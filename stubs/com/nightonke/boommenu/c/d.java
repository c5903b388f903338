/*
 * Stand-in for the BoomMenu library's obfuscated piece-place enum (com.nightonke.boommenu.c.d,
 * a PiecePlaceEnum): how many dots the closed menu button shows, which is also how many buttons
 * the open menu holds. Part of a small working replacement (see BoomMenuButton).
 */
package com.nightonke.boommenu.c;

public enum d {
    DOT_3_1(3),
    DOT_4_1(4);

    public final int pieceCount;

    d(int pieceCount) {
        this.pieceCount = pieceCount;
    }
}
