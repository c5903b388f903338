/*
 * Converts a number or numeric text to an int by truncation. -1 comes back for a JSON null,
 * through getNullValue, and for any text that cannot be read.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads an hour or minute the guide JSON sends as a number or a text ("9", "09", "9.0"). A null,
 * blank or unreadable value gives -1, which OperationHour reads as "no time given".
 */
public final class NumericIntegerDeserializer extends JsonDeserializer<Integer> {

	@Override
	public Integer deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		JsonToken token = p.getCurrentToken();
		if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
			// The cast truncates toward zero, so 9.7 gives 9 and -0.5 gives 0.
			return (int) p.getDoubleValue();
		}
		String text = p.getValueAsString();
		if (text == null || text.trim().isEmpty()) {
			return -1;
		}
		try {
			// The text is parsed as a double first, so "9.0" and "09" both give 9 and "9h" gives
			// -1.
			return (int) Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public Integer getNullValue(DeserializationContext ctxt) {
		return -1;
	}
}
