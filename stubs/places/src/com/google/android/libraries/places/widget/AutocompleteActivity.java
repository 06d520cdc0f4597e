// Stand-in for Google's Places SDK's search screen; see stubs/places in README.md.
// The user types a place; Android's Geocoder finds it (addresses inside the given bias rectangle
// first), and the picked address comes back as a Place with its coordinates.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private final List<Address> found = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(this);
        query.setHint("Search");
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ListView results = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        results.setAdapter(adapter);
        root.addView(query);
        root.addView(results);
        setContentView(root);
        geocoder = new Geocoder(this);

        // A search runs only when the keyboard's action key is pressed, not on each keystroke as
        // in the Places SDK's autocomplete screen.
        query.setOnEditorActionListener((v, actionId, event) -> {
            search(v.getText().toString());
            return true;
        });
        results.setOnItemClickListener((parent, view, position, id) -> pick(found.get(position)));
    }

    /**
     * Looks the text up with the platform geocoder, inside the bias rectangle when one is given.
     * From API 33 the geocoder answers through a listener; the bias then only orders the results.
     */
    void search(String text) {
        if (!Geocoder.isPresent()) {
            fail(7, "No geocoder on this device");
            return;
        }
        final double[] bias = getIntent().getDoubleArrayExtra(Autocomplete.EXTRA_BIAS);
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(text, 5, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> list) {
                    runOnUiThread(() -> show(insideFirst(list, bias)));
                }

                @Override
                public void onError(String message) {
                    runOnUiThread(() -> fail(7, message));
                }
            });
            return;
        }
        try {
            show(bias == null ? geocoder.getFromLocationName(text, 5)
                    : geocoder.getFromLocationName(text, 5, bias[0], bias[1], bias[2], bias[3]));
        } catch (IOException e) {
            fail(7, e.getMessage());
        }
    }

    /** The addresses inside the bias rectangle (south, west, north, east) first, order kept. */
    private static List<Address> insideFirst(List<Address> list, double[] bias) {
        List<Address> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        for (int pass = 0; pass < 2; pass++) {
            for (Address a : list) {
                boolean inside = bias == null || (a.hasLatitude() && a.hasLongitude()
                        && a.getLatitude() >= bias[0] && a.getLatitude() <= bias[2]
                        && a.getLongitude() >= bias[1] && a.getLongitude() <= bias[3]);
                if (inside == (pass == 0)) {
                    out.add(a);
                }
            }
        }
        return out;
    }

    private void show(List<Address> list) {
        found.clear();
        adapter.clear();
        if (list != null) {
            for (Address a : list) {
                if (a.hasLatitude() && a.hasLongitude()) {
                    found.add(a);
                    adapter.add(label(a));
                }
            }
        }
    }

    private static String label(Address a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            sb.append(i > 0 ? ", " : "").append(a.getAddressLine(i));
        }
        return sb.length() > 0 ? sb.toString() : a.getFeatureName();
    }

    private void pick(Address a) {
        Intent data = new Intent();
        String name = a.getFeatureName() != null ? a.getFeatureName() : label(a);
        // The id is just the coordinates joined by a comma, not a place id from the Places
        // service.
        data.putExtra(Autocomplete.EXTRA_PLACE + ".id", a.getLatitude() + "," + a.getLongitude());
        data.putExtra(Autocomplete.EXTRA_PLACE + ".name", name);
        data.putExtra(Autocomplete.EXTRA_PLACE + ".address", label(a));
        data.putExtra(Autocomplete.EXTRA_PLACE + ".latlng", new double[] {a.getLatitude(), a.getLongitude()});
        setResult(RESULT_OK, data);
        finish();
    }

    private void fail(int code, String message) {
        Intent data = new Intent();
        data.putExtra(Autocomplete.EXTRA_STATUS_CODE, code);
        data.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, message);
        setResult(RESULT_ERROR, data);
        finish();
    }
}
