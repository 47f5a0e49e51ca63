/*
 * Stores string values encrypted with AES-GCM under one Android Keystore key, which is created on
 * first use under a fixed alias. Each stored value is the 12-byte IV followed by the ciphertext
 * and tag, Base64-encoded into private SharedPreferences under the caller's name. get returns null
 * both for a missing entry and for any entry that fails to decode or decrypt, and it deletes the
 * failing entry. The class is a singleton reached through INSTANCE, and clearSession wipes every
 * entry except two fixed names.
 */
package com.welvavio.partner;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.text.Charsets;

/**
 * Шифрованное хранилище строк. Используем AndroidKeyStore-ключ AES/GCM,
 * зашифрованный блоб (IV + ciphertext, Base64) лежит в SharedPreferences.
 */
public final class SecureStore {
    private SecureStore() {}

    private static final String PREFS = "hx_secure";
    private static final String ALIAS = "hx_secure_v1";
    public static final SecureStore INSTANCE = new SecureStore();

    /**
     * Synchronized so that two first-time callers cannot both generate a key under the same alias.
     * The method returns the existing secret key if there is one; otherwise it creates a new one.
     */
    private synchronized SecretKey key()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded (with a null parameter) before its entries can be
        // read.
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(ALIAS, null);
        if (e instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        }
        // Генерация нового AES/256-ключа в KeyStore.
        KeyGenerator kg = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is restricted to GCM with no padding and a 256-bit size. Keystore then requires
        // randomized encryption by default, which is why put lets the cipher pick the IV and reads
        // it back.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();
        kg.init(spec);
        return kg.generateKey();
    }

    private SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Worked size: a 5-byte value is stored as 12 IV bytes, 5 ciphertext bytes and a 16-byte tag
     * (128 bits), which is 33 bytes or 44 Base64 characters.
     */
    public String get(Context ctx, String name) {
        String blob = prefs(ctx).getString(name, null);
        if (blob == null) return null;
        try {
            byte[] all = Base64.decode(blob, Base64.NO_WRAP);
            // IV = первые 12 байт, дальше ciphertext+tag.
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, all, 0, 12));
            // The tag check happens in doFinal, so a tampered blob or the wrong key throws here
            // and reaches the catch.
            byte[] pt = c.doFinal(all, 12, all.length - 12);
            return new String(pt, Charsets.UTF_8);
        } catch (Exception e) {
            // Расшифровать не удалось — удаляем blob.
            prefs(ctx).edit().remove(name).apply();
            return null;
        }
    }

    public void put(Context ctx, String name, String value)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Passing null is the same as remove.
        if (value == null) {
            prefs(ctx).edit().remove(name).apply();
            return;
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        // The IV comes from the cipher, and get assumes it is exactly 12 bytes when it splits the
        // blob.
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(value.getBytes(Charsets.UTF_8));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        prefs(ctx).edit()
            .putString(name, Base64.encodeToString(out, Base64.NO_WRAP))
            .apply();
    }

    public void remove(Context ctx, String name) {
        prefs(ctx).edit().remove(name).apply();
    }

    /** Удаляет все ключи, кроме device_key и welcome_seen. */
    public void clearSession(Context ctx) {
        // Removals go into one editor and are applied together, so the map returned by getAll is
        // not changed while it is iterated. Every name except device_key and welcome_seen is
        // removed.
        SharedPreferences sp = prefs(ctx);
        SharedPreferences.Editor ed = sp.edit();
        for (String k : sp.getAll().keySet()) {
            if ("device_key".equals(k) || "welcome_seen".equals(k)) continue;
            ed.remove(k);
        }
        ed.apply();
    }
}
