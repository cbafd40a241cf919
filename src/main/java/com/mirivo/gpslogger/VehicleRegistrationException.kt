/*
 * Exception whose message is shown directly as the Invalid QR Code alert text.
 */
package com.mirivo.gpslogger

internal class VehicleRegistrationException(message: String) : Exception(message)
