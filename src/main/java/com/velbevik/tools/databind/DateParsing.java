/*
 * Backs the date deserializers with one parser. readMillis tries a JSON number first, then numeric
 * text, then each entry of PATTERNS in turn, and returns the first value that succeeds or 0 when
 * none does.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared reading of the dates of the guide JSON for the date deserializers: a number is an epoch
 * time (values above 10^11 are taken as milliseconds, smaller ones as seconds); a text is an
 * epoch number or an ISO-like date ("2019-05-01T10:00:00Z", "2019-05-01T10:00:00+02:00",
 * "2019-05-01 10:00:00", "2019-05-01"), read as UTC when it carries no zone. Null, blank or
 * unreadable values give 0.
 */
final class DateParsing {

	/**
	 * Order matters: parse(String) does not have to consume the whole text, so "yyyy-MM-dd" would
	 * accept "2019-05-01T10:00:00" and drop the time; the longer patterns therefore come first.
	 */
	private static final String[] PATTERNS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd"
	};

	private DateParsing() {
	}

	/** The value as epoch milliseconds, 0 when there is none. */
	static long readMillis(JsonParser p) throws IOException {
		JsonToken token = p.getCurrentToken();
		if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
			return epochToMillis(p.getDoubleValue());
		}
		String text = p.getValueAsString();
		if (text == null || text.trim().isEmpty()) {
			return 0L;
		}
		text = text.trim();
		try {
			return epochToMillis(Double.parseDouble(text));
		} catch (NumberFormatException ignored) {
			// not a number: try the date patterns
		}
		// For example, "2019-05-01T10:00:00Z" becomes "2019-05-01T10:00:00+00:00" and is read by
		// the second pattern as an explicit zero offset.
		String normalized = text.endsWith("Z") ? text.substring(0, text.length() - 1) + "+00:00" : text;
		for (String pattern : PATTERNS) {
			// A new formatter is made for each attempt, so no SimpleDateFormat state is shared
			// between calls or threads.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// UTC applies only to patterns without XXX; an offset written in the text takes
			// precedence.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			format.setLenient(false);
			try {
				return format.parse(normalized).getTime();
			} catch (ParseException ignored) {
				// try the next pattern
			}
		}
		return 0L;
	}

	private static long epochToMillis(double value) {
		// For example, 1556704800 is below 1e11 and is read as seconds, giving 1556704800000,
		// while 1556704800000 is above and is kept as it is. The scaled value is truncated, so 1.5
		// gives 1500.
		return value > 1.0E11d ? (long) value : (long) (value * 1000.0d);
	}
}
