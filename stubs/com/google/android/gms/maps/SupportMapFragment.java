// Stand-in for Google Maps' SupportMapFragment: its view draws the fragment's GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap.mView = new View(inflater.getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                mMap.draw(canvas, getWidth(), getHeight());
            }
        };
        return mMap.mView;
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
