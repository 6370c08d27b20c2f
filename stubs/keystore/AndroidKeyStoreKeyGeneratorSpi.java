/*
 * Stand-in for the Android keystore: the AES KeyGenerator SPI of the "AndroidKeyStore" provider
 * (see AndroidKeyStoreProvider for why). It must be initialised with a KeyGenParameterSpec; the
 * generated key is stored in the keystore under the spec's alias (replacing any key there) and
 * returned. Key size: the spec's, else 128 bits as on the platform.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreKeyGeneratorSpi extends KeyGeneratorSpi {

    private static final int DEFAULT_KEY_SIZE_BITS = 128;

    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    protected void engineInit(SecureRandom random) {
        throw new UnsupportedOperationException(
                "Cannot initialize without a KeyGenParameterSpec parameter");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException(
                    "Cannot initialize without a KeyGenParameterSpec parameter");
        }
        KeyGenParameterSpec keySpec = (KeyGenParameterSpec) params;
        int size = keySpec.getKeySize();
        if (size != -1 && size != 128 && size != 192 && size != 256) {
            throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
        }
        this.spec = keySpec;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new UnsupportedOperationException(
                "Cannot initialize without a KeyGenParameterSpec parameter");
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (spec == null) {
            throw new IllegalStateException("Not initialized");
        }
        int bits = spec.getKeySize() == -1 ? DEFAULT_KEY_SIZE_BITS : spec.getKeySize();
        byte[] material = new byte[bits / 8];
        random.nextBytes(material);
        // This key's getEncoded() gives its raw bytes. A platform keystore key gives null there,
        // because its material never leaves the keystore.
        SecretKey key = new SecretKeySpec(material, "AES");
        AndroidKeyStoreSpi.store(spec.getKeystoreAlias(), key);
        return key;
    }
}
