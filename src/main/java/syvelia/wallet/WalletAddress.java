/*
 * Wraps a native wallet address handle tied to a NetID. Instances come from Wallet.getAddress
 * through the package-private constructor or from fromEncKey, and each registers a Cleaner action
 * that closes the native handle once it becomes unreachable. toString asks the native side for the
 * address text.
 */
package syvelia.wallet;

import syvelia.crypto.EncKey;
import syvelia.utils.NativeLibraryLoader;

import java.lang.ref.Cleaner;

public class WalletAddress {

    static {
        NativeLibraryLoader.loadNativeLibraries();
    }

    private static native void close(long nativeHandle);
    private static native String toStringNative(long nativeHandle);
    private static native long fromEncKeyNative(long encHandle, long netId);


    private final long nativeHandle;
    private static final Cleaner cleaner = Cleaner.create();
    private final Cleaner.Cleanable cleanable;
    private boolean isClosed;
    private final NetID netId;

    /**
     * Static so the Cleaner action holds only the long handle, not the WalletAddress it cleans.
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


    WalletAddress(long nativeHandle, NetID netId) {
        // A zero handle means the native call failed; rejecting it here is how a failed fromEncKey
        // surfaces, as IllegalArgumentException.
        if (nativeHandle == 0) {
            throw new IllegalArgumentException("Invalid native handle");
        }
        this.nativeHandle = nativeHandle;
        this.isClosed = false;
        this.netId = netId;
        this.cleanable = cleaner.register(this, new NativeResourceCleaner(nativeHandle));
    }

    @Override
    public String toString() {
        return toStringNative(nativeHandle);
    }

    public static WalletAddress fromEncKey(EncKey encKey, NetID netId) {
        // Reads the handle from the given EncKey and the numeric network ID, then lets the
        // constructor validate the returned handle.
        long nativeHandle = fromEncKeyNative(encKey.getNativeHandle(), netId.getNativeNetId());
        return new WalletAddress(nativeHandle, netId);
    }
}
