package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings, under the member names the code calls; it keeps the two switches. */
public class UiSettings {
    public boolean a = true, b = true;

    public void a(boolean enabled) {
        a = enabled;
    }

    public void b(boolean enabled) {
        b = enabled;
    }
}
