/*
 * Checks that Encrypt.encryptUidWithPassword turns a uid and password into text made only of
 * Base64 alphabet characters, gives the same text for the same pair, and gives different text when
 * either the password or the uid changes.
 */
package com.dralavik.enrollment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EncryptTest
{
    @Test
    void encryptsTheUidWithThePasswordAsPrintableText()
    {
        Encrypt encrypt = new Encrypt();
        String once = encrypt.encryptUidWithPassword("jsmith", "s3cret");
        assertTrue(once.matches("[A-Za-z0-9+/=]+"), once);
        assertEquals(once, encrypt.encryptUidWithPassword("jsmith", "s3cret"));
        assertNotEquals(once, encrypt.encryptUidWithPassword("jsmith", "other"));
        assertNotEquals(once, encrypt.encryptUidWithPassword("jdoe", "s3cret"));
    }
}
