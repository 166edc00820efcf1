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

/**
 * Keeps one encrypted payload in a single file under the no-backup directory. Every read and write
 * goes through AtomicFile, so a committed file or its ".bak" copy is what gets read back.
 */
public final class AppStateStore {
    /**
     * Static, so it serialises every instance, not only instances that share a file.
     */
    public static final Object LOCK = new Object();
    public static final byte[] MAGIC = {77, 68, 66, 76, 49};
    public final Context context;
    public final String keyAlias;
    public final int sizeLimit;
    public final byte[] aad;
    public final File file;
    public final AtomicFile atomicFile;

    public AppStateStore(Context appContext, String fileName, String keyAlias, String aadLabel, int sizeLimit) {
        this.context = appContext;
        this.keyAlias = keyAlias;
        this.sizeLimit = sizeLimit;
        Context context = appContext.getApplicationContext();
        File file = new File(context.getNoBackupFilesDir(), fileName);
        this.file = file;
        this.atomicFile = new AtomicFile(file);
        // The label-derived AAD ties the ciphertext to this label. A file decrypts only with the
        // same label, even under the same key.
        byte[] bytes = "MerantiDriver/v1/".concat(aadLabel).getBytes(StandardCharsets.UTF_8);
        bytes.getClass();
        this.aad = bytes;
    }

    /**
     * Throws when any of the file, ".bak" or ".new" still exists after deleting, so the caller can
     * retry the cleanup.
     */
    public final void clearLeftovers() throws RequestException {
        synchronized (LOCK) {
            this.atomicFile.delete();
            File file = this.file;
            // AtomicFile.delete covers the file and its ".bak" copy; the ".new" path is checked
            // here as well.
            List incompleteLocalCleanupInfo = Arrays.asList(new File[]{file, new File(file.getPath() + ".bak"), new File(this.file.getPath() + ".new")});
            if (!incompleteLocalCleanupInfo.isEmpty()) {
                Iterator iterator = incompleteLocalCleanupInfo.iterator();
                while (iterator.hasNext()) {
                    if (((File) iterator.next()).exists()) {
                        throw new RequestException("CLEANUP_INCOMPLETE", "Confirmed local cleanup will be retried.");
                    }
                }
            }
        }
    }

