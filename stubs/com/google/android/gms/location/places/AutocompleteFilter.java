/*
 * Stand-in for the legacy Places API's AutocompleteFilter: the place type the suggestions are
 * limited to, set through its Builder.
 */
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private final int typeFilter;

    AutocompleteFilter(int typeFilter) {
        this.typeFilter = typeFilter;
    }

    public int getTypeFilter() {
        return typeFilter;
    }

    public static final class Builder {
        private int typeFilter;

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter);
        }
    }
}
