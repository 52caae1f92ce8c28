// Stand-in for the Facebook SDK's Profile: holder of the current profile (none is fetched here).
package com.facebook;

public class Profile {
    private static Profile current;

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }
}
