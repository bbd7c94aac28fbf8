/*
 * Checks computeCRC on the nine ASCII digits "123456789", the usual CRC check input.
 */
package com.google.widevine.fulldecryptpathtesting;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HashGeneratorTest {

    @Test
    public void computeCRCGivesWidevineCheckValueMostSignificantByteFirst() {
        byte[] crc = new byte[4];
        new HashGenerator().computeCRC("123456789".getBytes(StandardCharsets.US_ASCII), crc);
        // The 32-bit result 0x0376E6E7 lands in crc[0..3] as 03 76 E6 E7, most significant byte
        // first.
        assertArrayEquals(new byte[] {0x03, 0x76, (byte) 0xe6, (byte) 0xe7}, crc);
    }
}
