package syvelia.utils;

public class Helpers {
    /**
     * Net ids are 64-bit and may have the top bit set, so the hex text is read as unsigned; the
     * "0x" prefix the help asks for is optional.
     */
    public static long netIdHexToLong(String netIdHex) {
        // The prefix match ignores case, so "0X" works too. Text shorter than two characters is
        // read whole.
        String hex = netIdHex.regionMatches(true, 0, "0x", 0, 2) ? netIdHex.substring(2) : netIdHex;
        try {
            // "0x8000000000000001" gives Long.MIN_VALUE + 1.
            return Long.parseUnsignedLong(hex, 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid net id: " + netIdHex, e);
        }
    }
}