    /**
     * A missing key is created only when create is true and no encrypted data exists. A fresh key
     * could not decrypt old data, so existing data blocks creation.
     */
    public final SecretKey getOrCreateKey(boolean create) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, IOException, CertificateException, KeyStoreException, UnrecoverableKeyException {
        SecretKey keyEntry;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey(this.keyAlias, null);
        if (key instanceof SecretKey) {
            keyEntry = (SecretKey) key;
        } else {
            keyEntry = null;
        }
        if (keyEntry != null) {
            return keyEntry;
        }
        File file2 = this.file;
        // The ".bak" copy counts as existing data, since AtomicFile can still restore it.
        boolean storeExists = file2.exists() || new File(file2.getPath() + ".bak").exists();
        // For this alias only, any ".enc" file anywhere under the blob directory also counts as
        // data encrypted with the key.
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
        KeyGenerator keyGenerator2 = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purpose 3 is encrypt plus decrypt. Randomized encryption makes the keystore choose each
        // IV, so callers never supply one when encrypting.
        keyGenerator2.init(new KeyGenParameterSpec.Builder(this.keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(256).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
        SecretKey generateKey = keyGenerator2.generateKey();
        generateKey.getClass();
        return generateKey;
    }

    /**
     * Returns null when neither the file nor its ".bak" exists. Reads never create a key.
     */
    public final byte[] readDecrypted() {
        try {
            Object obj;
            synchronized (LOCK) {
                File file = this.file;
                if (file.exists() || new File(file.getPath() + ".bak").exists()) {
                    try {
                        FileInputStream openRead = this.atomicFile.openRead();
                        byte[] bArrU;
                        try {
                            // The 64-byte allowance covers the envelope header and tag, which take
                            // 34 bytes here.
                            if (openRead.getChannel().size() > this.sizeLimit + 64L) {
                                throw new IllegalStateException("Oversize protected file");
                            }
                            bArrU = AtomicHelper.readBytes(openRead);
                        } catch (Throwable th) {
                            DriverSupport.closeSuppressed(openRead, th);
                            throw th;
                        }
                        openRead.close();
                        // Layout is MAGIC, one nonce-length byte, the nonce, then ciphertext with
                        // a 16-byte tag. The minimum is 5 + 1 + 12 + 16 = 34 bytes.
                        if (bArrU.length >= MAGIC.length + 1 + 12 + 16 && Arrays.equals(Arrays.copyOfRange(bArrU, 0, MAGIC.length), MAGIC)) {
                            // Only 12-byte nonces are accepted, which matches what the writer
                            // records.
                            int i = bArrU[MAGIC.length] & 255;
                            if (i != 12) {
                                throw new IllegalStateException("Invalid protected nonce");
                            }
                            int i2 = MAGIC.length + 1;
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(false), new GCMParameterSpec(128, Arrays.copyOfRange(bArrU, i2, i2 + i)));
                            cipher.updateAAD(this.aad);
                            return cipher.doFinal(Arrays.copyOfRange(bArrU, i2 + i, bArrU.length));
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
                obj = null;
            }
            return (byte[]) obj;
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unchanged, without declaring them.
            throw sneakyThrow(thrown);
        }
    }

    public final void writeBytes(byte[] bArr) throws IOException, RequestException {
        bArr.getClass();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
        try {
            encryptAndWrite(byteArrayInputStream, bArr.length);
            byteArrayInputStream.close();
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                DriverSupport.closeSuppressed(byteArrayInputStream, th);
                throw th2;
            }
        }
    }

    public final KeyValue encryptAndWrite(InputStream input, long j) throws RequestException {
        synchronized (LOCK) {
            // The declared length is checked before any file is touched. Negative lengths are
            // rejected too.
            if (j < 0 || j > this.sizeLimit) {
                throw new RequestException("BLOB_TOO_LARGE", "This protected file exceeds the local size limit.");
            }
            File parentFile2 = this.file.getParentFile();
            if (parentFile2 != null && !parentFile2.exists() && !parentFile2.mkdirs()) {
                throw new RequestException("PROTECTED_STORAGE_UNAVAILABLE", "Private storage is unavailable.");
            }
            FileOutputStream fileOutputStreamStartWrite = null;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the provider generates a fresh one for every write.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(true));
                cipher.updateAAD(this.aad);
                fileOutputStreamStartWrite = this.atomicFile.startWrite();
                fileOutputStreamStartWrite.write(MAGIC);
                // write(int) stores only the low byte. The reader accepts only the value 12.
                fileOutputStreamStartWrite.write(cipher.getIV().length);
                fileOutputStreamStartWrite.write(cipher.getIV());
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                byte[] bArr = new byte[65536];
                long j2 = 0;
                while (true) {
                    int i = input.read(bArr);
                    if (i < 0) {
                        break;
                    }
                    // A zero-byte read adds nothing and does not end the loop.
                    if (i != 0) {
                        long j3 = j2 + i;
                        // The running total is checked too, so a stream longer than declared fails
                        // as soon as it passes the limit.
                        if (j3 > this.sizeLimit) {
                            throw new RequestException("BLOB_TOO_LARGE", "This protected file exceeds the local size limit.");
                        }
                        messageDigest.update(bArr, 0, i);
                        byte[] bArrUpdate = cipher.update(bArr, 0, i);
                        if (bArrUpdate != null) {
                            fileOutputStreamStartWrite.write(bArrUpdate);
                        }
                        j2 = j3;
                    }
                }
                // A stream that ends short, or runs longer but stays within the limit, is rejected
                // before commit.
                if (j2 != j) {
                    throw new RequestException("SOURCE_CHANGED", "The original file changed during import; it was preserved.");
                }
                fileOutputStreamStartWrite.write(cipher.doFinal());
                byte[] bArrDigest = messageDigest.digest();
                // The data is flushed to disk before finishWrite replaces the old file.
                fileOutputStreamStartWrite.getFD().sync();
                this.atomicFile.finishWrite(fileOutputStreamStartWrite);
                // The write is committed; later failures must not roll it back.
                fileOutputStreamStartWrite = null;
                // Reads the committed file back and compares its length and SHA-256 with the
                // plaintext that was streamed in.
                byte[] bArrReadDecrypted = readDecrypted();
                if (bArrReadDecrypted == null) {
                    throw new RequestException("PROTECTED_STORAGE_UNAVAILABLE", "The protected file was not committed; its original was preserved.");
                }
                if (bArrReadDecrypted.length != j2 || !MessageDigest.isEqual(bArrDigest, MessageDigest.getInstance("SHA-256").digest(bArrReadDecrypted))) {
                    throw new RequestException("DOCUMENT_INTEGRITY_FAILED", "The protected write was not verified; its original was preserved.");
                }
                Long valueOf = Long.valueOf(j2);
                bArrDigest.getClass();
                // Lowercase hex of the 32-byte digest, 64 characters. A byte 0x0a becomes "0a".
                StringBuilder hex = new StringBuilder();
                for (byte b : bArrDigest) {
                    hex.append(String.format("%02x", b));
                }
                String string = hex.toString();
                return new KeyValue(valueOf, string);
            } catch (RequestException e) {
                if (fileOutputStreamStartWrite != null) {
                    // Discards the partial ".new" file and leaves the previous committed file in
                    // place.
                    this.atomicFile.failWrite(fileOutputStreamStartWrite);
                }
                throw e;
            } catch (Exception unused) {
                if (fileOutputStreamStartWrite != null) {
                    this.atomicFile.failWrite(fileOutputStreamStartWrite);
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
