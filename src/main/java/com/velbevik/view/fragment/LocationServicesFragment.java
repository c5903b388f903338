package com.velbevik.view.fragment;

/**
 * Base of the location fragments that resolve Play services location problems themselves: for a
 * subclass, BaseLocationFragment's receiver starts the resolution of a ConnectionResult or Status
 * broadcast (request code 55) or shows its message, as it does for MapViewFragment.
 */
public abstract class LocationServicesFragment extends BaseLocationFragment {
}
