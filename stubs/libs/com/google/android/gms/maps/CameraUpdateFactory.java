/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of Google Maps Android API v2 (not
 * the library itself).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only two of the library's factories are offered.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Moves the camera's target, keeping its zoom. */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN);
	}

	/** Changes the zoom, keeping the camera's target. */
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}
}
