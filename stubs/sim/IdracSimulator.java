// Device stand-in: a simulated Dell iDRAC. It answers IPMI 1.5 over LAN (RMCP on UDP, straight
// password sessions) on the address and port it is given, computing every answer from its state
// (sim/idrac.properties, or a properties file named on the command line).
package sim;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

public class IdracSimulator {
    public final Properties state;
    private final SimSensors sensors = new SimSensors(this);
    private final SimSsh ssh = new SimSsh(this);
    public SimRedfish redfish;
    private final SecureRandom random = new SecureRandom();
    private DatagramSocket socket;
    private int tempSessionId;
    private int sessionId;
    private byte[] challenge;

    public IdracSimulator(Properties state) {
        this.state = state;
    }

    /** The state shipped beside this class. */
    public static Properties defaultState() throws IOException {
        Properties p = new Properties();
        try (InputStream in = IdracSimulator.class.getResourceAsStream("idrac.properties")) {
            p.load(in);
        }
        return p;
    }

    /** Starts answering IPMI on address:ipmiPort (0 for a free port); returns the port. */
    public int start(String address, int ipmiPort) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(address, ipmiPort));
        Thread t = new Thread(this::serve, "idrac-sim-ipmi");
        t.setDaemon(true);
        t.start();
        ssh.start(address);
        redfish = new SimRedfish(this, address);
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
        ssh.stop();
        redfish.stop();
    }

    /** Usage: IdracSimulator [address [ipmiPort [state.properties]]] */
    public static void main(String[] args) throws Exception {
        Properties state = defaultState();
        if (args.length > 2) {
            try (InputStream in = new FileInputStream(args[2])) {
                state.load(in);
            }
        }
        IdracSimulator sim = new IdracSimulator(state);
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        int port = sim.start(address, args.length > 1 ? Integer.parseInt(args[1]) : 623);
        System.out.println("Simulated iDRAC: IPMI on " + address + ":" + port + " (udp)");
        System.out.println(sim.ssh);
        System.out.println("Simulated iDRAC: Redfish on http://" + address + ":" + sim.redfish.port());
        Thread.currentThread().join();
    }

    private void serve() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                socket.receive(p);
                byte[] reply = onPacket(Arrays.copyOf(p.getData(), p.getLength()));
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    System.out.println("simulated iDRAC: bad request: " + e);
                }
            }
        }
    }

    /** One RMCP/IPMI 1.5 packet in, its answer out; null drops it, as a BMC does with bad auth. */
    private byte[] onPacket(byte[] b) {
        int authType = b[4];
        int sid = ByteBuffer.wrap(b, 9, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        int offset = authType == 0 ? 14 : 30;
        byte[] msg = Arrays.copyOfRange(b, offset, offset + (b[offset - 1] & 0xff));
        int netFn = (msg[1] >> 2) & 0x3f;
        int cmd = msg[5] & 0xff;
        byte[] data = Arrays.copyOfRange(msg, 6, msg.length - 1);
        boolean passwordOk = authType == 4 && Arrays.equals(Arrays.copyOfRange(b, 13, 29), padded(get("password"), 16));
        byte[] answer;
        if (netFn == 0x06 && cmd == 0x39) {
            answer = challenge(data);
        } else if (netFn == 0x06 && cmd == 0x3A) {
            if (!passwordOk || sid != tempSessionId || tempSessionId == 0
                    || !Arrays.equals(Arrays.copyOfRange(data, 2, 18), challenge)) {
                return null;
            }
            // Activate Session replaces any earlier session, so only one is live at a time. A BMC
            // such as iDRAC keeps several.
            sessionId = random.nextInt() | 1;
            // Privilege 4 is granted whatever level was requested, and the client's initial
            // outbound sequence number is ignored. A BMC grants the lower of the requested and
            // permitted levels.
            answer = ByteBuffer.allocate(11).order(java.nio.ByteOrder.LITTLE_ENDIAN).put((byte) 0).put((byte) 4)
                    .putInt(sessionId).putInt(1).put((byte) 4).array();
        } else if (!passwordOk || sid != sessionId || sessionId == 0) {
            return null;
        } else if (netFn == 0x06 && cmd == 0x3C) {
            // The session named in the Close Session data is ignored and the current one is
            // closed. In IPMI, that data picks the session to close.
            sessionId = 0;
            answer = new byte[1];
        } else {
            // Set Session Privilege Level is not handled, so it falls through to the
            // invalid-command answer 0xC1. An IPMI BMC must support it.
            answer = handle(netFn, cmd, data);
        }
        byte[] out = new byte[14 + 8 + answer.length - 1];
        out[0] = 0x06;
        out[2] = (byte) 0xff;
        out[3] = 0x07;
        System.arraycopy(b, 9, out, 9, 4);
        out[13] = (byte) (7 + answer.length);
        out[14] = (byte) 0x81;
        out[15] = (byte) ((netFn + 1) << 2);
        out[16] = (byte) -(out[14] + out[15]);
        out[17] = 0x20;
        out[18] = msg[4];
        out[19] = (byte) cmd;
        System.arraycopy(answer, 0, out, 20, answer.length);
        out[out.length - 1] = (byte) -sum(out, 17, out.length - 1);
        return out;
    }

    private byte[] challenge(byte[] data) {
        String user = new String(data, 1, 16, StandardCharsets.US_ASCII).replace("\0", "");
        if (!user.equals(get("user"))) {
            return new byte[] { (byte) 0x81 };
        }
        tempSessionId = random.nextInt() | 1;
        challenge = new byte[16];
        random.nextBytes(challenge);
        return ByteBuffer.allocate(21).order(java.nio.ByteOrder.LITTLE_ENDIAN).put((byte) 0).putInt(tempSessionId)
                .put(challenge).array();
    }

    /** Completion code, then data, for one request inside the session. */
    private byte[] handle(int netFn, int cmd, byte[] data) {
        switch (netFn << 8 | cmd) {
            case 0x0601: { // Get Device ID
                String[] fw = get("firmware").split("\\.");
                int minor = Integer.parseInt(fw[1]);
                int mfr = num("manufacturer");
                int product = num("product");
                return ok(0x20, 0x81, Integer.parseInt(fw[0]), (minor / 10) << 4 | minor % 10, 0x51,
                        num("device.support"), mfr, mfr >> 8, mfr >> 16, product, product >> 8, 0, 0, 0, 0);
            }
            case 0x0659: // Get System Info Parameters
                return systemInfo(data[1] & 0xff, data[2] & 0xff);
            case 0x0637: { // Get System GUID
                UUID guid = UUID.fromString(get("guid"));
                return bytes(ByteBuffer.allocate(16).putLong(guid.getMostSignificantBits())
                        .putLong(guid.getLeastSignificantBits()).array());
            }
            case 0x0C02: { // Get LAN Configuration Parameters: 5 is the MAC address
                byte[] mac = new byte[7];
                String[] hex = get("mac").split(":");
                for (int i = 0; i < 6; i++) {
                    mac[1 + i] = (byte) Integer.parseInt(hex[i], 16);
                }
                mac[0] = 0x11;
                return bytes(mac);
            }
            case 0x0A10: // Get FRU Inventory Area Info
                return ok(fru().length, fru().length >> 8, 0);
            case 0x0A11: { // Read FRU Data
                byte[] fru = fru();
                int offset = (data[1] & 0xff) | (data[2] & 0xff) << 8;
                int count = Math.min(data[3] & 0xff, fru.length - offset);
                byte[] out = new byte[1 + count];
                out[0] = (byte) count;
                System.arraycopy(fru, offset, out, 1, count);
                return bytes(out);
            }
            case 0x30A4: { // Dell OEM: get location field by indicator
                String key = String.format("location.0x%02x", data[0] & 0xff);
                return state.containsKey(key) ? text(get(key)) : new byte[] { (byte) 0xCB };
            }
            case 0x30A5: { // Dell OEM: set location field: indicator, slot, length, name
                if ((data[2] & 0xff) > 64) {
                    return new byte[] { (byte) 0xC9 };
                }
                state.setProperty(String.format("location.0x%02x", data[0] & 0xff),
                        new String(data, 3, data[2] & 0xff, StandardCharsets.US_ASCII));
                if (data[0] == 0x30 || data[0] == 0x40) {
                    state.setProperty("location.0x00", String.valueOf(data[1] & 0xff));
                }
                return ok();
            }
            case 0x30A6: // Dell OEM: device size
                return text(get("device.size"));
            case 0x30A7: // Dell OEM: PEC chassis service tag
                return text(get("chassis.service.tag"));
            case 0x30A8: // Dell OEM: PEC slot info, the slot last
                return ok(0x11, 0, 0, 0, 0, 0, 0, 0, 0, num("pec.slot"));
            case 0x30B0: // Dell OEM: PSU info, selector 5; bit 0x10 of byte 7 is power monitoring
                return ok(0x05, 0, 0, 0, 0, 0, 0, Boolean.parseBoolean(get("psu.monitoring")) ? 0x10 : 0, 0, 0, 0);
            case 0x30B1: // Dell OEM: power consumption data
                return ok(num("power.0"), num("power.0") >> 8);
            case 0x30B2: // Dell OEM: CPU (1) or memory (2) power; 0x0F first when measured
                return Boolean.parseBoolean(get("component.power"))
                        ? ok(0x0F, num("power." + data[0]), num("power." + data[0]) >> 8) : ok(0, 0, 0);
            case 0x0A22: // Reserve SDR Repository
            case 0x0A23: // Get SDR
            case 0x042D: // Get Sensor Reading
                return sensors.handle(netFn, cmd, data);
            case 0x2ECA: // NM Get Version
                return nm(num("nm.version"), 0x03, 0x00, 0x04, 0x00);
            case 0x2EC8: { // Get NM Statistics: mode 0x04 airflow, else the power of the domain
                boolean airflow = data[3] == 0x04;
                int value = airflow ? num("airflow") : num("power." + (data[4] & 0x0f));
                int time = (int) (System.currentTimeMillis() / 1000);
                return nm(value, value >> 8, value, value >> 8, value, value >> 8, value, value >> 8, time, time >> 8,
                        time >> 16, time >> 24, 60, 0, 0, 0, airflow ? num("airflow.status") : 0x40);
            }
            case 0x2EC9: { // Get NM Capabilities of a domain
                if (!Arrays.asList(get("nm.domains").split(",")).contains(String.valueOf(data[3]))) {
                    return new byte[] { (byte) 0x80 };
                }
                int min = num("stats.period.min");
                int max = num("stats.period.max");
                return nm(1, 0xFF, 0x7F, 0, 0, 0xE8, 0x03, 0, 0, 0x60, 0xEA, 0, 0, min, min >> 8, max, max >> 8, 0);
            }
            case 0x2EC1: { // Set NM Policy: keeps the statistics reporting period
                int period = (data[15] & 0xff) | (data[16] & 0xff) << 8;
                if (!Boolean.parseBoolean(get("nm.policy.licensed"))) {
                    return new byte[] { 0x6F };
                }
                if (period < num("stats.period.min") || period > num("stats.period.max")) {
                    return new byte[] { (byte) 0xC9 };
                }
                state.setProperty("policy." + (data[3] & 0x0f) + "." + data[4] + ".period", String.valueOf(period));
                return nm();
            }
            case 0x2EC2: { // Get NM Policy
                if (!Boolean.parseBoolean(get("nm.policy.licensed"))) {
                    return new byte[] { 0x6F };
                }
                int period = Integer.parseInt(state.getProperty("policy." + data[3] + "." + data[4] + ".period", "60"));
                return nm(data[3] | 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, period, period >> 8);
            }
            case 0x2E64: // Get CUPS Capabilities
                return Boolean.parseBoolean(get("cups.supported")) ? nm(1, 1, 0, 0) : new byte[] { (byte) 0xC1 };
            case 0x2E65: { // Get CUPS Data, parameter 5: CPU, memory, IO utilisation, 8 bytes each
                int[] v = { num("cups.cpu"), num("cups.memory"), num("cups.io") };
                int[] out = new int[24];
                for (int i = 0; i < 3; i++) {
                    out[8 * i] = v[i];
                    out[8 * i + 1] = v[i] >> 8;
                }
                return data[3] == 5 ? nm(out) : new byte[] { (byte) 0xC9 };
            }
            case 0x2E68: // Set CUPS Configuration: enable, averaging period in units of 6 seconds
                state.setProperty("cups.enabled", String.valueOf(data[3]));
                state.setProperty("cups.period", String.valueOf(Math.min(data[4] & 0xff, num("cups.period.max") / 6) * 6));
                return nm();
            case 0x2E69: // Get CUPS Configuration
                return nm(num("cups.enabled"), 0, 0, 0, 0, 0, 0, 0, num("cups.period") / 6);
            default:
                return new byte[] { (byte) 0xC1 };
        }
    }

    private byte[] systemInfo(int param, int set) {
        switch (param) {
            case 0xC4: // asset tag
                return tag(get("asset.tag"));
            case 0xC5: // service tag
                return tag(get("service.tag"));
            case 0xD1: // platform model name
                return stringSet(get("model.name"), set);
            case 0xDE: // management console URL
                return stringSet(get("console.url"), set);
            case 0xDD:
                if (set == 0) {
                    return ok(0x11, 0x00, 0x00, 0x27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                }
                if (set == 2) {
                    return ok(0x11, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, num("platform"), 0, 0, 0, 0, 0);
                }
                break;
            default:
                break;
        }
        return new byte[] { (byte) 0x80 };
    }

    /** A tag: revision 0x11, its length, the ASCII bytes NUL-padded to 16. */
    private static byte[] tag(String value) {
        byte[] out = new byte[19];
        out[1] = 0x11;
        out[2] = 16;
        System.arraycopy(padded(value, 16), 0, out, 3, 16);
        return out;
    }

    /** A string parameter in sets: set 0 has encoding, length and 14 bytes; later sets 16 bytes each. */
    private static byte[] stringSet(String value, int set) {
        byte[] all = value.getBytes(StandardCharsets.US_ASCII);
        int from = set == 0 ? 0 : 14 + 16 * (set - 1);
        int count = Math.max(0, Math.min(set == 0 ? 14 : 16, all.length - from));
        byte[] head = set == 0 ? new byte[] { 0, 0x11, 0, 0, (byte) all.length } : new byte[] { 0, 0x11, (byte) set };
        byte[] out = Arrays.copyOf(head, head.length + count);
        System.arraycopy(all, from, out, head.length, count);
        return out;
    }

    /** FRU data: common header, then a product info area whose sixth field is the asset tag. */
    private byte[] fru() {
        String[] fields = { "Dell Inc.", get("model.name"), "", "", get("service.tag"), get("fru.asset.tag") };
        byte[] area = new byte[256];
        area[0] = 1;
        int p = 3;
        for (String f : fields) {
            byte[] b = f.getBytes(StandardCharsets.US_ASCII);
            area[p++] = (byte) (0xC0 | b.length);
            System.arraycopy(b, 0, area, p, b.length);
            p += b.length;
        }
        area[p++] = (byte) 0xC1;
        int length = (p + 8) / 8 * 8;
        area[1] = (byte) (length / 8);
        byte[] fru = new byte[8 + length];
        fru[0] = 1;
        fru[4] = 1;
        fru[7] = (byte) -(fru[0] + fru[4]);
        System.arraycopy(area, 0, fru, 8, length - 1);
        fru[fru.length - 1] = (byte) -sum(fru, 8, fru.length - 1);
        return fru;
    }

    /** A text answer: its length, then the ASCII bytes. */
    private static byte[] text(String value) {
        byte[] b = value.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[2 + b.length];
        out[1] = (byte) b.length;
        System.arraycopy(b, 0, out, 2, b.length);
        return out;
    }

    /** A successful answer: completion code 0, then the data. */
    private static byte[] bytes(byte[] data) {
        byte[] out = new byte[1 + data.length];
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }

    private static int sum(byte[] b, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += b[i];
        }
        return sum;
    }

    /** An NM answer: completion code 0, the Intel IANA id, then the values. */
    private static byte[] nm(int... values) {
        byte[] out = new byte[4 + values.length];
        out[1] = 0x57;
        out[2] = 0x01;
        for (int i = 0; i < values.length; i++) {
            out[4 + i] = (byte) values[i];
        }
        return out;
    }

    /** A successful answer: completion code 0, then the values as bytes. */
    static byte[] ok(int... values) {
        byte[] out = new byte[1 + values.length];
        for (int i = 0; i < values.length; i++) {
            out[1 + i] = (byte) values[i];
        }
        return out;
    }

    String get(String key) {
        return state.getProperty(key, "");
    }

    int num(String key) {
        return Integer.decode(get(key).trim());
    }

    static byte[] padded(String s, int length) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), length);
    }
}
