package com.jalrenex.faw.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GenEncryptTest {
    @Test
    public void encodedIdAndHexTextComeBack(){
        assertEquals(123456, GenEncrypt.decodeId(GenEncrypt.encodeId(123456)));
        // 't' and 'P' encode above 127: each must still give two hex digits
        String s= GenEncrypt.encrypt("Paris test", true);
        assertEquals("Paris test", GenEncrypt.decrypt(s, true));
    }
}
