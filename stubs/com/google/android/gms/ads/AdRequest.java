/*
 * Stand-in for Google Mobile Ads' ad request (not served): carries nothing to any server.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int GENDER_MALE = 1;

    public static class Builder {

        public Builder setGender(int gender) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
