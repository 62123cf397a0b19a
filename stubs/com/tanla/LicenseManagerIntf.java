package com.tanla;

/**
 * Stand-in for the licence manager SDK's listener (no registry serves the SDK): the licence
 * manager reports its status codes through _notifyStatus.
 */
public interface LicenseManagerIntf {
    void _notifyStatus(int status);
}
