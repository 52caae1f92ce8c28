/*
 * Compile-time string keys naming outcomes of address lookup, location permission requests, and
 * fetching or updating a location; each value is the lower snake case form of its constant name.
 */
package com.ixvoro.dating.apps.crush.app

object FlurryEvent {
    const val GET_ADDRESSINFO_FAIL: String = "get_addressinfo_fail"
    const val LOCATION_PERMISSION_GRANTED: String = "location_permission_granted"
    const val LOCATION_PERMISSION_DENIED: String = "location_permission_denied"
    const val GET_LOCATION_SUCCESS: String = "get_location_success"
    const val GET_LOCATION_FAIL: String = "get_location_fail"
    const val UPDATE_LOCATION_SUCCESS: String = "update_location_success"
    const val UPDATE_LOCATION_FAIL: String = "update_location_fail"
}
