/*
 * The two systems a caller picks between; Coordinate converts from one to the other.
 */
package com.syvonix.lib.applet.sdk.location

/**
 * The coordinate systems a location can be reported in.
 */
enum class CoordType {
    WGS84, GCJ02
}
