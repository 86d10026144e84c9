package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings, under the member names the code calls: a map that draws nothing has no controls to switch. */
public class UiSettings {
    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }
}
