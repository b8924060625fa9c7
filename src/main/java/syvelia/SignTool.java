/*
 * Command-line tool that turns its flags into a string map and then runs one of three actions:
 * printing a wallet address for a net, creating a wallet file, or signing a transaction given as
 * JSON. main checks for version and help first, then picks get-addr, then create, then signing
 * when a wallet or seed was given; otherwise it prints help and exits with status 1. Each handler
 * reads only the keys it needs from the shared map, reports missing inputs on stderr and returns.
 * Each handler also catches any exception and prints the message and stack trace, and main then
 * returns normally. Keys come either from a wallet file with an optional password, or from a seed
 * plus a sign type that defaults to sig_dil.
 */
package syvelia;

import syvelia.crypto.EncKey;
import syvelia.crypto.Signer;
import syvelia.datum.Tx;
import syvelia.wallet.NetID;
import syvelia.wallet.Wallet;
import syvelia.wallet.WalletAddress;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class SignTool {
    /**
     * Printed when there are no arguments, when -h or --help is given, or when no action applies;
     * each line ends in "\n\r" rather than a plain newline.
     */
    private static final String HELP_TEXT = "Usage: SignTool {-w, --wallet <path_to_wallet_file> | -z, --seed <seed_phrase> -s <sign_type>} [OPTIONS] | {-c -w <wallet_name> -d <path_to_save_wallet_file> -s <sign_type> -z <seed_phrase>} | {-a {-w <path_to_wallet_file> | -z, --seed <seed_phrase> -s <sign_type>} -i 0x<net_id>}\n\r" +
            "Signs the datum passed to the input using specified wallet and sends its items in the json-format.\n\r" +
            "Datum sign options:\n\r" +
            "\t-w, --wallet     specifies path to the wallet for datum sign or wallet name\n\r" +
            "\t-p, --password   specifies walled password if needed\n\r" +
            "\t-f, --filename   specifies input json-file with datum items. If not specified, it will be received from stdin\n\r" +
            "\t-o, --out        specifies output json-file. If not specified, it will be sent into stdout\n\r" +
            "\t-b, --beauty     enables output JSON beautification\n\r" +
            "\t-z, --seed       specifies the seed phrase\n\r" +
            "\t-s, --sign-type  specifies wallet sign type. Available options: sig_dil, sig_falcon\n\r" +
            "\t-x, --sha2       use sha256 hash function for seed hashing\n\r" +
            "\n\r" +
            "\t-c, --create     creates the wallet -w with password -p\n\r" +
            "Wallet creation options:\n\r" +
            "\t-w, --wallet     specifies wallet name\n\r" +
            "\t-d, --path       specifies path to save wallet file\n\r" +
            "\t-s, --sign-type  specifies wallet sign type. Available options: sig_dil, sig_falcon\n\r" +
            "\t-z, --seed       specifies the seed phrase\n\r" +
            "\t-x, --sha2       use sha256 hash function for seed hashing\n\r" +
            "\t-0, --version0   use legacy Dashboard-compatible hashing. Implies sha256 automatically\n\r" +
            "Wallet get address:\n\r" +
            "\t-a, --get-addr   prints wallet address in the specified net\n\r" +
            "\t-w, --wallet     specifies path to the wallet file\n\r" +
            "\t-z, --seed       specifies the seed phrase\n\r" +
            "\t-s, --sign-type  specifies wallet sign type. Available options: sig_dil, sig_falcon\n\r" +
            "\t-x, --sha2       use sha256 hash function for seed hashing\n\r" +
            "\t-0, --version0   use legacy Dashboard-compatible hashing. Implies sha256 automatically\n\r" +
            "\t-i, --net-id     hex id of the net\n\r";
    
    /**
     * Scans the arguments once and maps each known flag, short or long, to a fixed key; flags that
     * take a value consume the next argument through ++i, so "-w a.wallet -b" gives
     * wallet=a.wallet and beauty=true. A repeated flag overwrites the earlier value, and switches
     * store the string "true".
     */
    private static Map<String, String> parseArgs(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                // Only the long form sets version; -0 is a separate flag that sets version0.
                case "--version":
                    options.put("version", "true");
                    break;
                case "-w":
                case "--wallet":
                    // The bounds check means a value flag given as the last argument is silently
                    // dropped, so "-w" alone leaves no wallet key.
                    if (i + 1 < args.length) options.put("wallet", args[++i]);
                    break;
                case "-p":
                case "--password":
                    if (i + 1 < args.length) options.put("password", args[++i]);
                    break;
                case "-f":
                case "--filename":
                    if (i + 1 < args.length) options.put("filename", args[++i]);
                    break;
                case "-o":
                case "--out":
                    if (i + 1 < args.length) options.put("out", args[++i]);
                    break;
                case "-b":
                case "--beauty":
                    options.put("beauty", "true");
                    break;
                case "-z":
                case "--seed":
                    if (i + 1 < args.length) options.put("seed", args[++i]);
                    break;
                case "-s":
                case "--sign-type":
                    if (i + 1 < args.length) options.put("sign-type", args[++i]);
                    break;
                case "-x":
                case "--sha2":
                    options.put("sha2", "true");
                    break;
                case "-c":
                case "--create":
                    options.put("create", "true");
                    break;
                case "-d":
                case "--path":
                    if (i + 1 < args.length) options.put("path", args[++i]);
                    break;
                case "-0":
                case "--version0":
                    options.put("version0", "true");
                    break;
                case "-a":
                case "--get-addr":
                    options.put("get-addr", "true");
                    break;
                case "-i":
                case "--net-id":
                    if (i + 1 < args.length) options.put("net-id", args[++i]);
                    break;
                case "-h":
                case "--help":
                    options.put("help", "true");
                    break;
                // Unknown tokens, including a stray value after a switch, are reported and
                // skipped, and parsing continues with the next argument.
                default:
                    System.err.println("Unknown option: " + arg);
                    break;
            }
        }
        return options;
    }
    
    /**
     * Needs a net id plus either a wallet file or a seed, and prints the resulting address with an
     * "Address: " prefix.
     */
    private static void handleGetAddress(Map<String, String> options) {
        try {
            String walletPath = options.get("wallet");
            String netIdHex = options.get("net-id");
            String seed = options.get("seed");

            // For example, "-a -z words" without -i fails here, and so does "-a -i 0x1" with
            // neither -w nor -z.
            if ((walletPath == null && seed == null) || netIdHex == null) {
                System.err.println("Error: Wallet path or seed and network ID are required for get-addr command");
                return;
            }

            WalletAddress address = null;
            // When both -w and -z are given, the wallet file wins and the seed is ignored; the
            // password may be null when -p is absent.
            if (walletPath != null) {
                Wallet wallet = Wallet.fromFile(new File(walletPath), options.get("password"));
                // The -i string is handed to NetID.fromHex exactly as typed.
                address = wallet.getAddress(NetID.fromHex(netIdHex));
            } else {
                // The seed path derives a key of the -s sign type, sig_dil when absent; the sha2
                // and version0 options are not consulted here.
                String signTypeStr = options.get("sign-type") != null ? options.get("sign-type") : "sig_dil";
                EncKey encKey = EncKey.fromSeed(EncKey.EncKeyType.fromString(signTypeStr), seed);
                address = WalletAddress.fromEncKey(encKey, NetID.fromHex(netIdHex));
            }
            System.out.println("Address: " + address.toString());
            
        } catch (Exception e) {
            // Any failure while loading the wallet, parsing the net id or deriving the key ends up
            // here, so nothing further is printed to stdout.
            System.err.println("Error getting address: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Needs -w as the wallet name and -d as the target directory. The sign type falls back to
     * sig_dil, and seed and password are passed through to Wallet.create even when null.
     */
    private static void handleCreateWallet(Map<String, String> options) {
        try {
            String walletName = options.get("wallet");
            String walletPath = options.get("path");
            String seed = options.get("seed");
            String signTypeStr = options.get("sign-type") != null ? options.get("sign-type") : "sig_dil";
            String password = options.get("password");
            
            if (walletName == null || walletPath == null) {
                System.err.println("Error: Wallet name, path, and sign-type are required for wallet creation");
                return;
            }
            
            // An unrecognised -s value is rejected by WalletType.fromString's handling, which is
            // caught below.
            Wallet.WalletType signType = Wallet.WalletType.fromString(signTypeStr);
            Wallet.create(Paths.get(walletPath), walletName, signType, password, seed);
            
            // The reported path is built from the same two arguments, so "-d /tmp -w w1" prints
            // /tmp/w1.
            System.out.println("Wallet created successfully: "+Paths.get(walletPath, walletName));
            
        } catch (Exception e) {
            System.err.println("Error creating wallet: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Lines are appended with no separator, so line breaks vanish: "{\n\"a\":1\n}" becomes
     * {"a":1}. The file is decoded with the platform default charset.
     */
    private static String readInput(String filename) throws IOException {
        StringBuilder input = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line;
            while ((line = reader.readLine()) != null) {
                input.append(line);
            }
        }
        return input.toString();
    }

    /**
     * Same joining as the file variant; try-with-resources closes the given stream, so System.in
     * is closed after one read.
     */
    private static String readInput(InputStream inputStream) throws IOException {
        StringBuilder input = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                input.append(line);
            }
        }
        return input.toString();
    }
            
    /**
     * FileWriter truncates an existing file at this path before writing.
     */
    private static void writeOutput(String output, String filename) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
            writer.write(output);
        }
    }
    
    /**
     * Signs one transaction. The key comes from -w or -z, the JSON comes from -f or stdin, and the
     * signed JSON goes to -o or stdout.
     */
    private static void handleSignData(Map<String, String> options) {
        try {
            String walletPath = options.get("wallet");
            String filename = options.get("filename");
            String out = options.get("out");
            String password = options.get("password");
            String signTypeStr = options.get("sign-type") != null ? options.get("sign-type") : "sig_dil";
            String seed = options.get("seed");
            String netIdHex = options.get("net-id");
            
            if (walletPath == null && seed == null) {
                System.err.println("Error: wallet path or seed are required");
                return;
            }
            
            // Both required options are checked before any input is read, so stdin is not consumed
            // when the command is already invalid.
            if (netIdHex == null) {
                System.err.println("Error: net id is required");
                return;
            }
            
            // Without -f this blocks until stdin reaches end of stream.
            String input = filename != null ? readInput(filename) : readInput(System.in);
            
            // isBlank also rejects input that is only whitespace, not just empty input.
            if (input.isBlank()) {
                System.err.println("Error: input is required");
                return;
            }
            
            // As in get-addr, a wallet file takes precedence over a seed; the sign type only
            // affects the seed branch.
            EncKey encKey = walletPath != null ? Wallet.fromFile(new File(walletPath), password).getEncKey() : EncKey.fromSeed(EncKey.EncKeyType.fromString(signTypeStr), seed);
            
            Tx datumTx = Tx.fromJson(input);
            Signer signer = new Signer(encKey);
            // The returned Tx is the one serialised below.
            Tx signedDatumTx = signer.signDatumTx(datumTx);
            
            if (out != null) {
                // Only the presence of the beauty key matters, and it selects pretty-printed JSON.
                writeOutput(signedDatumTx.toJson(options.containsKey("beauty")), out);
            } else {
                System.out.println(signedDatumTx.toJson(options.containsKey("beauty")));
            }
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }       
    
    /**
     * Runs the checks in order: with no arguments it prints help and exits 1. A version request
     * beats help, so "--version --help" prints only the version. Among the actions, get-addr beats
     * create, which beats signing.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println(HELP_TEXT);
            System.exit(1);
        }

        Map<String, String> options = parseArgs(args);
        
        if (options.containsKey("version")) {
            System.out.println("1.0-0");
            System.exit(0);
        }

        if (options.containsKey("help")) {
            System.out.println(HELP_TEXT);
            System.exit(0);
        }

        if (options.containsKey("get-addr")) {
            handleGetAddress(options);
        } else if (options.containsKey("create")) {
            handleCreateWallet(options);
        } else if (options.containsKey("wallet") || options.containsKey("seed")) {
             handleSignData(options);
        }
        
        else {
            System.out.println(HELP_TEXT);

            // Reached when only options that select no action were given, for example just "-b",
            // so the help text is followed by exit status 1.
            System.exit(1);
        }
    }
         
}
