package billing;

/**
 * STAND-IN for the operator's SMS billing service, which is not rebuilt here. It takes the SMS the
 * game sends (number and text), keeps the last one, and answers unpaid. Only a test's own call to
 * setPaid may make it answer paid.
 */
public final class SmsBilling {
    private static boolean paid = false;
    public static String lastNumber;
    public static String lastText;
    public static int sent;

    private SmsBilling() {
    }

    /**
     * Sends one billing SMS; true when the operator reports it paid.
     */
    public static boolean send(String number, String text) {
        lastNumber = number;
        lastText = text;
        sent++;
        return paid;
    }

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
