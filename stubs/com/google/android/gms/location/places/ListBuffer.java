/*
 * Part of the legacy Places stand-in: a served-API DataBuffer (com.google.android.gms.common.data)
 * over a plain list, with the Status of the call that produced it. Base of PlaceBuffer and
 * AutocompletePredictionBuffer.
 */
package com.google.android.gms.location.places;

import android.os.Bundle;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class ListBuffer<T> implements DataBuffer<T>, Result {

    private final Status status;
    private List<T> items;

    ListBuffer(Status status, List<T> items) {
        this.status = status;
        this.items = new ArrayList<>(items);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T get(int position) {
        if (items == null) {
            throw new IllegalStateException("buffer was released");
        }
        return items.get(position);
    }

    @Override
    public Bundle getMetadata() {
        // Always null in this stub, which has no data holder behind it; a Play services buffer
        // gives its holder's metadata bundle.
        return null;
    }

    @Override
    public void close() {
        release();
    }

    @Override
    public boolean isClosed() {
        return items == null;
    }

    @Override
    public Iterator<T> iterator() {
        return items == null ? new ArrayList<T>().iterator() : new ArrayList<>(items).iterator();
    }

    @Override
    public Iterator<T> singleRefIterator() {
        return iterator();
    }

    @Override
    public void release() {
        items = null;
    }
}
