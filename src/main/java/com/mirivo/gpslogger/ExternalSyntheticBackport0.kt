/*
 * Declares an empty class with no members, state or behavior.
 */
package com.mirivo.gpslogger

class ExternalSyntheticBackport0
