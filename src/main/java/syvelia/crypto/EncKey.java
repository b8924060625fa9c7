package syvelia.crypto;

import syvelia.utils.NativeLibraryLoader;

import java.lang.ref.Cleaner;

public class EncKey {
    public enum EncKeyType {
        SIG_DILITHIUM("sig_dil"),
        SIG_FALCON("sig_falcon");

        private final String value;

        EncKeyType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching ignores case, as for Wallet.WalletType; any other text throws.
         */
        public static EncKeyType fromString(String text) {
            for (EncKeyType type : EncKeyType.values()) {
                if (type.value.equalsIgnoreCase(text)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown sign type: " + text);
        }
    }

    static {
        NativeLibraryLoader.loadNativeLibraries();
    }

    private static native long fromSeedNative(String signType, String seedPhrase);
    private static native void close(long nativeHandle);
    private static native String getTypeNative(long nativeHandle);

    private final long nativeHandle;
    /**
     * One Cleaner, and so one cleaning thread, serves every key.
     */
    private static final Cleaner cleaner = Cleaner.create();
    private final Cleaner.Cleanable cleanable;

    /**
     * Holds only the handle, never the EncKey, so the Cleaner can still run once the EncKey
     * becomes unreachable.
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

    private EncKey(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        // The Cleaner closes the handle once, after this EncKey becomes unreachable. Whoever uses
        // getNativeHandle must keep the EncKey reachable meanwhile, or the handle may be closed
        // mid-call.
        this.cleanable = cleaner.register(this, new NativeResourceCleaner(nativeHandle));
    }

    /**
     * The same phrase and sign type always give the same key, the one a wallet created from that
     * phrase holds.
     */
    public static EncKey fromSeed(EncKeyType type, String seedPhrase) {
        long nativeHandle = fromSeedNative(type.getValue(), seedPhrase);
        // Zero is how the native side reports failure; NativeResourceCleaner also takes zero as no
        // handle.
        if (nativeHandle == 0) {
            throw new RuntimeException("Failed to create key from seed");
        }
        return new EncKey(nativeHandle);
    }

    /**
     * Takes ownership of a handle the native library gave out, such as a wallet's key.
     */
    public static EncKey fromNativeHandle(long nativeHandle) {
        // The handle must not be closed elsewhere, since the Cleaner closes it. No zero check
        // here: a zero handle gives a key whose cleaner does nothing.
        return new EncKey(nativeHandle);
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    /**
     * A key from a wallet file does not say its type on the Java side, so it is asked of the
     * native key each time.
     */
    public EncKeyType getType() {
        // A type text the enum lacks throws IllegalArgumentException.
        return EncKeyType.fromString(getTypeNative(nativeHandle));
    }
}
