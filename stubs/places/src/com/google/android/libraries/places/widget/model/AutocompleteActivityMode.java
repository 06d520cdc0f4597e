// Stand-in for Google's Places SDK; see stubs/places in README.md.
package com.google.android.libraries.places.widget.model;

/** How the autocomplete screen is shown. */
public enum AutocompleteActivityMode {
    FULLSCREEN, OVERLAY
}
