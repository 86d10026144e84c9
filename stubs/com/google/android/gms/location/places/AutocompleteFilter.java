package com.google.android.gms.location.places;

/** Stand-in for Google Places' AutocompleteFilter: the country and place type a search keeps to. */
public final class AutocompleteFilter {
    public final String country;
    public final int typeFilter;

    AutocompleteFilter(String country, int typeFilter) {
        this.country = country;
        this.typeFilter = typeFilter;
    }

    public static final class Builder {
        private String country;
        private int typeFilter;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country, typeFilter);
        }
    }
}
