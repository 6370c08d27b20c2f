package com.lanritec.mobileclient.device

import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.lib.getOrCreateEncryptionKey
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.storage.SecureStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import splitties.init.appCtx
import java.security.KeyStore

/** A cache's database key kept in secure storage is encrypted under a key of the Android keystore and read back. */
class SecureStorageTest : AppTest() {

    @Test
    fun keyIsStoredEncryptedAndReadBack() {
        val key = PegaCoreHolder.pegaCore.publicPreferences.getOrCreateEncryptionKey("PMC-List-LocalCache-Key")
        val stored = appCtx.getSharedPreferences("PUBLIC", 0).getString("PMC-List-LocalCache-Key", null)!!
        // The plain key must not appear in the stored string, so what is kept is its encrypted
        // form.
        assertFalse(stored.contains(key))
        // The first write must have created the PUBLIC_KEY entry in the Android keystore.
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("PUBLIC_KEY"))
        // as after a restart: a new store on the same file and keystore key reads the value back
        assertEquals(key, SecureStorage(appCtx, "PUBLIC").getOrCreateEncryptionKey("PMC-List-LocalCache-Key"))
    }
}
