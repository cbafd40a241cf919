/*
 * Holds the shared preferences file name and the key names used to persist tracking state. It also
 * parses a QR tracking token of the form school.vehicle.secret into its three parts.
 * isValidTrackingToken accepts exactly the strings that parseTrackingToken turns into a non-null
 * result.
 */
package com.mirivo.gpslogger

object TrackingPrefs {
    const val FILE_NAME = "tracking_state"
    const val KEY_IS_TRACKING = "is_tracking"
    const val KEY_IDLE_TRACKING = "idle_tracking"
    const val KEY_STATUS = "status"
    const val KEY_TRACKING_TOKEN = "tracking_token"
    const val KEY_IMEI = "registered_imei"
    const val KEY_ENDPOINT = "endpoint"
    const val KEY_ACCURACY = "accuracy_meters"
    const val KEY_LEGACY_DEVICE_IMEI = "device_imei"
    const val KEY_LEGACY_IMEI = "imei"
    const val KEY_LEGACY_SCHOOL_CODE = "school_code"
    const val KEY_LEGACY_TRACKING_PIN = "tracking_pin"
    const val KEY_LAST_COORDINATES = "last_coordinates"
    const val KEY_SPEED = "speed_kmh"
    const val KEY_LAST_UPLOAD = "last_upload"

    data class TrackingQrParts(
        val schoolCode: String,
        val vehicleNumber: String,
        val secretKey: String
    )

    fun isValidTrackingToken(value: String): Boolean = parseTrackingToken(value) != null

    // Expects exactly three dot-separated parts: school code, vehicle number and secret key.
    fun parseTrackingToken(value: String): TrackingQrParts? {
        val firstSeparator = value.indexOf('.')
        val secondSeparator = value.indexOf('.', firstSeparator + 1)
        // A first index of -1 (no dot) or 0 (leading dot) fails, and so does a missing second dot
        // or an empty middle part. For example, "A..k" gives first 1 and second 2, so it is
        // rejected.
        if (firstSeparator <= 0 || secondSeparator <= firstSeparator + 1) return null
        // A dot as the last character would leave the secret key empty.
        if (secondSeparator == value.lastIndex) return null
        // A third dot anywhere after the second is rejected, so "A.B.c.d" fails.
        if (value.indexOf('.', secondSeparator + 1) >= 0) return null

        val schoolCode = value.substring(0, firstSeparator).trim()
        val vehicleNumber = value
            .substring(firstSeparator + 1, secondSeparator)
            .trim()
        val secretKey = value.substring(secondSeparator + 1).trim()
        // Parts can still be blank after trimming. The vehicle number needs at least one letter or
        // digit and may contain only letters, digits, whitespace and hyphens, so "S1.AB 12-3.key"
        // passes and "S1.AB/12.key" fails.
        if (
            schoolCode.isEmpty() ||
            vehicleNumber.none { it.isLetterOrDigit() } ||
            vehicleNumber.any { !it.isLetterOrDigit() && !it.isWhitespace() && it != '-' } ||
            secretKey.isEmpty()
        ) {
            return null
        }

        return TrackingQrParts(
            schoolCode = schoolCode,
            vehicleNumber = vehicleNumber,
            secretKey = secretKey
        )
    }
}
