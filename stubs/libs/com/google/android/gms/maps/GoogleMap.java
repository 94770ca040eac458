/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of Google Maps Android API v2 (not the
 * library itself): no map is drawn. The SupportMapFragment's view lists, under a line with the
 * camera's target and zoom, one row per marker (its title and snippet). Tapping a row is the
 * marker click: the OnMarkerClickListener gets it, and unless it returns true the marker's info
 * window opens. The info window (the InfoWindowAdapter's view, or a plain one) shows under its
 * marker's row, one at a time, tagged "info_window"; tapping it is the info window click.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<MarkerRow> markers = new ArrayList<MarkerRow>();
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	/** The fragment's list, null until its view is made. */
	private LinearLayout list;
	private TextView cameraLine;
	private FrameLayout infoWindow;
	private MarkerRow infoWindowMarker;

	GoogleMap() {
	}

	/** Shows the map in the fragment's list, with the markers added so far. */
	void attach(LinearLayout list) {
		this.list = list;
		list.removeAllViews();
		cameraLine = newText(list.getContext(), 14, Color.DKGRAY);
		list.addView(cameraLine);
		showCamera();
		infoWindow = null;
		infoWindowMarker = null;
		for (MarkerRow marker : markers) {
			list.addView(marker.newRow(list.getContext()));
		}
	}

	public void setMapType(int type) {
		mapType = type;
	}

	/** Kept only: the list has no location dot. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		MarkerRow marker = new MarkerRow(options);
		markers.add(marker);
		if (list != null) {
			list.addView(marker.newRow(list.getContext()));
		}
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		showCamera();
	}

	/** Moves the camera at once: nothing is animated. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	private void showCamera() {
		if (cameraLine != null) {
			cameraLine.setText(String.format(Locale.US, "Centre %.5f, %.5f - zoom %.1f",
					target.latitude, target.longitude, zoom));
		}
	}

	private void markerClicked(MarkerRow marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		// Only the info window opens; the library by default also centres the camera on the
		// marker.
		showInfoWindow(marker);
	}

	private void showInfoWindow(MarkerRow marker) {
		if (list == null || marker.row == null) {
			return;
		}
		View content = null;
		if (infoWindowAdapter != null) {
			content = infoWindowAdapter.getInfoWindow(marker);
			if (content == null) {
				content = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (content == null) {
			content = newText(list.getContext(), 16, Color.BLACK);
			((TextView) content).setText(marker.getSnippet() == null ? marker.getTitle()
					: marker.getTitle() + "\n" + marker.getSnippet());
		}
		if (infoWindow == null) {
			// like the library's info window, a picture of the view: its children get no touches
			infoWindow = new FrameLayout(list.getContext()) {
				@Override
				public boolean onInterceptTouchEvent(MotionEvent ev) {
					return true;
				}
			};
			infoWindow.setTag("info_window");
			infoWindow.setBackgroundColor(0xFFEEEEEE);
			infoWindow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onInfoWindowClickListener != null && infoWindowMarker != null) {
						onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
					}
				}
			});
		}
		infoWindow.removeAllViews();
		// the adapter may hand back the same view for every marker
		if (content.getParent() != null) {
			((ViewGroup) content.getParent()).removeView(content);
		}
		infoWindow.addView(content);
		if (infoWindow.getParent() != null) {
			list.removeView(infoWindow);
		}
		list.addView(infoWindow, list.indexOfChild(marker.row) + 1);
		infoWindowMarker = marker;
	}

	private static TextView newText(Context context, int sizeSp, int color) {
		TextView text = new TextView(context);
		text.setTextSize(sizeSp);
		text.setTextColor(color);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad / 2, pad, pad / 2);
		return text;
	}

	/** A marker and its row in the list. */
	private final class MarkerRow extends Marker {

		private View row;

		MarkerRow(MarkerOptions options) {
			super(options);
		}

		View newRow(Context context) {
			LinearLayout rowLayout = new LinearLayout(context);
			rowLayout.setOrientation(LinearLayout.VERTICAL);
			TextView title = newText(context, 16, Color.BLACK);
			title.setText(getTitle());
			rowLayout.addView(title);
			if (getSnippet() != null) {
				TextView snippet = newText(context, 14, Color.DKGRAY);
				snippet.setText(getSnippet());
				rowLayout.addView(snippet);
			}
			rowLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					markerClicked(MarkerRow.this);
				}
			});
			row = rowLayout;
			return rowLayout;
		}

		@Override
		public void showInfoWindow() {
			GoogleMap.this.showInfoWindow(this);
		}
	}
}
