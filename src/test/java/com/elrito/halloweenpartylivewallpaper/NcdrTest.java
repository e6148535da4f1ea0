/*
 * Checks Ncdr against the two asset folders. Every file in src/main/assets must decrypt by name to
 * a name in src/assets, the two name sets must match exactly, and each decoded body must equal the
 * plain file's bytes. Strings that are not ciphertext must decrypt to an empty name.
 */
package com.elrito.halloweenpartylivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.TreeMap;

public class NcdrTest {

    @Test
    public void encryptedAssetsDecryptToTheArt() throws Exception {
        // A sorted map, so its keys line up with the sorted plain names.
        TreeMap<String, File> decrypted = new TreeMap<>();
        for (File asset : new File("src/main/assets").listFiles()) {
            decrypted.put(Ncdr.decryptName(asset.getName()), asset);
        }
        String[] art = new File("src/assets").list();
        Arrays.sort(art);
        assertArrayEquals(art, decrypted.keySet().toArray());
        for (String name : art) {
            try (FileInputStream in = new FileInputStream(decrypted.get(name))) {
                assertArrayEquals(name, Host.artBytes(name), Ncdr.decodeFile(in));
            }
        }
    }

    @Test
    public void namesThatAreNotEncryptedDecryptToEmpty() {
        assertEquals("", Ncdr.decryptName("not base64!"));
        // Base64, but not a whole cipher block: the framework's own asset folders look like this
        assertEquals("", Ncdr.decryptName("images"));
    }
}
