/*
 * Mutable holder that its builder fills field by field. A fresh instance has a null guideList,
 * empty set to true and fromSelectedGuides false.
 */
package com.velbevik.model.travel;

/**
 * The guides a travel choice covers, as AppConstants.getSelectedGuidesInfo builds it: guideList holds
 * the entries "sku---###---name---###---id---###----1" joined by "_#_"; empty is true until a row was
 * read; fromSelectedGuides tells that the list came from the guides selected by the user.
 */
public final class TravelInfo {

    public String guideList;
    public boolean empty = true;
    public boolean fromSelectedGuides;
}
