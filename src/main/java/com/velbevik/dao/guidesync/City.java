/*
 * Jackson target for one city entry of the index. Unknown fields are ignored, and a city without a
 * subjects field keeps the empty map.
 */
package com.velbevik.dao.guidesync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * One city of the guide index (GuideData.cities, keyed by the city id): the POI data of each of its
 * subjects, keyed by the subject (category) id as a string.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class City {
    @JsonProperty("subjects")
    public HashMap<String, GuideConf> subjects = new HashMap<String, GuideConf>();
}
