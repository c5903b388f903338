package com.velbevik.view.fragment;

/**
 * The waiting-for-position strip of the route screen (RouteUserFragment): a WaitingGPSFragment
 * with the default look.
 */
public class DefaultWaitingGPSFragment extends WaitingGPSFragment {
}
