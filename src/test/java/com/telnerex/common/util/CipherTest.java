/*
 * Tests chunked encryption through HttpUtil and CommonUtils, and how CvConfig obtains and keeps
 * its encryption key.
 */
package com.telnerex.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.telnerex.app.utils.HttpUtil;
import com.telnerex.config.CvConfig;

import org.junit.Test;

public class CipherTest {

    @Test
    public void chunkedEncryptionRoundTrips() {
        StringBuilder sb = new StringBuilder();
        // Appends pieces with a non-ASCII letter until the text reaches at least 300 characters,
        // about 300 to 311, so it fills three 128-character chunks and includes multi-byte
        // characters.
        for (int i = 0; sb.length() < 300; i++) {
            sb.append("token-").append(i).append("-\u00e9.");
        }
        String plain = sb.toString();
        CvConfig config = CommonUtils.getCvConfig();

        String encrypted = HttpUtil.CVEncryptChunks(plain, 128);
        String[] chunks = encrypted.split("\\.");
        // One encrypted chunk per started 128-character block, joined by '.'. (length + 127) / 128
        // is ceiling division: for example, 305 characters give 432 / 128 = 3.
        assertEquals((plain.length() + 127) / 128, chunks.length);
        for (String chunk : chunks) {
            assertFalse(chunk.isEmpty());
            assertFalse(plain.contains(chunk));
        }
        assertEquals(plain, HttpUtil.CVDecryptChunks(config, encrypted));
        // A null cipher text decrypts to null rather than throwing.
        assertNull(CommonUtils.CVDecrypt(config, null));
    }

    /** Without the cvEncryptionKey setting, the key is made once and kept in the settings file. */
    @Test
    public void unsetKeyIsMadeOnceAndKeptInTheSettings() {
        // Two separate CvConfig instances return the same key, and that key equals the stored
        // cvEncryptionKey setting, which shows the key is generated once and read back afterwards.
        String key = new CvConfig().getEncryptionKey();
        assertEquals(key, CvSolrCommonUtils.SettingProperties.getSettingString("cvEncryptionKey"));
        assertEquals(key, new CvConfig().getEncryptionKey());
    }
}
