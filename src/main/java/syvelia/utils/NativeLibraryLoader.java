package syvelia.utils;

public class NativeLibraryLoader {
    private static boolean loaded;

    /**
     * Called from the static block of every class with native methods; synchronized so that the
     * library is loaded once whichever of them is initialised first.
     */
    public static synchronized void loadNativeLibraries() {
        if (!loaded) {
            // If loading throws, loaded stays false, and the next class to initialise tries again.
            System.loadLibrary("syvelia");
            loaded = true;
        }
    }
}
