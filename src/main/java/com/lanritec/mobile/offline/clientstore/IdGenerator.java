/*
 * Produces random Base64 identifiers for an installation and for each synchronization, and logs
 * each one at debug level.
 */
package com.lanritec.mobile.offline.clientstore;

import android.util.Base64;

import com.lanritec.mobileclient.sdk.log.Logger;

import java.util.Random;

public class IdGenerator {

    private final Random random = new Random();

    private String generateRandomString(int targetStringLength) {
        // Three quarters of the target length in bytes gives exactly that many Base64 characters
        // when the length is a multiple of four: 32 gives 24 bytes and 32 characters, and 16 gives
        // 12 bytes and 16 characters.
        byte[] array = new byte[targetStringLength * 3 / 4];
        random.nextBytes(array);
        return Base64.encodeToString(array, Base64.NO_WRAP);
    }

    public String generateInstallationId() {
        String id = generateRandomString(32);
        Logger.debug(IdGenerator.class.getName(), "Generated new installationId: " + id);
        return id;
    }

    public String generateSynchronizationId() {
        String id = generateRandomString(16);
        Logger.debug(IdGenerator.class.getName(), "Generated new synchronizationId: " + id);
        return id;
    }

}
