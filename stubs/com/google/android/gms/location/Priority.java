// Stand-in for Google Play services' location API: the request's priority, as LocationRequestCompat's quality.
package com.google.android.gms.location;

import androidx.core.location.LocationRequestCompat;

/**
 * Only high accuracy is defined, unlike Play services' four levels.
 */
public final class Priority {
    private Priority() {}

    public static final int PRIORITY_HIGH_ACCURACY = LocationRequestCompat.QUALITY_HIGH_ACCURACY;
}
