// Stand-in for the AMap map SDK (com.amap.api.maps): keeps markers, lines, camera and listeners and calls them as a map would; draws no tiles.
package com.amap.api.maps;

import java.util.ArrayList;
import java.util.List;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

public final class AMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		/** true when the click was handled; otherwise the map shows the marker's info window. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		/** The whole window, or null to have the map frame getInfoContents. */
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final MapView mapView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private int markerCount;
	private CameraPosition camera = new CameraPosition(new LatLng(39.9087,
			116.3975), 10, 0, 0);

	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean locationActive;
	// the map's own location dot; it takes a marker id like any marker
	private Marker myLocationMarker;

	private Marker infoWindowMarker;
	private View infoWindowView;
	private boolean destroyed;

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * The style is ignored here, while the SDK draws the location dot with it.
	 */
	public void setMyLocationStyle(MyLocationStyle style) {
	}

	public void setLocationSource(LocationSource source) {
		if (locationActive && source != locationSource) {
			stopLocation();
		}
		locationSource = source;
		if (myLocationEnabled) {
			startLocation();
		}
	}

	/** true turns the location layer on: the dot appears and the location source is activated. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			if (myLocationMarker == null) {
				myLocationMarker = new Marker(this, nextMarkerId(), new MarkerOptions());
			}
			startLocation();
		} else {
			stopLocation();
		}
	}

	private void startLocation() {
		if (locationActive || locationSource == null || destroyed) {
			return;
		}
		locationActive = true;
		final LocationSource source = locationSource;
		source.activate(new LocationSource.OnLocationChangedListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (!locationActive || source != locationSource || location == null) {
					return;
				}
				myLocationMarker.setPosition(new LatLng(location.getLatitude(),
						location.getLongitude()));
			}
		});
	}

	private void stopLocation() {
		if (locationActive) {
			locationActive = false;
			locationSource.deactivate();
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/**
	 * The listener is dropped, so map taps never reach the app here, unlike the SDK.
	 */
	public void setOnMapClickListener(OnMapClickListener listener) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	private String nextMarkerId() {
		markerCount++;
		return "Marker" + markerCount;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, nextMarkerId(), options);
		markers.add(marker);
		return marker;
	}

	/** The markers the app added and that are still on the map, in the order added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	/** Removes the markers and lines the app added (the location dot stays). */
	public void clear() {
		if (infoWindowMarker != null) {
			hideInfoWindow(infoWindowMarker);
		}
		markers.clear();
		polylines.clear();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Moves the camera at once; the camera listener hears of it from the main looper. */
	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
		final CameraPosition position = camera;
		handler.post(new Runnable() {
			@Override
			public void run() {
				cameraChanged(position);
			}
		});
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 250, null);
	}

	/** Moves the camera from the main looper, then tells the camera listener and the callback. */
	public void animateCamera(final CameraUpdate update, long durationMs,
			final CancelableCallback callback) {
		// durationMs is ignored and onCancel is never called here, while the SDK animates over the
		// duration.
		handler.post(new Runnable() {
			@Override
			public void run() {
				camera = update.applyTo(camera);
				cameraChanged(camera);
				if (callback != null) {
					callback.onFinish();
				}
			}
		});
	}

	private void cameraChanged(CameraPosition position) {
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(position);
			cameraChangeListener.onCameraChangeFinish(position);
		}
	}

	/**
	 * Shows the marker's info window, built by the InfoWindowAdapter (getInfoWindow, else
	 * getInfoContents, else the title), over the map view. Called by Marker.showInfoWindow.
	 */
	public void showInfoWindow(final Marker marker) {
		if (infoWindowMarker != null) {
			hideInfoWindow(infoWindowMarker);
		}
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (view == null) {
			if (marker.getTitle() == null) {
				return;
			}
			TextView title = new TextView(mapView.getContext());
			title.setText(marker.getTitle());
			title.setBackgroundColor(0xFFFFFFFF);
			view = title;
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickInfoWindow(marker);
			}
		});
		mapView.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		infoWindowMarker = marker;
		infoWindowView = view;
	}

	/** Hides the marker's info window if it is the one shown. Called by Marker.hideInfoWindow. */
	public void hideInfoWindow(Marker marker) {
		if (marker != null && marker == infoWindowMarker) {
			mapView.removeView(infoWindowView);
			infoWindowMarker = null;
			infoWindowView = null;
		}
	}

	/** The info window shown over the map view, or null. */
	public View getInfoWindowView() {
		return infoWindowView;
	}

	/** Plays a tap on the marker: the click listener first, and unless it took the click, the info window. */
	public boolean clickMarker(Marker marker) {
		boolean handled = markerClickListener != null
				&& markerClickListener.onMarkerClick(marker);
		if (!handled) {
			showInfoWindow(marker);
		}
		return handled;
	}

	/** Plays a tap on the marker's info window. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	void destroy() {
		stopLocation();
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
	}
}
