package com.velbevik.tools;

public final class HexCharDecoder {

	// Returns the character with the given code, or an empty string if it cannot be built
	public static String hexToChar(int c) {
		// Zero and negative codes return an empty string.
		if (c > 0) {
			try {
				String hex = String.format("%X", c);
				int charcode = Integer.parseInt(hex, 16);
				// The cast keeps only the low 16 bits, so codes above 0xFFFF wrap.
				char charc = (char) charcode;
				return String.valueOf(charc);
			} catch (Exception e) {
			}
		}
		return "";
	}
}
