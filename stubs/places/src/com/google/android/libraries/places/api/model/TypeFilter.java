// Stand-in for Google's Places SDK; see stubs/places in README.md.
package com.google.android.libraries.places.api.model;

/** Kind of result the autocomplete search returns; GEOCODE = addresses found by geocoding. */
public enum TypeFilter {
    GEOCODE
}
