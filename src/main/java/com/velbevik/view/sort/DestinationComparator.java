/*
 * Orders guides through a chain of tie-breakers. Active guides come first, then a
 * ready-versus-not-ready rule that depends on availability, then available before unavailable, and
 * last the title. Titles are compared with accents stripped, and guides without a title come
 * first.
 */
package com.velbevik.view.sort;

import com.velbevik.model.Guide;

import java.text.Normalizer;
import java.util.Comparator;

public final class DestinationComparator implements Comparator {
    @Override
    public final int compare(final Object o1, final Object o2) {
        // As a raw Comparator, it requires both elements to be Guide objects, or the casts throw
        // ClassCastException.
        final Guide first = (Guide) o1;
        final Guide second = (Guide) o2;
        if (first.active && !second.active) {
            return -1;
        }
        if (second.active && !first.active) {
            return 1;
        }
        // When only one guide is ready, it sorts after the other if that one is available and
        // before it otherwise. For example, a ready guide against an available, not-ready guide
        // returns 1.
        if (first.ready && !second.ready) {
            if (second.available) {
                return 1;
            }
            return -1;
        } else {
            if (second.ready && !first.ready) {
                if (first.available) {
                    return -1;
                }
                return 1;
            } else {
                if (first.available && !second.available) {
                    return -1;
                }
                if (second.available && !first.available) {
                    return 1;
                }
                // A null title sorts before any non-null title, and two null titles compare equal.
                if (second.localizedTitle == null && first.localizedTitle == null) {
                    return 0;
                }
                if (second.localizedTitle == null) {
                    return 1;
                }
                if (first.localizedTitle == null) {
                    return -1;
                }
                // NFD splits each accented letter into its base letter plus a combining mark, and
                // removing non-ASCII characters drops the marks, so Évora compares as Evora. The
                // comparison stays case-sensitive.
                return Normalizer.normalize(first.localizedTitle, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").compareTo(Normalizer.normalize(second.localizedTitle, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
            }
        }
    }
}
