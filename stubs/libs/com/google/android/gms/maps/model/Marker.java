/*
 * Stand-in for com.google.android.gms.maps.model.Marker of Google Maps Android API v2 (not the
 * library itself): a marker on the map. GoogleMap.addMarker makes it, and the map shows its
 * info window.
 */
package com.google.android.gms.maps.model;

/**
 * Abstract so the map can subclass it, while the library's Marker is final.
 */
public abstract class Marker {

	private final String title;
	private final String snippet;

	protected Marker(MarkerOptions options) {
		title = options.title;
		snippet = options.snippet;
	}

	public String getTitle() {
		return title;
	}

	/** Null when the options set no snippet. */
	public String getSnippet() {
		return snippet;
	}

	public abstract void showInfoWindow();
}
