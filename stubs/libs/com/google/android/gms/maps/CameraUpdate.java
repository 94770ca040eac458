/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Google Maps Android API v2 (not the
 * library itself): a new camera target, a new zoom, or both, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	/** Null when the target stays. */
	final LatLng target;
	/** NaN when the zoom stays. */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
