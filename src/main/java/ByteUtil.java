/**
 * Reads a little-endian short from a byte array, the byte order GameCanvas.writeShort writes:
 * restoreCheckpoint reads the type and record that GameObject.write puts before each object.
 */
final class ByteUtil {

    private ByteUtil() {
    }

    static short readShort(byte[] buf, int off) {
        // Masking each byte stops sign extension. Bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF
        // gives -1.
        return (short) ((buf[off] & 0xff) | (buf[off + 1] & 0xff) << 8);
    }
}
