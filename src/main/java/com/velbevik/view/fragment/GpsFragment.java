package com.velbevik.view.fragment;

/**
 * The waiting-for-position strip of the starting-point dialog: a WaitingGPSFragment.
 */
public class GpsFragment extends WaitingGPSFragment {
}
