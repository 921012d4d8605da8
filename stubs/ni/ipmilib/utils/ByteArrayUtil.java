// Stand-in for the maker's IPMI library (ni.ipmilib): small working replacement.
package ni.ipmilib.utils;

public final class ByteArrayUtil {
    private ByteArrayUtil() {}

    public static int int1FromByteArray(byte[] data, int offset) {
        return data[offset] & 0xff;
    }

    public static int int2FromByteArrayLsbFirst(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }

    public static int intFromByteArrayLsbFirst(byte[] data, int offset) {
        return int2FromByteArrayLsbFirst(data, offset) | int2FromByteArrayLsbFirst(data, offset + 2) << 16;
    }

    public static void copyByteArrayToArray(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
}
