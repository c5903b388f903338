/*
 * Stand-in for the licensing library's obfuscated preference wrapper (com.android.vending.licensing.c,
 * a PreferenceObfuscator) as tools/AppSettings uses it: plain values go to the SharedPreferences
 * as they are; "secure" values (flag true) are stored encoded by the a_2 obfuscator under an
 * encoded key name and decoded on reading, so what the app stores round-trips. No licence check.
 * Members as called:
 *   b(key, default, secure) for String/int/boolean, b(key, float), b(key, long), b(key) = plain string;
 *   a(key, value, secure) for String/int/boolean, a(key, float), a(key, long);
 *   a(key) = has key; a(key, secure) = remove; a(secure, keys...) / a(keys...) = remove several;
 *   a() = clear all.
 */
package com.android.vending.licensing;

import android.content.SharedPreferences;

public class c {
    private final SharedPreferences prefs;
    private final a_2 obfuscator;

    public c(SharedPreferences prefs, a_2 obfuscator) {
        this.prefs = prefs;
        this.obfuscator = obfuscator;
    }

    /** The name a secure value is stored under: the key itself, encoded. */
    private String secureKey(String key) {
        return "s_" + obfuscator.a(key, "");
    }

    private void putSecure(String key, String value) {
        prefs.edit().putString(secureKey(key), obfuscator.a(value, key)).apply();
    }

    /** The decoded secure value, or null when there is none or it does not decode. */
    private String getSecure(String key) {
        String stored = prefs.getString(secureKey(key), null);
        if (stored == null) {
            return null;
        }
        try {
            return obfuscator.b(stored, key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- reading

    public String b(String key, String defValue, boolean secure) {
        if (secure) {
            String value = getSecure(key);
            return value != null ? value : defValue;
        }
        try {
            return prefs.getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public int b(String key, int defValue, boolean secure) {
        if (secure) {
            String value = getSecure(key);
            if (value == null) {
                return defValue;
            }
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        try {
            return prefs.getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public boolean b(String key, boolean defValue, boolean secure) {
        if (secure) {
            String value = getSecure(key);
            return value != null ? Boolean.parseBoolean(value) : defValue;
        }
        try {
            return prefs.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public float b(String key, float defValue) {
        try {
            return prefs.getFloat(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public long b(String key, long defValue) {
        try {
            return prefs.getLong(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    /** The plain string stored under key, or "" when there is none. */
    public String b(String key) {
        return b(key, "", false);
    }

    public boolean a(String key) {
        return prefs.contains(key) || prefs.contains(secureKey(key));
    }

    // ---- writing

    public void a(String key, String value, boolean secure) {
        if (secure) {
            if (value == null) {
                a(key, true);
            } else {
                putSecure(key, value);
            }
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public void a(String key, int value, boolean secure) {
        if (secure) {
            putSecure(key, Integer.toString(value));
        } else {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public void a(String key, boolean value, boolean secure) {
        if (secure) {
            putSecure(key, Boolean.toString(value));
        } else {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public void a(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public void a(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    // ---- removing

    public void a(String key, boolean secure) {
        prefs.edit().remove(secure ? secureKey(key) : key).apply();
    }

    public void a(boolean secure, String... keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(secure ? secureKey(key) : key);
        }
        editor.apply();
    }

    /** Removes each key whether it was stored plain or secure. */
    public void a(String... keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            if (key != null) {
                editor.remove(key).remove(secureKey(key));
            }
        }
        editor.apply();
    }

    public void a() {
        prefs.edit().clear().apply();
    }
}
