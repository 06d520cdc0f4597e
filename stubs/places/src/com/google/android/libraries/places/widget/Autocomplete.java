// Stand-in for Google's Places SDK; see stubs/places in README.md.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

/** Builds the intent for AutocompleteActivity and reads the place or status it returns. */
public final class Autocomplete {
    static final String EXTRA_BIAS = "places.bias";
    static final String EXTRA_PLACE = "places.place";
    static final String EXTRA_STATUS_CODE = "places.status.code";
    static final String EXTRA_STATUS_MESSAGE = "places.status.message";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        double[] latLng = intent.getDoubleArrayExtra(EXTRA_PLACE + ".latlng");
        return new Place(intent.getStringExtra(EXTRA_PLACE + ".id"), intent.getStringExtra(EXTRA_PLACE + ".name"),
                intent.getStringExtra(EXTRA_PLACE + ".address"),
                latLng == null ? null : new LatLng(latLng[0], latLng[1]));
    }

    public static Status getStatusFromIntent(Intent intent) {
        return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, 13), intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    public static final class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;
        private RectangularBounds bias;
        private TypeFilter typeFilter;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public IntentBuilder setLocationBias(RectangularBounds bias) {
            this.bias = bias;
            return this;
        }

        public IntentBuilder setTypeFilter(TypeFilter typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        /**
         * Only the bias rectangle goes into the intent: the mode, field list and type filter are
         * stored but ignored, unlike the Places SDK, which uses them to style the screen, pick the
         * returned fields and limit the kinds of result.
         */
        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class);
            if (bias != null) {
                LatLngBounds b = bias.bounds;
                intent.putExtra(EXTRA_BIAS, new double[] {b.southwest.latitude, b.southwest.longitude,
                        b.northeast.latitude, b.northeast.longitude});
            }
            return intent;
        }
    }
}
