/**
 * Little-endian reads and writes on byte arrays, in the byte order of the game's other record
 * writers. GameObject writes its checkpoint records with these and restoreCheckpoint reads them.
 */
final class ByteUtil {

    private ByteUtil() {
    }

    static short readShort(byte[] buf, int off) {
        return (short) ((buf[off] & 0xff) | (buf[off + 1] & 0xff) << 8);
    }

    static void writeShort(byte[] buf, int off, int value) {
        buf[off] = (byte) value;
        buf[off + 1] = (byte) (value >> 8);
    }

    static int readInt(byte[] buf, int off) {
        return (buf[off] & 0xff) | (buf[off + 1] & 0xff) << 8 | (buf[off + 2] & 0xff) << 16 | (buf[off + 3] & 0xff) << 24;
    }

    static void writeInt(byte[] buf, int off, int value) {
        buf[off] = (byte) value;
        buf[off + 1] = (byte) (value >> 8);
        buf[off + 2] = (byte) (value >> 16);
        buf[off + 3] = (byte) (value >> 24);
    }
}
