/*
 * Checks that DataStreams writes numbers and strings low byte first, reads them back unchanged,
 * and throws an IOException once the bytes run out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class DataStreamsTest {

	@Test
	public void numbersAndStringsRoundTripLittleEndian() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataStreams.writeByte(out, 200);
		DataStreams.writeShort(out, 0xFFFE);
		DataStreams.writeInt(out, -123456);
		DataStreams.writeString(out, "Мост");
		byte[] bytes = out.toByteArray();
		// -123456 is 0xFFFE1DC0, so its bytes go C0 1D FE FF. The four Cyrillic letters take two
		// UTF-8 bytes each, which makes the string's length prefix 8, 0.
		assertArrayEquals(new byte[] {(byte) 200, (byte) 0xFE, (byte) 0xFF, (byte) 0xC0, (byte) 0x1D, (byte) 0xFE, (byte) 0xFF, 8, 0},
				java.util.Arrays.copyOf(bytes, 9));

		InputStream in = new ByteArrayInputStream(bytes);
		assertEquals(200, DataStreams.readByte(in));
		assertEquals(0xFFFE, DataStreams.readShort(in));
		assertEquals(-123456, DataStreams.readInt(in));
		assertEquals("Мост", DataStreams.readString(in));
		try {
			DataStreams.readByte(in);
			fail("read past the end");
		} catch (IOException expected) {
		}
	}

	@Test(expected = IOException.class)
	public void aShortStringBodyThrows() throws IOException {
		// The prefix 5, 0 announces five bytes but only two follow, so readBytes reaches the end
		// of the stream and throws EOFException.
		DataStreams.readString(new ByteArrayInputStream(new byte[] {5, 0, 'a', 'b'}));
	}
}
