/*
 * Inflates the cancel-button layout and makes a click on it act like Back on the host activity,
 * using an inline listener.
 */
package com.velbevik.view.fragment.button;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.BaseMtripActivity;

public class CancelButtonFragment extends Fragment {
  public CancelButtonFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View buttonView = inflater.inflate(R.layout.cancel_btn_layout, container, false);
    if(buttonView != null) {
      // The host activity is looked up at click time, so it must be a BaseMtripActivity whenever
      // the button is tapped.
      buttonView.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          ((BaseMtripActivity)CancelButtonFragment.this.getActivity()).onBackPressed();
        }
      });
    }

    return buttonView;
  }
}
