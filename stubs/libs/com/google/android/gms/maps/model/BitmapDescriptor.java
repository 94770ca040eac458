/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Maps Android API v2
 * (not the library itself): the image of a marker's icon.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
