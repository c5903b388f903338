/*
 * Stand-in for the BoomMenu library's obfuscated boom listener (com.nightonke.boommenu.e,
 * an OnBoomListener): a(button) is called when the user picks one of the menu's buttons.
 * Part of a small working replacement of the menu widget (see BoomMenuButton).
 */
package com.nightonke.boommenu;

public interface e {
    void a(com.nightonke.boommenu.b.a_2 boomButton);
}
