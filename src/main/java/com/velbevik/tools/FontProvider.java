/*
 * Lazily loads typefaces from the app's assets and keeps each in a static field, so each asset is
 * read at most once per process while loading succeeds. The seven numbered Arabic getters all go
 * through loadArabicFont, so they end up holding the same Typeface object, built from one asset
 * file and falling back to Typeface.DEFAULT. The icon fonts (expenses, mtrip, ancillaries, flight
 * amenities, subjects) log a failure and return null instead; their field stays null, so the next
 * call tries the asset again. Climacons falls back to DEFAULT, and the light, regular and bold
 * text faces come from the system and ignore the context.
 */
package com.velbevik.tools;

import android.content.Context;
import android.graphics.Typeface;

public final class FontProvider {
	
	private static Typeface primaryArabicFont;
	private static Typeface secondaryArabicFont;
	private static Typeface thirdArabicFont;
	private static Typeface droidArabicFont;
	private static Typeface fourthArabicFont;
	private static Typeface fifthArabicFont;
	private static Typeface mtripFont;
	private static Typeface mtripSubjectsFont;
	private static Typeface sixthArabicFont;
	private static Typeface climaconsFont;
	private static Typeface seventhArabicFont;
	private static Typeface mtripAncillariesFont;
	private static Typeface flightAmenitiesFont;
	private static Typeface expensesFont;

	/**
	 * Delegates to loadArabicFont, which catches its own exceptions, so in practice this returns
	 * the shared droid font or DEFAULT.
	 */
	public static Typeface getPrimaryArabicFont(Context context) {
		if (primaryArabicFont == null) {
			try {
				primaryArabicFont = loadArabicFont(context);
			}
			catch (Exception e) {
				primaryArabicFont = Typeface.DEFAULT;
			}
		}
		return primaryArabicFont;
	}

	/**
	 * will load the arabic font 
	 * @param context
	 */
	private static Typeface loadArabicFont(Context context) {
		// Caches in droidArabicFont, so whichever Arabic getter runs first decides the object all
		// the others also receive; a failed load is cached as DEFAULT and is not retried.
		if (droidArabicFont == null) {
			try {
				droidArabicFont = Typeface.createFromAsset(context.getAssets(), "fonts/droid-sans-arabic-regular.ttf");
			} catch (Exception e) {
				droidArabicFont = Typeface.DEFAULT;
			}
		}
		return droidArabicFont;
	}
	
	/**
	 * Same pattern as getPrimaryArabicFont, returning the shared Arabic typeface.
	 */
	public static Typeface getSixthArabicFont(Context context) {
		if (sixthArabicFont == null) {
			try {
				sixthArabicFont = loadArabicFont(context);
			}
			catch (Exception e) {
				sixthArabicFont = Typeface.DEFAULT;
			}
		}
		return sixthArabicFont;
	}
	
	public static Typeface getSeventhArabicFont(Context context) {
		if (seventhArabicFont == null) {
			try {
				seventhArabicFont = loadArabicFont(context);
			}
			catch (Exception e) {
				seventhArabicFont = Typeface.DEFAULT;
			}
		}
		return seventhArabicFont;
	}
	
	public static Typeface getSecondaryArabicFont(Context context) {
		if (secondaryArabicFont == null) {
			try {
				secondaryArabicFont = loadArabicFont(context);
			}
			catch (Exception e) {
				secondaryArabicFont = Typeface.DEFAULT;
			}
		}
		return secondaryArabicFont;
	}
	
	/**
	 * A failed load leaves expensesFont null, so the caller must handle a null Typeface and each
	 * later call tries again.
	 */
	public static Typeface getExpensesFont(Context context) {
		if (expensesFont == null) {
			try {
				expensesFont = Typeface.createFromAsset(context.getAssets(), "fonts/expenses.ttf");
			}
			catch (Exception e) {
				AppUtils.logException(e, false);
			}
		}
		return expensesFont;
	}
	
	/**
	 * Returns null if the asset cannot be loaded; the load is retried on the next call.
	 */
	public static Typeface getMtripFont(Context context) {
		if (mtripFont == null) {
			try {
				mtripFont = Typeface.createFromAsset(context.getAssets(), "fonts/mtrip.ttf");
			}
			catch (Exception e) {
				AppUtils.logException(e, false);
			}
		}
		return mtripFont;
	}
	
	public static Typeface getMtripAncillariesFont(Context context) {
		if (mtripAncillariesFont == null) {
			try {
				mtripAncillariesFont = Typeface.createFromAsset(context.getAssets(), "fonts/mtrip-ancillaries.ttf");
			}
			catch (Exception e) {
				AppUtils.logException(e, false);
			}
		}
		return mtripAncillariesFont;
	}
	
	/**
	 * Same null-on-failure pattern as the other icon fonts.
	 */
	public static Typeface getFlightAmenitiesFont(Context context) {
		if (flightAmenitiesFont == null) {
			try {
				flightAmenitiesFont = Typeface.createFromAsset(context.getAssets(), "fonts/flight-amenities.ttf");
			}
			catch (Exception e) {
				AppUtils.logException(e, false);
			}
		}
		return flightAmenitiesFont;
	}
	
	public static Typeface getMtripSubjectsFont(Context context) {
		if (mtripSubjectsFont == null) {
			try {
				mtripSubjectsFont = Typeface.createFromAsset(context.getAssets(), "fonts/mtrip-subjects.ttf");
			}
			catch (Exception e) {
				AppUtils.logException(e, false);
			}
		}
		return mtripSubjectsFont;
	}
	
	public static Typeface getFourthArabicFont(Context context) {
		if (fourthArabicFont == null) {
			try {
				fourthArabicFont = loadArabicFont(context);
			}
			catch (Exception e) {
				fourthArabicFont = Typeface.DEFAULT;
			}
		}
		return fourthArabicFont;
	}

	public static Typeface getFifthArabicFont(Context context) {
		if (fifthArabicFont == null) {
			try {
				fifthArabicFont = loadArabicFont(context);
			}
			catch (Exception e) {
				fifthArabicFont = Typeface.DEFAULT;
			}
		}
		return fifthArabicFont;
	}
	
	public static Typeface getThirdArabicFont(Context context) {
		if (thirdArabicFont == null) {
			try {
				thirdArabicFont = loadArabicFont(context);
			}
			catch (Exception e) {
				thirdArabicFont = Typeface.DEFAULT;
			}
		}
		return thirdArabicFont;
	}
	
	/**
	 * Unlike the other icon fonts, a failure is cached as Typeface.DEFAULT, so it is never retried
	 * and never returns null.
	 */
	public static Typeface getClimaconsFont(Context context) {
		if (climaconsFont == null) {
			try {
				climaconsFont = Typeface.createFromAsset(context.getAssets(), "fonts/Climacons.ttf");
			}
			catch (Exception e) {
				climaconsFont = Typeface.DEFAULT;
			}
		}
		return climaconsFont;
	}


	/**
	 * Text faces of the travel headers (light city names, regular or bold airport codes). No text
	 * font is bundled in assets/fonts, so they are the system's sans-serif faces.
	 */
	public static Typeface getLightFont(Context context) {
		// Not kept in a field; the context argument is unused by all three text-face getters.
		return Typeface.create("sans-serif-light", Typeface.NORMAL);
	}

	public static Typeface getRegularFont(Context context) {
		return Typeface.DEFAULT;
	}

	/**
	 * Returns the system bold face; nothing is read from assets.
	 */
	public static Typeface getBoldPro(Context context) {
		return Typeface.DEFAULT_BOLD;
	}
}
