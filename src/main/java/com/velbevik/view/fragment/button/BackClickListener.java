/*
 * Sends a click to onBackPressed of the fragment's host activity, which must be a
 * BaseMtripActivity or the cast fails.
 */
package com.velbevik.view.fragment.button;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;

final class BackClickListener implements View.OnClickListener {
  private final BackButtonFragment fragment;

  public BackClickListener(BackButtonFragment backButtonFragment) {
    this.fragment = backButtonFragment;
  }

  @Override
  public final void onClick(View v) {
    ((BaseMtripActivity)this.fragment.getActivity()).onBackPressed();
  }
}
