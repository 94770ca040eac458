/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Maps Android API v2 (not
 * the library itself): a support fragment, usable from a layout's <fragment> tag, whose view is
 * the GoogleMap stand-in's plain vertical list of markers (no map is drawn).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	/**
	 * Never null here, while the library's returns null until the map is ready.
	 */
	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		ScrollView scroll = new ScrollView(context);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		getMap().attach(list);
		return scroll;
	}
}
