// Stand-in for the billing SDK's helper type; the app only declares a field of it.
package kr.co.sysavan.ssiap.billing;

public class BillingHelper {
}
