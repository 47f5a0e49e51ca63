package com.welvavio.partner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("hx_secure", 0);

    @Before
    public void installKeyStore() {
        // Runs before every test so that SecureStore finds a provider named AndroidKeyStore.
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void alteredOrShortBlobIsNullAndDeleted() throws Exception {
        SecureStore.INSTANCE.put(ctx, "a", "value");
        byte[] blob = Base64.decode(prefs.getString("a", null), Base64.NO_WRAP);
        // Flips the lowest bit of the last byte, so the stored blob no longer matches what put
        // wrote.
        blob[blob.length - 1] ^= 1;
        prefs.edit().putString("a", Base64.encodeToString(blob, Base64.NO_WRAP))
            .putString("b", Base64.encodeToString(new byte[11], Base64.NO_WRAP)).commit();
        assertNull(SecureStore.INSTANCE.get(ctx, "a"));
        assertNull(SecureStore.INSTANCE.get(ctx, "b"));
        assertFalse(prefs.contains("a") || prefs.contains("b"));
    }

    @Test
    public void nullValueRemoves() throws Exception {
        SecureStore.INSTANCE.put(ctx, "a", "value");
        SecureStore.INSTANCE.put(ctx, "a", null);
        assertFalse(prefs.contains("a"));
    }
}
