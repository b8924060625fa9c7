/*
 * Wraps a native wallet, referenced by a long handle, behind Java factories and accessors.
 * fromFile and create ask the native library to open or build a wallet and reject a zero handle
 * with a RuntimeException. Each Wallet registers a Cleaner action that closes its handle once,
 * either on close() or after the object becomes unreachable. The accessors check isClosed before
 * using the handle, and wrap any handle they get back in a WalletAddress or EncKey that manages
 * its own native lifetime.
 */
package syvelia.wallet;

import syvelia.crypto.EncKey;
import syvelia.utils.NativeLibraryLoader;

import java.io.File;
import java.lang.ref.Cleaner;
import java.nio.file.Path;

public class Wallet {
    public enum WalletType {
        SIG_DIL("sig_dil"),
        SIG_FALCON("sig_falcon");

        private final String value;

        WalletType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching ignores case, so "SIG_FALCON" or "sig_falcon" both give SIG_FALCON; any other
         * text, null included, throws IllegalArgumentException.
         */
        public static WalletType fromString(String text) {
            for (WalletType type : WalletType.values()) {
                if (type.value.equalsIgnoreCase(text)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown wallet type: " + text);
        }
    }

    static {
        // Runs on first use of the class, so the native methods below are bound before any factory
        // calls them.
        NativeLibraryLoader.loadNativeLibraries();
    }

    /**
     * The native side writes a status code into outStat[0], which fromFile puts into its error
     * message when the handle is zero.
     */
    private static native long openFile(String walletPath, String password, int[] outStat);
    private static native void close(long nativeHandle);
    private static native int getCertsNumber(long nativeHandle);
    private static native long getAddress(long nativeHandle, long netID);
    private static native long getEncKey(long nativeHandle);
    private static native long createNative(String walletPath, String walletName, String signType, String pkiSeed, String walletPass, boolean restore, boolean overRide);




    private final long nativeHandle;
    private static final Cleaner cleaner = Cleaner.create();
    private final Cleaner.Cleanable cleanable;
    private boolean isClosed;

    /**
     * Static and holding only the handle, so the Cleaner action keeps no reference to the Wallet
     * and cannot stop it from becoming unreachable.
     */
    private static class NativeResourceCleaner implements Runnable {
        private final long nativeHandle;
        
        NativeResourceCleaner(long nativeHandle) {
            this.nativeHandle = nativeHandle;
        }

        @Override
        public void run() {
            if (nativeHandle != 0) {
                close(nativeHandle);
            }
        }
    }

    private Wallet(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        this.isClosed = false;
        // The returned Cleanable is what close() invokes; the Cleaner runs the action at most
        // once, whichever comes first.
        this.cleanable = cleaner.register(this, new NativeResourceCleaner(nativeHandle));
    }

    public static Wallet fromFile(File walletFile) {
        // A null password is handed straight to the native open.
        return fromFile(walletFile, null);
    }

    public static Wallet fromFile(File walletFile, String password) {
        int[] returnStat = new int[1];
        long nativeHandle = openFile(walletFile.getAbsolutePath(), password, returnStat);
        if (nativeHandle == 0) {
            throw new RuntimeException("Failed to open wallet file: " + walletFile.getAbsolutePath() + " " + returnStat[0]);
        }
        return new Wallet(nativeHandle);
    }

    public static Wallet create(Path dirPath, String walletName, WalletType walletType, String password, String pkiSeed) {
        // The native signature takes the seed before the password, so the order here differs from
        // this method's parameters; restore and overRide are both passed as false.
        long nativeHandle = createNative(dirPath.toAbsolutePath().toString(), walletName, walletType.getValue(), pkiSeed, password, false, false);
        if (nativeHandle == 0) {
            throw new RuntimeException("Failed to create wallet from seed ");
        }
        return new Wallet(nativeHandle);
    }

    public static Wallet create(Path dirPath, String walletName, WalletType walletType) {
        // Both password and seed go to the native create as null.
        return create(dirPath, walletName, walletType, null, null);
    }

    public static Wallet create(Path dirPath, String walletName, WalletType walletType, String password) {
        return create(dirPath, walletName, walletType, password, null);
    }


    public WalletAddress getAddress(NetID netID) {
        if (isClosed) {
            throw new IllegalStateException("Wallet is closed");
        }
        // A zero handle from the native lookup is the failure signal for this network ID.
        long addressHandle=getAddress(nativeHandle, netID.getNativeNetId());
        if (addressHandle == 0) {
            throw new RuntimeException("Failed to get wallet address for network ID: " + netID);
        }
        // The address owns its new handle and its own Cleaner, so it is not closed when this
        // wallet is.
        return new WalletAddress(addressHandle, netID);
    }

    public int getCertsNumber() {
        if (isClosed) {
            throw new IllegalStateException("Wallet is closed");
        }
        return getCertsNumber(nativeHandle);
    }

    public EncKey getEncKey() {
        if (isClosed) {
            throw new IllegalStateException("Wallet is closed");
        }
        
        long encKeyHandle = getEncKey(nativeHandle);
        if (encKeyHandle == 0) {
            throw new RuntimeException("Failed to get encryption key");
        }
        
        return EncKey.fromNativeHandle(encKeyHandle);
    }

    /**
     * Releases the native wallet now rather than at garbage collection; the Cleaner runs the
     * native close at most once, and the accessors above refuse the handle afterwards.
     */
    public void close() {
        isClosed = true;
        cleanable.clean();
    }
}
