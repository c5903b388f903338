/*
 * Holds one shared one-character string, built once from a hexadecimal code point.
 */
package com.velbevik.tools;

public final class CharConstants {
    public static final String SYMBOL_CHAR = String.valueOf((char) Integer.parseInt("1003", 16));
}
