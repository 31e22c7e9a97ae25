package com.syvonix.mop.plugins.modules.location

import android.location.Location

object LocationUtils {

    fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta: Long = location.time - currentBestLocation.time
        // The threshold is two minutes, 1000 * 60 * 2 = 120000 ms, in either direction.
        val isSignificantlyNewer: Boolean = timeDelta > 1000 * 60 * 2
        val isSignificantlyOlder: Boolean = timeDelta < -1000 * 60 * 2
        val isNewer: Boolean = timeDelta > 0

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDelta: Int = (location.accuracy - currentBestLocation.accuracy).toInt()
        val isLessAccurate: Boolean = accuracyDelta > 0
        val isMoreAccurate: Boolean = accuracyDelta < 0
        // Means more than 200 m worse.
        val isSignificantlyLessAccurate: Boolean = accuracyDelta > 200

        // Check if the old and new location are from the same provider
        val isSameProvider: Boolean = isSameProvider(
            location.provider,
            currentBestLocation.provider
        )

        // Determine location quality using a combination of timeliness and accuracy
        return if (isMoreAccurate) {
            // Within two minutes, a more accurate fix always wins. Otherwise a newer fix wins if
            // it is not less accurate, or if it is at most 200 m worse and from the same provider.
            true
        } else if (isNewer && !isLessAccurate) {
            true
        } else isNewer && !isSignificantlyLessAccurate && isSameProvider;

    }

    /**
     * Checks whether two providers are the same
     */
    private fun isSameProvider(provider1: String?, provider2: String?): Boolean {
        // Two null providers count as the same.
        return if (provider1 == null) {
            provider2 == null
        } else provider1 == provider2
    }
}
