/*
 * Jackson parses each index entry into this class; unknown keys are ignored, so extra JSON keys do
 * not break parsing.
 */
package com.velbevik.dao.guidesync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.tools.CommonUtils;

/**
 * One file of the guide index (GuideData): where to download it and the timestamp of the data it
 * holds, compared with the stored DownloadRecord to decide whether it is fetched again. A URL
 * ending in ".zip" holds one JSON file of the same name without ".zip".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Resource {
    @JsonProperty("url")
    public String url;

    /**
     * A primitive, so a missing timestamp key leaves 0 rather than null.
     */
    @JsonProperty("timestamp")
    public long timestamp;

    /** A resource without a URL has nothing to download. */
    public boolean isValid() {
        return !CommonUtils.isBlank(url);
    }
}
