/*
 * Plain mutable holder with public fields and no logic; until set, they stay false, 0 and null.
 */
package com.velbevik.view.fragment.travel.model;

import com.velbevik.model.Article2;

/**
 * What the airport's ground-transport row shows: whether it is offered, how many articles the
 * airport guide has for it and, when there is exactly one, that article.
 */
public final class TravelState {

    public boolean selected;
    public int count;
    public Article2 item;
}
