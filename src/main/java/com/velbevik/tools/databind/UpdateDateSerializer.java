/*
 * Uses the same parsing as the server date deserializer, then divides by 1000 with integer
 * division, so 1556704800500 ms gives 1556704800 and fractions of a second are dropped.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads the dates of opening-hour rules (start, end and on dates) into epoch seconds, the unit of
 * the ZOPERATIONHOURS date columns they are bound to as read (see OperationHour.loadHours, which
 * filters those columns with seconds). Null, blank or unreadable dates give 0.
 */
public final class UpdateDateSerializer extends JsonDeserializer<Long> {

	@Override
	public Long deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		return DateParsing.readMillis(p) / 1000L;
	}

	@Override
	public Long getNullValue(DeserializationContext ctxt) {
		return 0L;
	}
}
