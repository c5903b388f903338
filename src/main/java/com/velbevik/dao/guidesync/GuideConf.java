/*
 * Jackson parses each entry into this class; unknown keys are ignored, and a key that is absent
 * leaves its field at the default below.
 */
package com.velbevik.dao.guidesync;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * One configuration of the guide index (GuideData): its id, the language-independent main file
 * (urlMain: the configuration's rows) and one file per language code (the names in that
 * language). The subject configuration of a city also names the POI popularity file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GuideConf {
    /**
     * A missing id key leaves -1.
     */
    @JsonProperty("id")
    public int id = -1;

    /**
     * Read from url_main or from main; the alias applies to parsing only, so writing produces
     * url_main.
     */
    @JsonProperty("url_main")
    @JsonAlias("main")
    public Resource urlMain;

    @JsonProperty("languages")
    public HashMap<String, Resource> languages;

    @JsonProperty("poi_popularities")
    public Resource poiPopularities;

    /** The file of one language; null when the configuration has none for it. */
    public Resource resourceFor(String language) {
        return languages == null || language == null ? null : languages.get(language);
    }
}
