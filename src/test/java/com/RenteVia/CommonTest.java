/*
 * Checks both hex helpers in Common: only the first four of five bytes are formatted, and
 * mixed-case digit pairs parse to bytes, 0xFF included.
 */
package com.RenteVia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
	@Test
	public void hexConvertsBothWays() {
		assertEquals("48 69 0A FF ", Common.bytesToString(new byte[] { 0x48, 0x69, 0x0A, (byte) 0xFF, 0x11 }, 4));
		assertArrayEquals(new byte[] { 0x0A, 0x1B, (byte) 0xFF }, Common.HexStringToBytes("0A1bff"));
	}
}
