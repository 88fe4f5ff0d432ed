// Replaces the app store's payment service (a device service, not served here): a plain stand-in that
// answers unpaid. Only a test's own call to setPaidForTest may make it answer paid.
package billing;

public final class PayClient {
    private static boolean paid;

    private PayClient() {
    }

    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    /** The payment token of a paid purchase of the goods, or null when unpaid. */
    public static String pay(String goodsId) {
        return paid ? "test-paid-" + goodsId : null;
    }
}
