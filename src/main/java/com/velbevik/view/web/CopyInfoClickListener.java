package com.velbevik.view.web;

import android.view.View;

import com.velbevik.view.fragment.travel.CopyTravelInfoDialog;

/**
 * Opens CopyTravelInfoDialog for the transport id stored in the owning dialog's arguments.
 */
final class CopyInfoClickListener implements View.OnClickListener
{
  private final WebViewDialog owner;

  public CopyInfoClickListener(WebViewDialog owner)
  {
    this.owner = owner;
  }

  public final void onClick(View view)
  {
    // -1 is passed when no transport id was supplied.
    CopyTravelInfoDialog.show(this.owner.getActivity().getSupportFragmentManager(), this.owner.getArguments().getInt("TRANSPORT_ID", -1));
  }
}
