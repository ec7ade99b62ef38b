// Stand-in for the Google Maps renderer (see README): keeps a camera and the markers added to it
// and draws nothing. The visible region follows from the camera and the size of the map's view in
// Web Mercator, where the whole world is 256 dp wide at zoom 0 and doubles with each zoom level.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private static final float MAX_ZOOM = 21f;

    private final View mView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraChangeListener mCameraChangeListener;
    private boolean mMyLocationEnabled;

    GoogleMap(View view) {
        mView = view;
    }

    /** Nothing is drawn, so there are no controls for the padding to keep clear. */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /** Nothing is drawn, so no marker can be tapped. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        double[] center = toWorld(mCamera.target);
        double scale = pixelsPerWorld(mCamera.zoom);
        double halfWidth = mView.getWidth() / 2.0 / scale;
        double halfHeight = mView.getHeight() / 2.0 / scale;
        LatLng southwest = fromWorld(center[0] - halfWidth, center[1] + halfHeight);
        LatLng northeast = fromWorld(center[0] + halfWidth, center[1] - halfHeight);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    /** Moves at once, then tells the camera-change listener, as the real map does when done. */
    public void animateCamera(CameraUpdate update) {
        mCamera = update.position != null ? update.position : fit(update.bounds, update.padding);
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCamera);
        }
    }

    private CameraPosition fit(LatLngBounds bounds, int padding) {
        double[] southwest = toWorld(bounds.southwest);
        double[] northeast = toWorld(bounds.northeast);
        double zoom = Math.min(zoomToFit(mView.getWidth() - 2 * padding, northeast[0] - southwest[0]),
                zoomToFit(mView.getHeight() - 2 * padding, southwest[1] - northeast[1]));
        LatLng center = fromWorld((southwest[0] + northeast[0]) / 2, (southwest[1] + northeast[1]) / 2);
        return new CameraPosition(center, (float) Math.min(zoom, MAX_ZOOM));
    }

    private double zoomToFit(int pixels, double worldSpan) {
        return Math.log(Math.max(pixels, 1) / pixelsPerWorld(0) / worldSpan) / Math.log(2);
    }

    private double pixelsPerWorld(float zoom) {
        return 256 * Math.pow(2, zoom) * mView.getResources().getDisplayMetrics().density;
    }

    /** x and y from 0 to 1, from the antimeridian eastwards and from the north edge southwards. */
    private static double[] toWorld(LatLng latLng) {
        double lat = Math.toRadians(latLng.latitude);
        return new double[]{(latLng.longitude + 180) / 360,
                0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)};
    }

    private static LatLng fromWorld(double x, double y) {
        double lat = 2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2;
        return new LatLng(Math.toDegrees(lat), x * 360 - 180);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        mMarkers.remove(marker);
    }

    /** The markers on the map now, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
