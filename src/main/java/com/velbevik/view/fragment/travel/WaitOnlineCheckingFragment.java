/*
 * Dialog that only inflates its waiting layout and closes itself when the back button is tapped;
 * it holds no state.
 */
package com.velbevik.view.fragment.travel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public final class WaitOnlineCheckingFragment extends DialogResultHelper {
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.voyage_transport_wait_online_checking, container);
    // The button is looked up in the inflated view, so the layout must contain backBtn or this
    // call fails with a NullPointerException.
    view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    return view;
  }
}
