/*
 * Wraps a private SharedPreferences file so that each key name and each value is stored as Base64
 * of an IV followed by AES/CBC ciphertext. The 128-bit key is cut from the SHA-256 of the package
 * name and the device's ANDROID_ID. Names use a fixed IV, so a name always maps to the same stored
 * key and lookups, contains and remove can find it, while values get a fresh random IV on each
 * write. Every typed getter and putter goes through getString and putString, so numbers, booleans
 * and sets are kept as text.
 */
package com.teldefen.mdimobilelib.thirdparty;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose keys and values are stored encrypted with AES, under a key made from the
 * app's package and the device's id. Keys are encrypted the same way each time so that they can
 * be found again; each value gets its own random IV.
 */
public class SecurePreferences implements SharedPreferences {

    private static final String FILE_NAME = "secure_prefs";

    private final SharedPreferences store;
    /**
     * Derived once in the constructor, so data written under another package name or ANDROID_ID no
     * longer decrypts and reads as absent.
     */
    private final SecretKeySpec key;

    public SecurePreferences(Context context) {
        store = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
            // Only the first 16 of the 32 digest bytes are used, which selects AES-128.
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String plain, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is IV followed by ciphertext, which decrypt splits at byte 16. For
            // example, a 5-byte value pads to one 16-byte block, giving 32 bytes and 44 Base64
            // characters.
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        // A missing entry passes through as null, so getString returns its default.
        if (stored == null)
            return null;
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            // The first 16 bytes are the IV and the rest is the ciphertext. A padding error from a
            // wrong key and malformed Base64 (IllegalArgumentException) both give null.
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private String storedKey(String name) {
        // A fixed IV makes this deterministic: the same name always yields the same stored key.
        return encrypt(name, new byte[16]);
    }

    private String storedValue(String value) {
        byte[] iv = new byte[16];
        // A new random IV for each write means equal values are stored as different text.
        new SecureRandom().nextBytes(iv);
        return encrypt(value, iv);
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, String> all = new HashMap<String, String>();
        for (Map.Entry<String, ?> e : store.getAll().entrySet())
            all.put(decrypt(e.getKey()), decrypt(String.valueOf(e.getValue())));
        return all;
    }

    @Override
    public String getString(String name, String defValue) {
        String value = decrypt(store.getString(storedKey(name), null));
        return value != null ? value : defValue;
    }

    @Override
    public Set<String> getStringSet(String name, Set<String> defValues) {
        String value = getString(name, null);
        // Sets are stored joined by newlines. The -1 limit keeps trailing empty elements, so
        // "a\nb\n" reads back as {"a", "b", ""}.
        return value == null ? defValues : new HashSet<String>(Arrays.asList(value.split("\n", -1)));
    }

    @Override
    public int getInt(String name, int defValue) {
        String value = getString(name, null);
        // Numbers are kept as text, so a stored value that does not parse throws
        // NumberFormatException.
        return value == null ? defValue : Integer.parseInt(value);
    }

    @Override
    public long getLong(String name, long defValue) {
        String value = getString(name, null);
        return value == null ? defValue : Long.parseLong(value);
    }

    @Override
    public float getFloat(String name, float defValue) {
        String value = getString(name, null);
        return value == null ? defValue : Float.parseFloat(value);
    }

    @Override
    public boolean getBoolean(String name, boolean defValue) {
        String value = getString(name, null);
        // Boolean.parseBoolean gives false for any text other than "true", in any case.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    @Override
    public boolean contains(String name) {
        return store.contains(storedKey(name));
    }

    @Override
    public Editor edit() {
        return new SecureEditor(store.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Listeners sit on the underlying file, so the key they receive is the encrypted name from
        // storedKey, not the plain name.
        store.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Encrypts names and values on the way in and leaves writing to the wrapped editor, so nothing
     * is stored until commit or apply is called.
     */
    private class SecureEditor implements Editor {

        private final Editor editor;

        SecureEditor(Editor editor) {
            this.editor = editor;
        }

        @Override
        public Editor putString(String name, String value) {
            // A null value removes the entry, as the SharedPreferences contract asks.
            if (value == null)
                return remove(name);
            editor.putString(storedKey(name), storedValue(value));
            return this;
        }

        @Override
        public Editor putStringSet(String name, Set<String> values) {
            return values == null ? remove(name) : putString(name, String.join("\n", values));
        }

        @Override
        public Editor putInt(String name, int value) {
            return putString(name, String.valueOf(value));
        }

        @Override
        public Editor putLong(String name, long value) {
            return putString(name, String.valueOf(value));
        }

        @Override
        public Editor putFloat(String name, float value) {
            return putString(name, String.valueOf(value));
        }

        @Override
        public Editor putBoolean(String name, boolean value) {
            return putString(name, String.valueOf(value));
        }

        @Override
        public Editor remove(String name) {
            editor.remove(storedKey(name));
            return this;
        }

        @Override
        public Editor clear() {
            // Clears the whole underlying file, encrypted entries and any others alike.
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
