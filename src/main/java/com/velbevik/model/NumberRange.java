/*
 * Holds a fixed min and max and a current value that grows by one on each increment. The
 * constructor does not check the order of the three values, and increment does not clamp current
 * to max.
 */
package com.velbevik.model;

/**
 * Simple model for numeric range based content
 * supporting min max and current values.
 */
public final class NumberRange extends Article2 {

    public String tag;

    private final int min;

    private final int max;

    private int current;

    public String label;
    public String hint;
    public String subtitle;


    public NumberRange(int min, int current, int max) {
        super();
        this.min = min;
        this.current = current;
        this.max = max;
    }
    
    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getCurrent() {
        return current;
    }


    @Override
    public String toString() {
        // Max is not shown; min 2 and current 5 give "2 - 5", while min 3 and current 3 give "3".
        return min == current
                ? "" + min
                : String.format("%d - %d", min, current);
    }


    public void increment() {
        current++;
    }

}
