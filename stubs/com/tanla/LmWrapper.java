package com.tanla;

/**
 * Stand-in for the licence manager SDK (no registry serves it). Its licence server always
 * refuses and its billing always answers unpaid: every check and every purchase ends in
 * _notifyStatus(2). No key, setting or date changes that.
 */
public class LmWrapper {
    /** Status code the listener gets when no licence is granted. */
    static final int STATUS_NOT_LICENSED = 2;

    private final LicenseManagerIntf listener;
    private String appSpecificData = "";

    public LmWrapper(String lmKey, String appId, String moduleName, LicenseManagerIntf listener) {
        this.listener = listener;
    }

    /** Asks the licence server; it refuses, so this returns false. */
    public boolean startLM() {
        listener._notifyStatus(STATUS_NOT_LICENSED);
        return false;
    }

    public PurchaseItem[] getPurchaseOptions() {
        return new PurchaseItem[] {
            new PurchaseItem("Full game", "3.00"),
            new PurchaseItem("30 days", "1.00")
        };
    }

    /** Billing answers unpaid. */
    public void purchase(PurchaseItem item) {
        listener._notifyStatus(STATUS_NOT_LICENSED);
    }

    /** Billing answers unpaid. */
    public void payServiceFee(int contentId, String contentName) {
        listener._notifyStatus(STATUS_NOT_LICENSED);
    }

    public void setAppSpecificData(String data) {
        appSpecificData = data;
    }

    public LicenseInfo getLicenseInfo() {
        return new LicenseInfo();
    }
}
