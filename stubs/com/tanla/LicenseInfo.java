package com.tanla;

/**
 * Stand-in for the licence manager SDK's licence details. The stand-in server grants no licence,
 * so every LicenseInfo it hands out is of type 15 (no licence) with empty details.
 */
public class LicenseInfo {
    public static final int NO_LICENSE = 15;

    public int getLicenseType() {
        return NO_LICENSE;
    }

    public String getAID() {
        return "";
    }

    public String getResellerID() {
        return "";
    }

    public String getLicenseCode() {
        return "";
    }

    public long getCreatedDate() {
        return 0L;
    }

    public long getExpiryDate() {
        return 0L;
    }

    public String getSubscription() {
        return "";
    }

    public boolean isExpired() {
        return true;
    }
}
