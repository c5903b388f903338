package com.velbevik.model;

public final class Activity2 {

    public int code;
    public String type;
    public boolean locked;
    public String title;
    public String note;
    public boolean hidden;
    public int count;
    public int rank;
    public int phase;
    public boolean urgent;
    public boolean pinned;


    public boolean isEvent() {
        return "event".equalsIgnoreCase(type);
    }


    public boolean isTour() {
        return "tour".equalsIgnoreCase(type);
    }


    public boolean isSpecialCode() {
        return code == 900001;
    }

    
     /**
      * True only in phase 1 with a count of at least 2.
      */
     public boolean isRepeated() {
         return phase == 1 && count > 1;
     }

}
