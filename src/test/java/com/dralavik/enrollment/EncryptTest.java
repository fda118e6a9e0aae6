/*
 * Checks Encrypt's uid encryption: the output uses only Base64 characters, repeating a call with
 * the same uid and password gives the same text, changing either one changes it, and a 32-letter
 * run of one character does not decode to two equal leading 16-byte blocks.
 */
package com.dralavik.enrollment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavik.util.Base64;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EncryptTest
{
    @Test
    void encryptsTheUidWithThePasswordAsPrintableText()
    {
        Encrypt encrypt = new Encrypt();
        String once = encrypt.encryptUidWithPassword("jsmith", "s3cret");
        // The failing value is also passed as the assertion message, so a mismatch shows the text
        // that was produced.
        assertTrue(once.matches("[A-Za-z0-9+/=]+"), once);
        assertEquals(once, encrypt.encryptUidWithPassword("jsmith", "s3cret"));
        assertNotEquals(once, encrypt.encryptUidWithPassword("jsmith", "other"));
        assertNotEquals(once, encrypt.encryptUidWithPassword("jdoe", "s3cret"));
        // repeated blocks of a uid do not show as repeated blocks of its encryption
        byte[] sealed = Base64.decode(encrypt.encryptUidWithPassword("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "s3cret").getBytes());
        assertNotEquals(Arrays.toString(Arrays.copyOfRange(sealed, 0, 16)), Arrays.toString(Arrays.copyOfRange(sealed, 16, 32)));
    }
}
