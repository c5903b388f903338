/*
 * Holds one search result; two items are equal whenever their ids match, whatever their other
 * fields hold.
 */
package com.velbevik.model;

public class SearchItem {

    public int kind;
    public int id;
    public int offset;
    public int count;
    public int length;
    public String label;
    public String detail;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SearchItem))
            return false;
        return this.id == ((SearchItem) o).id;
    }
}
