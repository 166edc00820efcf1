/*
 * Keeps one AES-GCM encrypted file in the app's no-backup directory, using an Android Keystore
 * key, and writes it through AtomicFile so that a failed write leaves the previous contents in
 * place. encryptAndWrite streams plaintext into a new envelope and commits it. It then reads the
 * file back with readDecrypted and compares length and SHA-256 before returning the size and hex
 * digest. getOrCreateKey supplies the key to both paths, and it may create one only for a write
 * when no encrypted data already exists. Reads, writes and cleanup in every instance run under the
 * single static LOCK.
 */
package unnamed;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class AppStateStore {
    /**
     * Shared by every instance, so stores with different files still never read, write or clean up
     * at the same time; Java monitors are reentrant, which lets encryptAndWrite call readDecrypted
     * while holding it.
     */
    public static final Object LOCK = new Object();
    /**
     * Five-byte marker at the start of every envelope; readDecrypted rejects a file whose first
     * bytes differ.
     */
    public static final byte[] MAGIC = {77, 68, 66, 76, 49};
    public final Context context;
    public final String keyAlias;
    /**
     * Largest plaintext accepted, in bytes; the stored file is larger by the 34-byte envelope
     * overhead.
     */
    public final int sizeLimit;
    /**
     * Authenticated with every encryption and decryption, so a file written under one label fails
     * the GCM tag check when read under another.
     */
    public final byte[] aad;
    public final File file;
    public final AtomicFile atomicFile;

    public AppStateStore(Context appContext, String fileName, String keyAlias, String aadLabel, int sizeLimit) {
        this.context = appContext;
        this.keyAlias = keyAlias;
        this.sizeLimit = sizeLimit;
        Context context = appContext.getApplicationContext();
        // The .bak and .new siblings that AtomicFile may leave sit beside this path.
        File file = new File(context.getNoBackupFilesDir(), fileName);
        this.file = file;
        this.atomicFile = new AtomicFile(file);
        byte[] bytes = "MerantiDriver/v1/".concat(aadLabel).getBytes(StandardCharsets.UTF_8);
        bytes.getClass();
        this.aad = bytes;
    }

    /**
     * AtomicFile.delete removes the file, then the loop confirms that none of the three paths
     * survived and raises CLEANUP_INCOMPLETE if one did, so the caller can retry.
     */
    public final void clearLeftovers() throws RequestException {
        synchronized (LOCK) {
            this.atomicFile.delete();
            File file = this.file;
            List leftovers = Arrays.asList(new File[]{file, new File(file.getPath() + ".bak"), new File(this.file.getPath() + ".new")});
            if (!leftovers.isEmpty()) {
                Iterator iterator = leftovers.iterator();
                while (iterator.hasNext()) {
                    if (((File) iterator.next()).exists()) {
                        throw new RequestException("CLEANUP_INCOMPLETE", "Confirmed local cleanup will be retried.");
                    }
                }
            }
        }
    }

    /**
     * Returns the existing key under keyAlias; otherwise generates a 256-bit AES-GCM key, but only
     * when create is true and no encrypted data exists. With create false, or when such data
     * exists, it reports STORAGE_KEY_UNAVAILABLE through ThrowHelper instead, because a fresh key
     * could never decrypt those originals and a later write would replace them.
     */
    public final SecretKey getOrCreateKey(boolean create) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, IOException, CertificateException, KeyStoreException, UnrecoverableKeyException {
        SecretKey keyEntry;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // A missing alias and a non-secret entry both count as no key.
        Key key = keyStore.getKey(this.keyAlias, null);
        if (key instanceof SecretKey) {
            keyEntry = (SecretKey) key;
        } else {
            keyEntry = null;
        }
        if (keyEntry != null) {
            return keyEntry;
        }
        File file = this.file;
        // Either the live file or an AtomicFile backup counts as existing data.
        boolean storeExists = file.exists() || new File(file.getPath() + ".bak").exists();
        // For this one alias, blobs in a separate directory also count: the walk stops with true
        // at the first regular file whose name ends in .enc, and gives false when the tree is
        // exhausted or the directory is absent.
        if (!storeExists && this.keyAlias.equals("tallevan.driver.document.blobs.v1")) {
            File blobsDir = new File(this.context.getNoBackupFilesDir(), "driver_document_blobs");
            if (blobsDir.exists()) {
                FileTreeIterator fileTreeWalk = new FileTreeIterator(new FileTree(blobsDir));
                while (true) {
                    if (!fileTreeWalk.hasNext()) {
                        storeExists = false;
                        break;
                    }
                    File next = (File) fileTreeWalk.next();
                    if (next.isFile()) {
                        String name = next.getName();
                        name.getClass();
                        if (name.endsWith(".enc")) {
                            storeExists = true;
                            break;
                        }
                    }
                }
            } else {
                storeExists = false;
            }
        }
        if (!create || storeExists) {
            ThrowHelper.throwWithCode("STORAGE_KEY_UNAVAILABLE", "The device encryption key is unavailable; protected originals were preserved.");
            return null;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Randomized encryption makes the keystore choose each IV, so callers never supply one when
        // encrypting.
        keyGenerator.init(new KeyGenParameterSpec.Builder(this.keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(256).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
        SecretKey newKey = keyGenerator.generateKey();
        newKey.getClass();
        return newKey;
    }

    public final byte[] readDecrypted() {
        try {
            synchronized (LOCK) {
                File file = this.file;
                if (file.exists() || new File(file.getPath() + ".bak").exists()) {
                    try {
                        FileInputStream openRead = this.atomicFile.openRead();
                        byte[] envelope;
                        try {
                            // Rejects before reading into memory: with a sizeLimit of 1000, a file
                            // over 1064 bytes fails, which leaves room for the 18-byte header and
                            // 16-byte tag.
                            if (openRead.getChannel().size() > this.sizeLimit + 64L) {
                                throw new IllegalStateException("Oversize protected file");
                            }
                            envelope = AtomicHelper.readBytes(openRead);
                        } catch (Throwable th) {
                            DriverSupport.closeSuppressed(openRead, th);
                            throw th;
                        }
                        openRead.close();
                        // The minimum envelope is 34 bytes (5 marker, 1 nonce length, 12 nonce, 16
                        // tag), so an encrypted empty plaintext still passes.
                        if (envelope.length >= MAGIC.length + 1 + 12 + 16 && Arrays.equals(Arrays.copyOfRange(envelope, 0, MAGIC.length), MAGIC)) {
                            // The length byte is read unsigned, and only 12 is accepted.
                            int nonceLength = envelope[MAGIC.length] & 255;
                            if (nonceLength != 12) {
                                throw new IllegalStateException("Invalid protected nonce");
                            }
                            int nonceStart = MAGIC.length + 1;
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            // Passes create=false, so a read never generates a key; doFinal
                            // verifies the 128-bit tag and throws if the ciphertext, nonce or aad
                            // differ from what was written.
                            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(false), new GCMParameterSpec(128, Arrays.copyOfRange(envelope, nonceStart, nonceStart + nonceLength)));
                            cipher.updateAAD(this.aad);
                            return cipher.doFinal(Arrays.copyOfRange(envelope, nonceStart + nonceLength, envelope.length));
                        }
                        throw new IllegalStateException("Invalid protected envelope");
                    } catch (Exception e) {
                        // Storage errors pass through; any other failure becomes one.
                        if (e instanceof RequestException) {
                            throw (RequestException) e;
                        }
                        throw new RequestException("PROTECTED_STORAGE_UNAVAILABLE", "The protected file could not be opened; its original was preserved.");
                    }
                }
            }
            // Neither the file nor its backup exists, meaning nothing has been stored yet.
            return null;
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked ones included, since this method
            // declares none.
            throw sneakyThrow(thrown);
        }
    }

    public final void writeBytes(byte[] bytes) throws IOException, RequestException {
        bytes.getClass();
        // The array's own length is the expected size, so the stream cannot disagree with it; on
        // failure the stream is closed with the original error kept as primary.
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        try {
            encryptAndWrite(input, bytes.length);
            input.close();
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                DriverSupport.closeSuppressed(input, th);
                throw th2;
            }
        }
    }

    /**
     * Returns the plaintext byte count and the lowercase hex SHA-256 of what was written, after
     * proving that the committed file decrypts to exactly those bytes. length is the size the
     * caller expects from input; a different count at end of stream raises SOURCE_CHANGED.
     */
    public final KeyValue encryptAndWrite(InputStream input, long length) throws RequestException {
        synchronized (LOCK) {
            if (length < 0 || length > this.sizeLimit) {
                throw new RequestException("BLOB_TOO_LARGE", "This protected file exceeds the local size limit.");
            }
            File parentFile = this.file.getParentFile();
            // Fails only when the directory is missing and cannot be created.
            if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                throw new RequestException("PROTECTED_STORAGE_UNAVAILABLE", "Private storage is unavailable.");
            }
            FileOutputStream output = null;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // A write may create the key, subject to the checks in getOrCreateKey.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(true));
                cipher.updateAAD(this.aad);
                // The header is the marker, one byte for the nonce length and the nonce the
                // keystore chose; write(int) keeps the low 8 bits, which hold 12 exactly.
                output = this.atomicFile.startWrite();
                output.write(MAGIC);
                output.write(cipher.getIV().length);
                output.write(cipher.getIV());
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                // Plaintext is hashed and encrypted in 64 KiB chunks, so the whole input is never
                // held in memory.
                byte[] buffer = new byte[65536];
                long total = 0;
                while (true) {
                    int count = input.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    if (count != 0) {
                        long newTotal = total + count;
                        // Also checked per chunk, because the stream may deliver more than
                        // declared: with a limit of 100 and chunks of 64 and 40, the second chunk
                        // raises BLOB_TOO_LARGE.
                        if (newTotal > this.sizeLimit) {
                            throw new RequestException("BLOB_TOO_LARGE", "This protected file exceeds the local size limit.");
                        }
                        messageDigest.update(buffer, 0, count);
                        byte[] encrypted = cipher.update(buffer, 0, count);
                        // update can return null when it has no output yet; the buffered bytes
                        // come out in doFinal.
                        if (encrypted != null) {
                            output.write(encrypted);
                        }
                        total = newTotal;
                    }
                }
                if (total != length) {
                    throw new RequestException("SOURCE_CHANGED", "The original file changed during import; it was preserved.");
                }
                // doFinal emits the remaining ciphertext plus the 16-byte tag.
                output.write(cipher.doFinal());
                byte[] digest = messageDigest.digest();
                // Forces the bytes to storage before AtomicFile commits them.
                output.getFD().sync();
                this.atomicFile.finishWrite(output);
                // The write is committed; later failures must not roll it back.
                output = null;
                // Verifies by a full read-back through the same decrypt path.
                byte[] written = readDecrypted();
                if (written == null) {
                    throw new RequestException("PROTECTED_STORAGE_UNAVAILABLE", "The protected file was not committed; its original was preserved.");
                }
                if (written.length != total || !MessageDigest.isEqual(digest, MessageDigest.getInstance("SHA-256").digest(written))) {
                    throw new RequestException("DOCUMENT_INTEGRITY_FAILED", "The protected write was not verified; its original was preserved.");
                }
                // Each digest byte becomes two lowercase hex digits, e.g. 10 becomes 0a, giving 64
                // characters for SHA-256.
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b));
                }
                return new KeyValue(total, hex.toString());
            } catch (RequestException e) {
                // Before commit, failWrite discards the partial new file and keeps the previous
                // one; after commit output is null and nothing is undone.
                if (output != null) {
                    this.atomicFile.failWrite(output);
                }
                throw e;
            } catch (Exception unused) {
                if (output != null) {
                    this.atomicFile.failWrite(output);
                }
                throw new RequestException("PROTECTED_STORAGE_UNAVAILABLE", "The protected file could not be saved; its original was preserved.");
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
