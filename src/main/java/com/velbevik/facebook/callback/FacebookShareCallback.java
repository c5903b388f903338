package com.velbevik.facebook.callback;

import com.facebook.FacebookCallback;

/**
 * Facebook share callback whose result is taken untyped, so one listener serves the link,
 * photo and open-graph shares of FacebookShareFragment (all of which report a Sharer.Result).
 */
@SuppressWarnings("rawtypes")
public interface FacebookShareCallback extends FacebookCallback {
}
