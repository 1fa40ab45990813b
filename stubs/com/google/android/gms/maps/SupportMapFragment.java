// Stand-in for com.google.android.gms:play-services-maps (not served here): a Fragment whose view is
// an empty FrameLayout; getMapAsync hands its GoogleMap stand-in over on the main looper once the
// view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler.post(this::deliver);
    }

    /**
     * No main-thread check here, unlike the library's getMapAsync, which throws when called off
     * the main thread.
     */
    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (getView() != null) handler.post(this::deliver);
    }

    private void deliver() {
        if (getView() == null) return;
        List<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
        callbacks.clear();
        for (OnMapReadyCallback callback : ready) callback.onMapReady(map);
    }
}
