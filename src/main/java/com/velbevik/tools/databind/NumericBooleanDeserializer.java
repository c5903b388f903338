/*
 * Checks the token type in turn: JSON booleans are returned as they are, numbers are compared with
 * zero, and any other value goes through its text form. getNullValue turns a JSON null into false.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads a flag the guide JSON sends as a number (0/1), a JSON boolean or a text ("1", "0",
 * "true", "false"). Any non-zero number is true; null, blank or other text is false.
 */
public final class NumericBooleanDeserializer extends JsonDeserializer<Boolean> {

	@Override
	public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		JsonToken token = p.getCurrentToken();
		if (token == JsonToken.VALUE_TRUE) {
			return Boolean.TRUE;
		}
		if (token == JsonToken.VALUE_FALSE) {
			return Boolean.FALSE;
		}
		if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
			// For example, 2 and 0.5 give true, while 0 and 0.0 give false.
			return p.getDoubleValue() != 0.0d;
		}
		String text = p.getValueAsString();
		if (text == null) {
			return Boolean.FALSE;
		}
		text = text.trim();
		if ("true".equalsIgnoreCase(text)) {
			return Boolean.TRUE;
		}
		// Numeric text follows the same non-zero rule, so "1" and "2.5" are true and "0.0" is
		// false. "false", "yes" and blank text fail to parse and end up false.
		try {
			return Double.parseDouble(text) != 0.0d;
		} catch (NumberFormatException e) {
			return Boolean.FALSE;
		}
	}

	@Override
	public Boolean getNullValue(DeserializationContext ctxt) {
		return Boolean.FALSE;
	}
}
