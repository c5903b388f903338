/*
 * Supplies display text. Of its four accessors, only title is not marked deprecated.
 */
package com.velbevik.view;

public interface LabelSource {
    
    @Deprecated
    String shortTitle();
    
    String title();
    
    @Deprecated
    String subtitle();
    
    @Deprecated
    String description();
}
