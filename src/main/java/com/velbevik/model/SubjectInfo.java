/*
 * A plain holder of a subject's public fields, with small predicates over them. Type strings are
 * compared ignoring case, and the code is tested against fixed values for the global selections.
 */
package com.velbevik.model;

public final class SubjectInfo {

    public int code;
    public String type;
    public boolean locked;
    public String title;
    public String note;
    public boolean hidden;
    public int count;
    public int rank;
    public int phase;
    /** Whether tours of the city pass visit the subject's places (its lists offer the pass/tour list). */
    public boolean urgent;
    public boolean pinned;
    /** Whether the subject has sort keys (its own or the guide's), so its lists can be sorted. */
    public boolean enabled;


    public boolean isEvent() {
        // The comparison is called on the literal, so a null type gives false instead of throwing.
        return "event".equalsIgnoreCase(type);
    }


    public boolean isTour() {
        return "tour".equalsIgnoreCase(type);
    }


    /**
     * True only for 900001, which isGlobal also counts as a global selection.
     */
    public boolean isSpecialCode() {
        return code == 900001;
    }

    /**
     * True when the entry stands for no single subject: none (code 0 or less), or the
     * accommodation (900000), favourites (900001) or geofence (900011) selections.
     */
    public boolean isGlobal() {
        return code <= 0 || code == 900000 || code == 900001 || code == 900011;
    }

     /**
      * True only in phase 1 with a count of at least 2.
      */
     public boolean isRepeated() {
         return phase == 1 && count > 1;
     }

}
