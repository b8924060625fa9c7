/*
 * Holds a network identifier as a long, built either from a hex string parsed by
 * Helpers.netIdHexToLong or from a number, for passing to native wallet calls.
 */
package syvelia.wallet;

import syvelia.utils.Helpers;

public class NetID {
    private long netId;

    public NetID(String netIdHex) {
        this.netId = Helpers.netIdHexToLong(netIdHex);
    }

    public NetID(long netId) {
        this.netId = netId;
    }

    public static NetID fromHex(String hexString) {
        return new NetID(hexString);
    }

    /*
     * This creates a NetID from a long integer
     */
    public static NetID fromLong(long number) {
        return new NetID(number);
    }

    public long getNativeNetId() {
        return netId;
    }

}
