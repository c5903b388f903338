/*
 * Shares a fixed text, which WebViewDialog sets to the page URL. It wraps the text in a plain-text
 * ACTION_SEND intent and passes it to ShareHelper.startChooser with the owner's activity.
 */
package com.velbevik.view.web;

import android.content.Intent;
import android.view.View;

import com.velbevik.share.ShareHelper;

final class ShareClickListener implements View.OnClickListener
{
  private final WebViewDialog owner;
  private final String shareText;
  
  public ShareClickListener(WebViewDialog owner, String shareText)
  {
    this.owner = owner;
    this.shareText = shareText;
  }
  
  public final void onClick(View view)
  {
    Intent intent = new Intent("android.intent.action.SEND");
    intent.setType("text/plain");
    intent.putExtra("android.intent.extra.TEXT", this.shareText);
    ShareHelper.startChooser(this.owner.getActivity(), intent);
  }
}
