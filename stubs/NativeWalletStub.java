/*
 * The stub keeps each live object in a map under an increasing handle starting at 1, so 0 stays
 * free to mean failure. openFile reports failure through outStat: 1 when the file can't be read, 2
 * when a password is needed but none is given, and 3 when the password is wrong. An address is
 * itself a handle to its Base58 text, and getCertsNumber gives 1 for any live wallet handle.
 */
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.bouncycastle.pqc.crypto.MessageSigner;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumKeyPairGenerator;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumParameters;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPublicKeyParameters;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumSigner;
import org.bouncycastle.pqc.crypto.falcon.FalconKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.falcon.FalconKeyPairGenerator;
import org.bouncycastle.pqc.crypto.falcon.FalconParameters;
import org.bouncycastle.pqc.crypto.falcon.FalconPublicKeyParameters;
import org.bouncycastle.pqc.crypto.falcon.FalconSigner;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native wallet and signing library, which cannot be had here. The JNI entry
 * points in native_wallet_stub.c hand each call to the static method of the same name below.
 * A key comes from a 32-byte key seed (SHA3-256 of the seed phrase, or random): sig_dil gives
 * Dilithium3, sig_falcon Falcon-512. A wallet file holds the sign type and the key seed, encrypted
 * under the password if there is one. Handles are keys of a map of live objects.
 */
final class NativeWalletStub {
    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    private record Key(String signType, AsymmetricCipherKeyPair pair) {
    }

    private static long put(Object object) {
        long handle = lastHandle.incrementAndGet();
        handles.put(handle, object);
        return handle;
    }

    static void close(long handle) {
        handles.remove(handle);
    }

    static long createNative(String dir, String name, String signType, String phrase, String password,
                             boolean restore, boolean overRide) throws IOException, GeneralSecurityException {
        Path file = Paths.get(dir, name);
        if (!Files.isDirectory(Paths.get(dir)) || Files.exists(file) && !overRide) {
            return 0;
        }
        byte[] seed = keySeed(phrase);
        Key key = key(signType, seed);
        byte[] stored = seed;
        if (password != null) {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, salt).doFinal(seed);
            stored = ByteBuffer.allocate(salt.length + sealed.length).put(salt).put(sealed).array();
        }
        Files.writeString(file, signType + "\n" + (password != null ? "aes" : "plain") + "\n"
                + Base64.getEncoder().encodeToString(stored) + "\n");
        return put(key);
    }

    static long openFile(String path, String password, int[] outStat) throws GeneralSecurityException {
        String[] lines;
        try {
            lines = Files.readString(Paths.get(path)).split("\n");
        } catch (IOException e) {
            outStat[0] = 1;
            return 0;
        }
        byte[] seed = Base64.getDecoder().decode(lines[2]);
        if (lines[1].equals("aes")) {
            if (password == null) {
                outStat[0] = 2;
                return 0;
            }
            try {
                seed = cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(seed, 16)).doFinal(seed, 16, seed.length - 16);
            } catch (AEADBadTagException e) {
                outStat[0] = 3;
                return 0;
            }
        }
        return put(key(lines[0], seed));
    }

    static int getCertsNumber(long wallet) {
        return handles.containsKey(wallet) ? 1 : 0;
    }

    static long getAddress(long wallet, long netId) {
        return fromEncKeyNative(wallet, netId);
    }

    static long getEncKey(long wallet) {
        return put(handles.get(wallet));
    }

    static long fromSeedNative(String signType, String phrase) {
        return put(key(signType, keySeed(phrase)));
    }

    static String getTypeNative(long key) {
        return ((Key) handles.get(key)).signType();
    }

    /** Base58 of the net id, the sign type and SHA3-256 of the public key, with a 4-byte checksum. */
    static long fromEncKeyNative(long keyHandle, long netId) {
        Key key = (Key) handles.get(keyHandle);
        byte[] type = key.signType().getBytes(StandardCharsets.UTF_8);
        ByteBuffer address = ByteBuffer.allocate(8 + type.length + 32 + 4).putLong(netId).put(type)
                .put(sha3(publicKey(key)));
        address.put(sha3(Arrays.copyOf(address.array(), address.position())), 0, 4);
        String alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        StringBuilder text = new StringBuilder();
        BigInteger base = BigInteger.valueOf(58);
        for (BigInteger n = new BigInteger(1, address.array()); n.signum() > 0; n = n.divide(base)) {
            text.append(alphabet.charAt(n.mod(base).intValue()));
        }
        for (int i = 0; address.get(i) == 0; i++) {
            text.append('1');
        }
        return put(text.reverse().toString());
    }

    static String toStringNative(long address) {
        return (String) handles.get(address);
    }

    static byte[][] signNative(long keyHandle, byte[] data) {
        Key key = (Key) handles.get(keyHandle);
        MessageSigner signer = key.pair().getPublic() instanceof FalconPublicKeyParameters ? new FalconSigner() : new DilithiumSigner();
        signer.init(true, key.pair().getPrivate());
        return new byte[][]{publicKey(key), signer.generateSignature(data)};
    }

    private static byte[] keySeed(String phrase) {
        if (phrase == null) {
            byte[] seed = new byte[32];
            new SecureRandom().nextBytes(seed);
            return seed;
        }
        return sha3(phrase.getBytes(StandardCharsets.UTF_8));
    }

    /** Generates the key pair deterministically: its randomness is SHAKE256 of the key seed. */
    private static Key key(String signType, byte[] seed) {
        SHAKEDigest shake = new SHAKEDigest(256);
        shake.update(seed, 0, seed.length);
        SecureRandom random = new SecureRandom() {
            @Override
            public void nextBytes(byte[] bytes) {
                shake.doOutput(bytes, 0, bytes.length);
            }
        };
        AsymmetricCipherKeyPairGenerator generator;
        if (signType.equals("sig_dil")) {
            generator = new DilithiumKeyPairGenerator();
            generator.init(new DilithiumKeyGenerationParameters(random, DilithiumParameters.dilithium3));
        } else if (signType.equals("sig_falcon")) {
            generator = new FalconKeyPairGenerator();
            generator.init(new FalconKeyGenerationParameters(random, FalconParameters.falcon_512));
        } else {
            throw new IllegalArgumentException("Unknown sign type: " + signType);
        }
        return new Key(signType, generator.generateKeyPair());
    }

    private static byte[] publicKey(Key key) {
        return key.pair().getPublic() instanceof FalconPublicKeyParameters falcon ? falcon.getH()
                : ((DilithiumPublicKeyParameters) key.pair().getPublic()).getEncoded();
    }

    private static byte[] sha3(byte[] data) {
        SHA3Digest digest = new SHA3Digest(256);
        digest.update(data, 0, data.length);
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        return hash;
    }

    /** Each wallet has its own salt and so its own AES key, which makes a fixed GCM nonce safe. */
    private static Cipher cipher(int mode, String password, byte[] salt) throws GeneralSecurityException {
        byte[] aesKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 100000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, new byte[12]));
        return cipher;
    }
}
