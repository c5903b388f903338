/*
 * Returns DateParsing.readMillis unchanged, so both a JSON null, through getNullValue, and an
 * unreadable date come back as 0 milliseconds.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads a server time stamp (for example a picture's image_updated_at) into epoch milliseconds;
 * the entity converts it to seconds when it binds it. Null, blank or unreadable dates give 0.
 */
public final class ServerDateSerializer extends JsonDeserializer<Long> {

	@Override
	public Long deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		return DateParsing.readMillis(p);
	}

	@Override
	public Long getNullValue(DeserializationContext ctxt) {
		return 0L;
	}
}
