/*
 * Declares two checks over three strings. Of the two, only matches takes an additional boolean
 * flag.
 */
package com.velbevik.view;

public interface StringChecker {
    
    public boolean isValid(final String first, final String second, final String third);
    
    public boolean matches(final String first, final String second, final String third, final boolean flag);
}
