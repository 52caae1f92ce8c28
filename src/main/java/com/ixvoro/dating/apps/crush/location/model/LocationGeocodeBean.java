/*
 * Holds a country code, admin area and locality from geocoding, with a flag that only the
 * three-argument constructor sets; the no-argument form stands for no result.
 */
package com.ixvoro.dating.apps.crush.location.model;

import android.text.TextUtils;

public class LocationGeocodeBean {

    public String countryCode;
    public String adminArea;
    public String locality;

    private boolean hasResult;

    public LocationGeocodeBean(String countryCode, String adminArea, String locality) {
        this.countryCode = countryCode;
        this.adminArea = adminArea;
        this.locality = locality;
        this.hasResult = true;
    }

    public LocationGeocodeBean() {
    }

    public boolean hasResult() {
        // True only when built with values and when at least one of admin area or locality is
        // non-empty; a country code alone does not count.
        return (hasResult && (!TextUtils.isEmpty(adminArea) || !TextUtils.isEmpty(locality)));
    }

    @Override
    public String toString() {
        if (hasResult) {
            return "LocationGeocodeBean{" + "countryCode='" + countryCode + '\''
                    + ", adminArea='" + adminArea + '\''
                    + ", locality='" + locality + '}';
        } else {
            return "hasResult = false";
        }
    }
}
