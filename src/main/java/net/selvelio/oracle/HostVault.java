/*
 * Keeps small JSON records in the no-backup files directory, encrypted with an AES-256-GCM key
 * held in Android Keystore, and uses them to persist a device identity. Reads only look up the
 * key, while writes create it on first use. AtomicFile makes each replacement all-or-nothing, and
 * the synchronized methods serialize file access per instance.
 */
package net.selvelio.oracle;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class HostVault {
    private final Context context;

    HostVault(Context context) { this.context = context.getApplicationContext(); }

    /**
     * With create false, a missing key throws IOException instead of generating a new key that
     * could not decrypt the existing files anyway.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("oracle-host-v1")) {
            if (!create) throw new IOException("Secure host data unavailable");
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("oracle-host-v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("oracle-host-v1", null);
    }

    // File layout: 12-byte GCM IV followed by ciphertext and tag; the file name is the AAD.
    synchronized JSONObject read(String name) throws Exception {
        AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), name));
        if (!file.getBaseFile().exists()) return null;
        byte[] data = file.readFully();
        // 29 is the 12-byte IV plus the 16-byte tag plus at least one plaintext byte; "{}" alone
        // makes a 30-byte file.
        if (data.length < 29 || data.length > 32_768) throw new IOException("Invalid secure data");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV comes from the first 12 bytes and the tag length is 128 bits.
        cipher.init(Cipher.DECRYPT_MODE, key(false),
                new GCMParameterSpec(128, data, 0, 12));
        // The file name is authenticated, so data copied under another name fails decryption.
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        // A tampered file or wrong key makes doFinal throw, and the exception reaches the caller.
        byte[] plain = cipher.doFinal(data, 12, data.length - 12);
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    synchronized void write(String name, JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates one; it is written first to match read's
        // layout.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), name));
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(cipher.getIV());
            stream.write(encrypted);
            file.finishWrite(stream);
        } catch (Exception error) {
            // failWrite discards the partial temporary file, leaving the previous contents intact.
            if (stream != null) file.failWrite(stream);
            throw error;
        }
    }

    synchronized void delete(String name) {
        new AtomicFile(new File(context.getNoBackupFilesDir(), name)).delete();
    }

    /**
     * The first call generates and stores a base64 key and certificate; later calls rebuild the
     * identity from them. Calls from every instance take turns, so first calls made at once
     * share the one identity that is stored.
     */
    DeviceIdentity identity() throws Exception {
        synchronized (HostVault.class) {
            JSONObject stored = read("host-identity.enc");
            if (stored == null) {
                DeviceIdentity created = DeviceIdentity.generate();
                write("host-identity.enc", new JSONObject()
                        .put("key", Base64.getEncoder().encodeToString(created.key.getEncoded()))
                        .put("certificate", created.certificateBase64()));
                return created;
            }
            byte[] key = Base64.getDecoder().decode(stored.getString("key"));
            byte[] certificate = Base64.getDecoder().decode(stored.getString("certificate"));
            return new DeviceIdentity(key, certificate);
        }
    }
}
