/*
 * Stand-in for the Android keystore: the KeyStore SPI of the "AndroidKeyStore" provider (see
 * AndroidKeyStoreProvider for why). It keeps secret keys by alias in one in-memory table shared by
 * every KeyStore instance of the process, as the device keystore is shared; it holds no
 * certificates and cannot be written to a stream, like the platform's.
 */
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

public final class AndroidKeyStoreSpi extends KeyStoreSpi {

    /** A stored key and when it was stored. */
    private static final class Entry {
        final SecretKey key;
        final Date created = new Date();

        Entry(SecretKey key) {
            this.key = key;
        }
    }

    /**
     * The table lasts only as long as the process. The platform's keys survive process restarts
     * and stay until deleted or until the app is uninstalled.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    /** Called by the key generator: a key generated under an alias replaces the one there. */
    static void store(String alias, SecretKey key) {
        ENTRIES.put(alias, new Entry(key));
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        Entry entry = ENTRIES.get(alias);
        return entry == null ? null : entry.key;
    }

    /** Secret keys have no certificate chain. */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    /** This keystore holds no certificates. */
    @Override
    public Certificate engineGetCertificate(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Entry entry = ENTRIES.get(alias);
        return entry == null ? null : new Date(entry.created.getTime());
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // The platform also imports private keys with their certificate chains; this stub refuses
        // them.
        if (!(key instanceof SecretKey)) {
            throw new KeyStoreException("Only secret keys are kept by this keystore stand-in");
        }
        store(alias, (SecretKey) key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("Operation not supported because key encoding is unknown");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Only secret keys are kept by this keystore stand-in");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        ENTRIES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(ENTRIES.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return ENTRIES.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return ENTRIES.containsKey(alias);
    }

    /** This keystore holds no certificates. */
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    /** This keystore holds no certificates. */
    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    /** Like the platform's, the keystore cannot be written out. */
    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
    }

    /** Like the platform's, the keystore is loaded with no stream: the keys are already there. */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) {
            throw new IllegalArgumentException("InputStream not supported");
        }
        if (password != null) {
            throw new IllegalArgumentException("password not supported");
        }
    }
}
