package util;

public final class DigitFormatter {

    /**
     * The value zero-padded to digits digits: 7 with 3 digits gives "007".
     */
    public static String format(int value, int digits) {
        return String.format("%0" + digits + "d", value);
    }
}
