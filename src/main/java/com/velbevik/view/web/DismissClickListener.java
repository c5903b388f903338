/*
 * Closes the owning web dialog when the bound view, the back button in WebViewDialog, is clicked.
 */
package com.velbevik.view.web;

import android.view.View;

final class DismissClickListener implements View.OnClickListener
{
  private final WebViewDialog owner;

  public DismissClickListener(WebViewDialog owner)
  {
    this.owner = owner;
  }

  public final void onClick(View view)
  {
    this.owner.dismiss();
  }
}
