/*
 * Stand-in for the Android keystore (the platform's "AndroidKeyStore" JCA provider).
 *
 * Why: the Android keystore lives in secure hardware / the keystore daemon, which Robolectric does
 * not provide, so KeyStore.getInstance("AndroidKeyStore") and
 * KeyGenerator.getInstance("AES", "AndroidKeyStore") would fail. This plain JCA provider under that
 * name keeps generated AES keys by alias in memory, for as long as the process (the "device") runs.
 * Keys are ordinary software keys: nothing is hardware-backed, and the restrictions of a
 * KeyGenParameterSpec (purposes, block modes, user authentication) are not enforced.
 *
 * The platform installs its provider when the app process starts; on the JVM the start and the
 * tests call AndroidKeyStoreProvider.install() before the app runs.
 */
package keystore;

import java.security.Provider;
import java.security.Security;

public final class AndroidKeyStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String PROVIDER_NAME = "AndroidKeyStore";

    public AndroidKeyStoreProvider() {
        super(PROVIDER_NAME, "1.0", "Android keystore stand-in: AES keys by alias, in memory");
        put("KeyStore." + PROVIDER_NAME, AndroidKeyStoreSpi.class.getName());
        // Only AES key generation is registered. The platform's provider also generates key pairs
        // and HMAC keys, which are missing here.
        put("KeyGenerator.AES", AndroidKeyStoreKeyGeneratorSpi.class.getName());
    }

    /**
     * Registers the provider as the platform does. A provider of this class already registered is
     * kept (its keys stay); one of the same name from elsewhere (an earlier class loader) is
     * replaced.
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(PROVIDER_NAME);
        if (installed != null && installed.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (installed != null) {
            Security.removeProvider(PROVIDER_NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
