/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of Google Maps Android
 * API v2 (not the library itself).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
