/*
 * Wraps the map's view in a CallbackHolder that gets the hosting activity as its callback, while
 * getView still returns the inner map view. The hosting activity must implement
 * CallbackHolder.Callback, or the cast throws ClassCastException.
 */
package com.talvinex.loader.Utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class MySupportMapFragment extends SupportMapFragment {
    public View view;
    public CallbackHolder container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);
        // Wrap the map view so the hosting activity receives the holder's callbacks
        this.container = new CallbackHolder(getActivity(), (CallbackHolder.Callback) getActivity());
        this.container.addView(view);
        return this.container;
    }

    @Override
    public View getView() {
        return view;
    }
}
