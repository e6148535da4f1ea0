/*
 * Encrypts files and their names with DES under one fixed embedded key, and reverses both at run
 * time. main is the build step: it fills basedir + "/assets" with encrypted copies whose file
 * names are also encrypted. The run-time side is decryptName and decodeFile, which the settings
 * activity uses to read asset names and image bytes. encrypt and decrypt write their output under
 * the static basedir, so they depend on main having set it first.
 */
package com.elrito.halloweenpartylivewallpaper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/* Encrypts assets and their names at build time and decrypts them at run time.
 * main() encrypts the files of the sibling "assets" and "drawable" folders and the
 * non-launcher files of res/drawable into the "assets" folder under the given base directory.
 */
public class Ncdr {

    /**
     * Set only by main; encryptOrDecrypt builds its output paths from it, so without main they
     * resolve under "null/assets".
     */
    private static String basedir;

    public static void main(String[] args) throws Throwable {
        basedir = args[0];
        // The output folder is wiped and recreated so that encrypted files from earlier runs do
        // not remain.
        deleteDirectory(new File(basedir + "/assets"));
        new File(basedir + "/assets").mkdir();
        // listFiles returns null for a missing folder, and the NullPointerException catch makes
        // each source folder optional.
        try {
            for (File a : new File(new File(basedir).getParent() + "/assets").listFiles()) {
                encrypt(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")), a);
            }
        } catch (NullPointerException ignore) {
        }
        try {
            for (File a : new File(new File(basedir).getParent() + "/drawable").listFiles()) {
                encrypt(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")), a);
            }
        } catch (NullPointerException ignore) {
        }
        try {
            // Originals in res/drawable are deleted after encryption; files whose names contain
            // "launcher" are kept unencrypted.
            for (File a : new File(basedir + "/res/drawable").listFiles()) {
                if (!a.getName().contains("launcher")) {
                    encrypt(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")), a);
                    a.delete();
                }
            }
        } catch (NullPointerException ignore) {
        }
    }

    public static void encrypt(String key, File file)
            throws Throwable {
        encryptOrDecrypt(key, Cipher.ENCRYPT_MODE, file);
    }

    public static void decrypt(String key, File file)
            throws Throwable {
        encryptOrDecrypt(key, Cipher.DECRYPT_MODE, file);
    }

    /**
     * Builds the DES key from the key string's bytes in the platform charset; DESKeySpec uses only
     * the first 8 bytes. Encrypt mode reads the file through a CipherInputStream and stores the
     * result under an encrypted name. Decrypt mode reads the raw file and writes it through a
     * CipherOutputStream under the unchanged name.
     */
    private static void encryptOrDecrypt(String keyS, int mode, File file) throws Throwable {
        DESKeySpec dks = new DESKeySpec(keyS.getBytes());
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        SecretKey desKey = skf.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES"); // DES/ECB/PKCS5Padding for SunJCE

        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(Cipher.ENCRYPT_MODE, desKey);
            FileInputStream fis = new FileInputStream(file);
            CipherInputStream cis = new CipherInputStream(fis, cipher);
            byte[] raw = getBytes(cis);
            cis.close();
            fis.close();
            // The output goes to the assets folder under the encrypted form of the original name,
            // which the app later lists and decrypts.
            File fi = new File(basedir + "/assets/" + encryptName(file.getName()));
            FileOutputStream fos = new FileOutputStream(fi);
            fos.write(raw);
            fos.flush();
            fos.close();
        } else if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            FileInputStream fis = new FileInputStream(file);
            byte[] raw = getBytes(fis);
            fis.close();
            File fi = new File(basedir + "/assets/" + file.getName());
            FileOutputStream fos = new FileOutputStream(fi);
            CipherOutputStream cos = new CipherOutputStream(fos, cipher);
            cos.write(raw);
            cos.flush();
            // Closing the CipherOutputStream finishes the cipher, so the last block with its
            // padding is written.
            cos.close();
        }
    }

    /**
     * Encrypts the UTF-8 bytes with the fixed key and encodes them as URL-safe Base64, so the
     * result contains only letters, digits, '-', '_' and '='. With PKCS5 padding, a 10-byte name
     * becomes 16 cipher bytes, which encode to 24 characters.
     */
    public static String encryptName(String input) {
        Cipher cipher = null;
        byte[] encrypted = null;

        try {
            DESKeySpec dks = new DESKeySpec(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey desKey = skf.generateSecret(dks);
            cipher = Cipher.getInstance("DES"); // DES/ECB/PKCS5Padding for SunJCE
            cipher.init(Cipher.ENCRYPT_MODE, desKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        byte[] inputBytes = null;
        try {
            inputBytes = input.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            encrypted = cipher.doFinal(inputBytes);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return Base64.getUrlEncoder().encodeToString(encrypted);
    }

    /**
     * Inverse of encryptName. It returns "" for input that is not URL-safe Base64, has a wrong
     * block length, or has bad padding, so callers can test names without catching exceptions.
     */
    public static String decryptName(String encryptedName) {
        Cipher cipher = null;

        try {
            DESKeySpec dks = new DESKeySpec(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey desKey = skf.generateSecret(dks);
            cipher = Cipher.getInstance("DES"); // DES/ECB/PKCS5Padding for SunJCE
            cipher.init(Cipher.DECRYPT_MODE, desKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        byte[] encrypted = null;
        try {
            encrypted = Base64.getUrlDecoder().decode(encryptedName);
        } catch (IllegalArgumentException ignore) {
            return "";
        }
        byte[] pText = null;
        try {
            pText = cipher.doFinal(encrypted);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return "";
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return "";
        }
        String fileName = null;
        try {
            fileName = new String(pText, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (fileName == null)
            fileName = "";
        return fileName;
    }

    /**
     * Depth-first delete: the contents go first because File.delete only removes empty folders.
     * The result reports only whether the path itself was removed, and is false when it did not
     * exist.
     */
    private static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (path.delete());
    }

    /**
     * Reads the whole encrypted stream and decrypts it into memory with the same fixed DES key.
     * Any exception is printed rather than thrown.
     */
    public static byte[] decodeFile(InputStream in) {
        String saltS = new String(Base64.getDecoder().decode("eXRxZTdvYnllNw=="));
        byte[] buf = null;
        try {
            DESKeySpec dks = new DESKeySpec(saltS.getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey desKey = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES"); // DES/ECB/PKCS5Padding for SunJCE
            cipher.init(Cipher.DECRYPT_MODE, desKey);

            byte[] raw = getBytes(in);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            CipherOutputStream cos = new CipherOutputStream(baos, cipher);
            cos.write(raw);
            cos.flush();
            // close() rather than flush() finishes the cipher, so the final block is decrypted and
            // its padding is stripped.
            cos.close();
            buf = new byte[1024];
            int numRead;
            while ((numRead = in.read(buf, 0, 1024)) != -1) {
                baos.write(buf, 0, numRead);
            }
            in.close();
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * A ByteArrayInputStream reports its exact remaining size through available(), so one read
     * gets everything. Other streams are read in 1024-byte chunks until -1; a 2500-byte file, for
     * example, takes reads of 1024, 1024 and 452.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        int len;
        int size = 1024;
        byte[] buf;

        if (is instanceof ByteArrayInputStream) {
            size = is.available();
            buf = new byte[size];
            len = is.read(buf, 0, size);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            while ((len = is.read(buf, 0, size)) != -1)
                bos.write(buf, 0, len);
            buf = bos.toByteArray();
        }
        return buf;
    }
}
