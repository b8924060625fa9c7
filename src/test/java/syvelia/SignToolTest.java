/*
 * Each test starts SignTool in a child JVM through run(), optionally feeds it stdin, and judges it
 * only by what it prints to stdout and stderr; the exit code is never checked. Wallets and files
 * go in a fresh temporary directory for each test. Signing tests hand the output to assertSigned,
 * which checks the signature independently with BouncyCastle against the exact bytes of DATUM.
 */
package syvelia;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bouncycastle.pqc.crypto.MessageSigner;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumParameters;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPublicKeyParameters;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumSigner;
import org.bouncycastle.pqc.crypto.falcon.FalconParameters;
import org.bouncycastle.pqc.crypto.falcon.FalconPublicKeyParameters;
import org.bouncycastle.pqc.crypto.falcon.FalconSigner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import syvelia.wallet.NetID;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs SignTool as a user does, in its own JVM, since --version and --help end it with System.exit. */
class SignToolTest {
    /**
     * The signature is verified over these exact bytes, so the tool's compact output of the datum
     * must reproduce them: 1.50 must not become 1.5, "=" must not turn into an escape, and key
     * order must stay.
     */
    private static final String DATUM = "{\"items\":[{\"type\":\"in\",\"value\":1.50},{\"type\":\"out\",\"addr\":\"a=\"}]}";

    /**
     * JUnit injects a new directory for each test method, so names such as w1 never clash between
     * tests.
     */
    @TempDir
    Path dir;

