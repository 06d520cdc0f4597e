// Stand-in for Google's Places SDK; see stubs/places in README.md.
package com.google.android.libraries.places.api.net;

/** The app keeps a client but calls none of its members. */
public interface PlacesClient {
}
