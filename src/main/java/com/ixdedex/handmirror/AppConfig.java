/*
 * Holds process-wide mutable settings as static fields that startup code writes and other classes
 * read. Examples are the billing key and ad unit handed to the patcher manager, and the
 * notification switch that EasyAccessNoti checks.
 */
package com.ixdedex.handmirror;

import android.content.Intent;

public class AppConfig {
    public static boolean adsDisabled = false;
    public static boolean showAds = true;
    public static final String NO_AD_ID = "com.ixdedex.handmirror.noad";

    public static String billingKey;
    public static String adUnit = "";

    public static kr.co.sysavan.ssiap.billing.BillingHelper billingHelper;
    public static IntentSupplier noAdIntent = null;
    public static IntentSupplier adIntent = null;
    public static boolean purchaseEnabled = true;
    public static boolean rateDialogEnabled = true;
    public static boolean shareDialogEnabled = true;
    public static boolean shareEnabled = true;
    public static boolean notificationsEnabled = false;

    public interface IntentSupplier {
        Intent createIntent();
    }
}
