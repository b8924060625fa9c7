package syvelia.crypto;

import com.google.gson.JsonObject;
import syvelia.datum.Tx;
import syvelia.utils.NativeLibraryLoader;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Signer {
    static {
        NativeLibraryLoader.loadNativeLibraries();
    }

    /** Returns the key's public key and the signature of data, in that order. */
    private static native byte[][] signNative(long encKeyHandle, byte[] data);

    private final EncKey encKey;

    public Signer(EncKey encKey) {
        this.encKey = encKey;
    }

    /**
     * Signs the compact JSON of the datum as given, so a reader checks the signature against the
     * datum with the sig item taken off; the given datum is left unchanged.
     */
    public Tx signDatumTx(Tx datumTx) {
        // The signature covers exactly these compact UTF-8 bytes, so any change to Tx.toJson()
        // output breaks verification against the unsigned datum.
        byte[][] signed = signNative(encKey.getNativeHandle(), datumTx.toJson().getBytes(StandardCharsets.UTF_8));
        if (signed == null) {
            throw new RuntimeException("Failed to sign datum");
        }
        JsonObject sig = new JsonObject();
        sig.addProperty("type", "sig");
        sig.addProperty("sig_type", encKey.getType().getValue());
        // Index 0 is the public key, index 1 the signature, per signNative.
        sig.addProperty("pkey", Base64.getEncoder().encodeToString(signed[0]));
        sig.addProperty("sig", Base64.getEncoder().encodeToString(signed[1]));
        // The sig goes last, which is where readers strip it from.
        return datumTx.withItem(sig);
    }
}
