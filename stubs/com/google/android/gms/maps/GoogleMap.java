// Stand-in for Google Maps' GoogleMap: keeps the markers, polylines and camera it is given and draws
// them on a plain background (Web Mercator around the camera target); no map tiles.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2f;
    private boolean mMyLocationEnabled;
    View mView;

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Only stored: this stub draws no my-location dot, which the library shows once enabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    /**
     * Returns nothing here; the library's addPolyline and addMarker return the Polyline and Marker
     * they add.
     */
    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
        redraw();
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
        redraw();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null)
            mTarget = update.target;
        if (!Float.isNaN(update.zoom))
            mZoom = update.zoom;
        // Not clamped here, so zooming out below the starting 2 keeps going; the library holds
        // zoom within the map's minimum and maximum levels.
        mZoom += update.zoomBy;
        redraw();
    }

    /** Applied at once; the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Answers on the main looper with a picture of the map's view. */
    public void snapshot(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int w = (mView != null) ? Math.max(1, mView.getWidth()) : 1;
                int h = (mView != null) ? Math.max(1, mView.getHeight()) : 1;
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap), w, h);
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /**
     * These four getters exist only in this stub; the library reports the camera through
     * getCameraPosition.
     */
    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    public List<PolylineOptions> getPolylines() {
        return mPolylines;
    }

    public LatLng getCameraTarget() {
        return mTarget;
    }

    public float getCameraZoom() {
        return mZoom;
    }

    private void redraw() {
        if (mView != null)
            mView.invalidate();
    }

    /** World pixels (256 dp tiles) of a point at the current zoom: {x, y}. */
    private double[] world(LatLng p, float density) {
        double scale = 256 * density * Math.pow(2, mZoom);
        double sin = Math.sin(Math.toRadians(p.latitude));
        return new double[] {(p.longitude + 180) / 360 * scale,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale};
    }

    void draw(Canvas canvas, int width, int height) {
        float density = (mView != null) ? mView.getResources().getDisplayMetrics().density : 1f;
        double[] c = world(mTarget, density);
        canvas.drawColor(Color.rgb(233, 229, 220));
        mPaint.setStyle(Paint.Style.STROKE);
        for (PolylineOptions line : mPolylines) {
            Path path = new Path();
            for (LatLng p : line.getPoints()) {
                double[] w = world(p, density);
                float x = (float) (w[0] - c[0]) + width / 2f, y = (float) (w[1] - c[1]) + height / 2f;
                if (path.isEmpty())
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            mPaint.setColor(line.getColor());
            mPaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(3 * density);
        for (MarkerOptions marker : mMarkers) {
            double[] w = world(marker.getPosition(), density);
            float x = (float) (w[0] - c[0]) + width / 2f, y = (float) (w[1] - c[1]) + height / 2f;
            mPaint.setColor(Color.HSVToColor(new float[] {marker.getIcon().getHue(), 1f, 1f}));
            canvas.drawCircle(x, y - 12 * density, 8 * density, mPaint);
            canvas.drawLine(x, y, x, y - 12 * density, mPaint);
        }
    }
}
