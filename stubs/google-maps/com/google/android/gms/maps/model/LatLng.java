package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' LatLng, which Google Play services ships and this build does not
 * have. The code only names it as a map key type, so it has no members.
 */
public final class LatLng {
}
