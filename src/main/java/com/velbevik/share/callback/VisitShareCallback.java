package com.velbevik.share.callback;

import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;

/**
 * Hears the outcome of a visit posted to Facebook by FacebookShareFragment.shareVisit, whether it
 * went through the share dialog or straight through the share API.
 */
public interface VisitShareCallback extends FacebookCallback<Sharer.Result> {
}
