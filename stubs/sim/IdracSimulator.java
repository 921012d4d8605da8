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
        redfish = new SimRedfish(this, address);
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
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
            sessionId = random.nextInt() | 1;
            answer = ByteBuffer.allocate(11).order(java.nio.ByteOrder.LITTLE_ENDIAN).put((byte) 0).put((byte) 4)
                    .putInt(sessionId).putInt(1).put((byte) 4).array();
        } else if (!passwordOk || sid != sessionId || sessionId == 0) {
            return null;
        } else if (netFn == 0x06 && cmd == 0x3C) {
            sessionId = 0;
            answer = new byte[1];
        } else {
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
        int sum = 0;
        for (int i = 17; i < out.length - 1; i++) {
            sum += out[i];
        }
        out[out.length - 1] = (byte) -sum;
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
            case 0x0A22: // Reserve SDR Repository
            case 0x0A23: // Get SDR
            case 0x042D: // Get Sensor Reading
                return sensors.handle(netFn, cmd, data);
            case 0x2ECA: // NM Get Version
                return nm(num("nm.version"), 0x03, 0x00, 0x04, 0x00);
            default:
                return new byte[] { (byte) 0xC1 };
        }
    }

    private byte[] systemInfo(int param, int set) {
        switch (param) {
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
