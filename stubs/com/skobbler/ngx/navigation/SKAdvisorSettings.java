/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.navigation.SKAdvisorSettings (the SDK is
 * not served). Written from the app's callers: it records the voice-advice settings it is given.
 */
package com.skobbler.ngx.navigation;

public class SKAdvisorSettings {

    /** Advice languages the app asks for. */
    public enum SKAdvisorLanguage {
        LANGUAGE_EN
    }

    private String advisorConfigPath;

    private String resourcePath;

    private SKAdvisorLanguage language;

    private String advisorVoice;

    public String getAdvisorConfigPath() {
        return advisorConfigPath;
    }

    public void setAdvisorConfigPath(String advisorConfigPath) {
        this.advisorConfigPath = advisorConfigPath;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public SKAdvisorLanguage getLanguage() {
        return language;
    }

    public void setLanguage(SKAdvisorLanguage language) {
        this.language = language;
    }

    public String getAdvisorVoice() {
        return advisorVoice;
    }

    public void setAdvisorVoice(String advisorVoice) {
        this.advisorVoice = advisorVoice;
    }
}
