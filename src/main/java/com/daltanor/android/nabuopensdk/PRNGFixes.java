package com.daltanor.android.nabuopensdk;

import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * On API 16 to 18 the OpenSSL generator behind SecureRandom can start poorly seeded. apply() mixes
 * bytes from /dev/urandom into it once, which also serves SecureRandom objects made earlier.
 * Other API levels need nothing.
 */
final class PRNGFixes {

    private static boolean applied = false;

    static synchronized void apply() {
        if (applied) {
            return;
        }
        applied = true;
        if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18) {
            return;
        }
        try {
            byte[] seed = new byte[1024];
            DataInputStream in = new DataInputStream(new FileInputStream("/dev/urandom"));
            try {
                in.readFully(seed);
            } finally {
                in.close();
            }
            Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto")
                    .getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed);
        } catch (Exception e) {
            Log.e("PRNGFixes", "seeding failed: " + e);
        }
    }
}
