/*
 * Inflates the back-button layout without attaching it to the container and, when inflation
 * returns a view, makes a click on it run the host activity's back handling through
 * BackClickListener.
 */
package com.velbevik.view.fragment.button;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;

public class BackButtonFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View buttonView = inflater.inflate(R.layout.back_btn_layout, container, false);
        if (buttonView != null) {
            buttonView.setOnClickListener(new BackClickListener(this));
        }
        return buttonView;
    }
}