    /** Returns what the run printed to stdout, then to stderr. */
    private static String[] run(String stdin, String... args) throws Exception {
        // The child uses the same java binary, native library path and class path as the test JVM,
        // so it finds SignTool and the native library.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), "syvelia.SignTool"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        // Closing the stream gives the child end-of-file; with "" as stdin the tool sees empty
        // input.
        try (OutputStream in = process.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return new String[]{out, err};
    }

    /** Checks the last item's signature against the datum before it, with BouncyCastle. */
    private static void assertSigned(String json, String signType) {
        JsonArray items = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("items");
        // The last item is the one the signer appended; what remains must be the unsigned datum.
        JsonObject sig = items.remove(items.size() - 1).getAsJsonObject();
        JsonObject datum = new JsonObject();
        datum.add("items", items);
        // This compares parsed JSON, so layout is ignored here; byte equality is enforced by the
        // verification below.
        assertEquals(JsonParser.parseString(DATUM), datum);
        assertEquals(signType, sig.get("sig_type").getAsString());
        byte[] pkey = Base64.getDecoder().decode(sig.get("pkey").getAsString());
        // Any type other than sig_falcon is verified as Dilithium3.
        boolean falcon = signType.equals("sig_falcon");
        MessageSigner verifier = falcon ? new FalconSigner() : new DilithiumSigner();
        verifier.init(false, falcon ? new FalconPublicKeyParameters(FalconParameters.falcon_512, pkey)
                : new DilithiumPublicKeyParameters(DilithiumParameters.dilithium3, pkey));
        assertTrue(verifier.verifySignature(DATUM.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(sig.get("sig").getAsString())));
    }

    @Test
    void versionAndHelp() throws Exception {
        // The version is read from stdout, with the trailing newline trimmed.
        assertEquals("1.0-0", run("", "--version")[0].trim());
        assertTrue(run("", "--help")[0].startsWith("Usage: SignTool"));
        // Running with no arguments prints the usage as well.
        assertTrue(run("")[0].startsWith("Usage: SignTool"));
    }

    @Test
    void createdWalletHasThePhrasesAddress() throws Exception {
        // -c takes a bare name plus -d, and reports the full resolved path followed by a newline.
        assertEquals("Wallet created successfully: " + dir.resolve("w1") + "\n",
                run("", "-c", "-w", "w1", "-d", dir.toString(), "-z", "some phrase")[0]);
        // For -a, -w takes the full path to the wallet file.
        String fromFile = run("", "-a", "-w", dir.resolve("w1").toString(), "-i", "0x01")[0];
        assertTrue(fromFile.startsWith("Address: "));
        // A phrase alone gives the same address as the wallet created from it, because both derive
        // the same key.
        assertEquals(fromFile, run("", "-a", "-z", "some phrase", "-i", "0x01")[0]);
        // The net id is part of the address, so 0x02 gives a different one.
        assertNotEquals(fromFile, run("", "-a", "-z", "some phrase", "-i", "0x02")[0]);
        // Creating over an existing name fails, and the error goes to stderr.
        assertTrue(run("", "-c", "-w", "w1", "-d", dir.toString(), "-z", "other")[1].startsWith("Error creating wallet"));
    }

    @Test
    void falconAddressFromPhraseIsTheFalconWallets() throws Exception {
        run("", "-c", "-w", "wf", "-d", dir.toString(), "-s", "sig_falcon", "-z", "p");
        String falcon = run("", "-a", "-z", "p", "-s", "sig_falcon", "-i", "0x01")[0];
        // No -s is needed here: the type comes from the wallet itself.
        assertEquals(falcon, run("", "-a", "-w", dir.resolve("wf").toString(), "-i", "0x01")[0]);
        // Without -s a phrase gives a different key type; the tests at the end show the default is
        // sig_dil.
        assertNotEquals(falcon, run("", "-a", "-z", "p", "-i", "0x01")[0]);
    }

    @Test
    void passwordProtectsTheWallet() throws Exception {
        run("", "-c", "-w", "wp", "-d", dir.toString(), "-p", "secret");
        String wallet = dir.resolve("wp").toString();
        // A wrong password and a missing one fail with the same stderr prefix.
        assertTrue(run("", "-a", "-w", wallet, "-p", "wrong", "-i", "0x01")[1].startsWith("Error getting address"));
        assertTrue(run("", "-a", "-w", wallet, "-i", "0x01")[1].startsWith("Error getting address"));
        assertTrue(run("", "-a", "-w", wallet, "-p", "secret", "-i", "0x01")[0].startsWith("Address: "));
    }

    @Test
    void badSignTypeAndNetIdAreReported() throws Exception {
        // The two paths word a bad type differently: "wallet type" on create, "sign type" on
        // address lookup.
        assertTrue(run("", "-c", "-w", "w", "-d", dir.toString(), "-s", "sig_bad")[1].contains("Unknown wallet type"));
        assertTrue(run("", "-a", "-z", "p", "-s", "sig_bad", "-i", "0x01")[1].contains("Unknown sign type"));
        // "zz" is not hex, so the tool prints the error with the net id parser's message.
        assertTrue(run("", "-a", "-z", "p", "-i", "zz")[1].startsWith("Error getting address: Invalid net id"));
        // The text is read as unsigned: 2^63 + 1 wraps to -2^63 + 1, which is Long.MIN_VALUE + 1.
        // This check runs in the test JVM, not through SignTool.
        assertEquals(Long.MIN_VALUE + 1, NetID.fromHex("0x8000000000000001").getNativeNetId());
    }

    @Test
    void signsDatumFromFileWithWallet() throws Exception {
        run("", "-c", "-w", "w1", "-d", dir.toString());
        Files.writeString(dir.resolve("datum.json"), DATUM);
        Path out = dir.resolve("out.json");
        // Without -b the signed datum is written compactly to the -o file.
        run("", "-w", dir.resolve("w1").toString(), "-i", "0x01", "-f", dir.resolve("datum.json").toString(), "-o", out.toString());
        // The wallet was created without -s, so it must sign as sig_dil.
        assertSigned(Files.readString(out), "sig_dil");
    }

    @Test
    void signsStdinWithFalconPhraseBeautified() throws Exception {
        String out = run(DATUM, "-z", "p", "-s", "sig_falcon", "-i", "0x01", "-b")[0];
        // -b only changes the printed layout: two-space indentation. The signature still verifies
        // against the compact DATUM bytes.
        assertTrue(out.startsWith("{\n  \"items\": ["));
        assertSigned(out, "sig_falcon");
    }

    @Test
    void emptyInputIsReported() throws Exception {
        // With no -f and empty stdin the tool prints exactly this message to stderr.
        assertEquals("Error: input is required\n", run("", "-z", "p", "-i", "0x01")[1]);
    }
}
