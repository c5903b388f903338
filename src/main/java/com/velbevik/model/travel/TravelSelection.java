/*
 * Mutable holder with public fields and no constructor logic. A fresh instance has null key and
 * number and both flags false until a caller sets them.
 */
package com.velbevik.model.travel;

/**
 * The current travel item of the trip planner (AppConstants.getCurrentTravelItem): key lists the
 * guides of the travel ("sku---###---name---###---id---###---…" entries joined by "_#_"), flag tells
 * whether the planner menu is offered, active whether the travel is running (its dates are used for
 * the period and genius pickers) and number the travel type handed to the picker.
 */
public final class TravelSelection {

    public String key;
    public boolean flag;
    public boolean active;
    public String number;
}
