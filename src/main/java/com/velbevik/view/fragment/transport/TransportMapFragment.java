/*
 * Swaps in the map variants of TransportModeFragment's layouts and keeps the parent's button
 * wiring in onViewCreated. These layouts must therefore provide walkBtn and carBtn, which the
 * parent uses without null checks, and subwayBtn when metro is enabled.
 */
package com.velbevik.view.fragment.transport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.GuideCache;

public final class TransportMapFragment extends TransportModeFragment {

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Same metroEnabled switch as the parent class, but with the map variants of the
        // layouts.
        if (!GuideCache.get(getActivity().getApplicationContext()).metroEnabled) {
            
        	return inflater.inflate(R.layout.transport_mode_view_fragment_no_metro_map, container, false);
        
        }
        return inflater.inflate(R.layout.transport_mode_view_fragment_map, container, false);

    }

}
