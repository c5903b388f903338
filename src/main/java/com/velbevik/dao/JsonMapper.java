/*
 * Hands out one ObjectMapper that every caller shares, configured so JSON keys with no matching
 * field are ignored rather than raising an error.
 */
package com.velbevik.dao;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one Jackson mapper of the guide import: unknown JSON fields are skipped, as the entity
 * classes also say with @JsonIgnoreProperties.
 */
public final class JsonMapper {
    private static ObjectMapper mapper;

    private JsonMapper() {
    }

    /**
     * The mapper is built lazily on the first call. Synchronized, so two threads making that first
     * call cannot each build a mapper; both get the same instance.
     */
    public static synchronized ObjectMapper getMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return mapper;
    }

    /**
     * Returns the same shared mapper as getMapper.
     */
    public static ObjectMapper getObjectMapper() {
        return getMapper();
    }
}
