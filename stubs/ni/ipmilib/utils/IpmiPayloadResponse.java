// Stand-in for the maker's IPMI library (ni.ipmilib): small working replacement.
package ni.ipmilib.utils;

/** One IPMI response: its completion code and the data after it. */
public class IpmiPayloadResponse {
    private final int netFn;
    private final int command;
    private final byte completionCode;
    private final byte[] addData;

    public IpmiPayloadResponse(int netFn, int command, byte completionCode, byte[] addData) {
        this.netFn = netFn;
        this.command = command;
        this.completionCode = completionCode;
        this.addData = addData;
    }

    public byte getCompletionCode() {
        return completionCode;
    }

    public byte[] getAddData() {
        return addData;
    }

    public int getAddDataLength() {
        return addData.length;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("netFn 0x%02X cmd 0x%02X cc 0x%02X data", netFn, command,
                completionCode));
        for (byte b : addData) {
            sb.append(String.format(" %02X", b));
        }
        return sb.toString();
    }
}
