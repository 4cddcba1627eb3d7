import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Little-endian reading and writing of the numbers and strings that travel over the socket and
 * into RMS. Bytes and shorts are unsigned, ints take 4 bytes, a string is an unsigned short byte
 * count followed by its UTF-8 bytes.
 */
public final class DataStreams {

	/**
	 * End of stream becomes EOFException, so a caller never mistakes -1 for a byte value of 255.
	 */
	public static int readByte(InputStream is) throws IOException {
		int b = is.read();
		if (b == -1) throw new EOFException();
		return b;
	}

	public static int readShort(InputStream is) throws IOException {
		// Java evaluates the left operand first, so the first byte is the low one: FE FF gives
		// 0xFFFE.
		return readByte(is) | (readByte(is) << 8);
	}

	public static int readInt(InputStream is) throws IOException {
		// The high short shifted by 16 sets the sign bit: C0 1D FE FF gives 0xFFFE1DC0, which is
		// -123456.
		return readShort(is) | (readShort(is) << 16);
	}

	public static byte[] readBytes(InputStream is, int n) throws IOException {
		byte[] data = new byte[n];
		for (int count = 0; count < n; ) {
			// read may return fewer bytes than asked, so it loops until all n are in.
			int read = is.read(data, count, n - count);
			if (read == -1) throw new EOFException();
			count += read;
		}
		return data;
	}

	public static String readString(InputStream is) throws IOException {
		return new String(readBytes(is, readShort(is)), "UTF-8");
	}

	public static void writeByte(OutputStream os, int value) throws IOException {
		os.write(value & 0xff);
	}

	/**
	 * Only the low 16 bits are written, so a string's UTF-8 byte count must not exceed 65535.
	 */
	public static void writeShort(OutputStream os, int value) throws IOException {
		writeByte(os, value);
		writeByte(os, value >> 8);
	}

	public static void writeInt(OutputStream os, int value) throws IOException {
		writeShort(os, value);
		writeShort(os, value >> 16);
	}

	public static void writeString(OutputStream os, String value) throws IOException {
		byte[] data = value.getBytes("UTF-8");
		writeShort(os, data.length);
		os.write(data);
	}
}
