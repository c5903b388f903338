package com.velbevik.tools;

public final class HexCharDecoder {

	// Returns the character with the given code, or an empty string if it cannot be built
	public static String hexToChar(int c) {
		// Zero and negative codes return an empty string.
		if (c > 0) {
			try {
				String hex = String.format("%X", c);
				int charcode = Integer.parseInt(hex, 16);
				// Codes above 0xFFFF become a surrogate pair; invalid codes throw.
				char[] charc = Character.toChars(charcode);
				return String.valueOf(charc);
			} catch (Exception e) {
			}
		}
		return "";
	}
}
