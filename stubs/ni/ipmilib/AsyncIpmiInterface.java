// Stand-in for the maker's IPMI library (ni.ipmilib): small working replacement. It speaks IPMI 1.5
// over LAN (RMCP on UDP) with straight-password authentication to the node's BMC, asynchronously.
package ni.ipmilib;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class AsyncIpmiInterface {
    private static final int AUTH_NONE = 0;
    private static final int AUTH_PASSWORD = 4;
    /** Handlers run here, never on the receiving thread, so they may wait on further requests. */
    private static final ExecutorService CALLBACKS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ipmi-callback");
        t.setDaemon(true);
        return t;
    });

    private String ip;
    private InetSocketAddress bmc;
    private DatagramSocket socket;
    private int timeoutSeconds = 3;
    private String user = "";
    private String password = "";
    private String bmcKey;
    private int cipherSuite = -1;
    private int authType = AUTH_NONE;
    private int sessionId;
    private int sessionSeq;
    private int rqSeq;
    private byte[] deviceId;
    private final Map<Integer, CompletableFuture<IpmiPayloadResponse>> pending = new ConcurrentHashMap<>();
    private final SdrRepository sdr = new SdrRepository(this);

    public void init(String ip, int port) throws PluginInitializationException {
        closeSocket();
        try {
            this.ip = ip;
            bmc = new InetSocketAddress(ip, port);
            if (bmc.isUnresolved()) {
                throw new IOException("unknown host " + ip);
            }
            DatagramSocket s = new DatagramSocket();
            socket = s;
            Thread receiver = new Thread(() -> receive(s), "ipmi-receive-" + ip);
            receiver.setDaemon(true);
            receiver.start();
        } catch (IOException e) {
            throw new PluginInitializationException("IPMI init failed for " + ip + ":" + port + ": " + e.getMessage());
        }
    }

    public String getIp() {
        return ip;
    }

    public void setTimeout(int seconds) {
        timeoutSeconds = seconds;
    }

    public void setAuthenticationParams(String ip, String user, String password, String bmcKey) {
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
        this.bmcKey = bmcKey;
    }

    /** Only IPMI 1.5 sessions are spoken here; the cipher suite is kept for an RMCP+ session. */
    public void setAuthenticationParams(String ip, String user, String password, String bmcKey, int cipherSuite) {
        setAuthenticationParams(ip, user, password, bmcKey);
        this.cipherSuite = cipherSuite;
    }

    /** Opens the session (challenge, activate) and reads the device id; answers true. */
    public void connect(NodeCommEventHandler handler) {
        authType = AUTH_NONE;
        sessionId = 0;
        byte[] challengeRequest = new byte[17];
        challengeRequest[0] = AUTH_PASSWORD;
        copyPadded(user, challengeRequest, 1, 16);
        CompletableFuture<Object> done = request(0x06, 0x39, challengeRequest).thenCompose(r -> {
            byte[] d = checked(r);
            sessionId = ByteArrayUtil.intFromByteArrayLsbFirst(d, 0);
            authType = AUTH_PASSWORD;
            sessionSeq = 0;
            byte[] activate = new byte[22];
            activate[0] = AUTH_PASSWORD;
            activate[1] = 4; // administrator
            System.arraycopy(d, 4, activate, 2, 16);
            activate[18] = 1;
            return request(0x06, 0x3A, activate);
        }).thenCompose(r -> {
            byte[] d = checked(r);
            sessionId = ByteArrayUtil.intFromByteArrayLsbFirst(d, 1);
            sessionSeq = ByteArrayUtil.intFromByteArrayLsbFirst(d, 5);
            return request(0x06, 0x01, new byte[0]);
        }).thenApply(r -> {
            deviceId = checked(r);
            return true;
        });
        deliver(done, handler);
    }

    /** Closes the session, when there is one, and the socket; answers true. */
    public void disconnect(NodeCommEventHandler handler) {
        if (socket == null || authType == AUTH_NONE) {
            closeSocket();
            deliver(CompletableFuture.completedFuture(true), handler);
            return;
        }
        byte[] id = new byte[4];
        putLsbFirst(id, 0, sessionId);
        deliver(request(0x06, 0x3C, id).handle((r, t) -> {
            authType = AUTH_NONE;
            closeSocket();
            if (t != null) {
                throw t instanceof CompletionException ? (CompletionException) t : new CompletionException(t);
            }
            return checked(r) != null;
        }), handler);
    }

    /** The capabilities the BMC announces in Get Device ID: chassis and SEL device. */
    public void getNodeCapabilities(NodeCommEventHandler handler) {
        send(0x06, 0x01, new byte[0], handler, r -> {
            int support = r.getAddData()[5];
            NodeCapabilities caps = new NodeCapabilities();
            if ((support & 0x80) != 0) {
                caps.addCapability(NodeCapabilityType.POWER_ON);
                caps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
                caps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
                caps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
            }
            if ((support & 0x04) != 0) {
                caps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
            }
            return caps;
        });
    }

    /** Get System Info Parameters; answers the parameter data (revision first). */
    public void getSystemInfo(byte param, byte set, byte block, NodeCommEventHandler handler) {
        send(0x06, 0x59, new byte[] { 0, param, set, block }, handler, IpmiPayloadResponse::getAddData);
    }

    /** {major, minor} from Get Device ID at connect. */
    public byte[] getFirmwareVersion() {
        int minor = deviceId[3] & 0xff;
        return new byte[] { (byte) (deviceId[2] & 0x7f), (byte) ((minor >> 4) * 10 + (minor & 0x0f)) };
    }

    public int getManufacturerId() {
        return ByteArrayUtil.intFromByteArrayLsbFirst(deviceId, 6) & 0xffffff;
    }

    public int getProductId() {
        return ByteArrayUtil.int2FromByteArrayLsbFirst(deviceId, 9);
    }

    /** The BMC's MAC address: LAN configuration parameter 5 of channel 1. */
    public void getMacAddress(NodeCommEventHandler handler) {
        send(0x0C, 0x02, new byte[] { 1, 5, 0, 0 }, handler, r -> {
            byte[] d = r.getAddData();
            return String.format("%02x:%02x:%02x:%02x:%02x:%02x", d[1], d[2], d[3], d[4], d[5], d[6]);
        });
    }

    /** The asset tag of the FRU's product info area (its sixth field). */
    public void getFruProductAssetTag(NodeCommEventHandler handler) {
        deliver(CompletableFuture.supplyAsync(() -> {
            byte[] fru = new byte[ByteArrayUtil.int2FromByteArrayLsbFirst(sync(0x0A, 0x10, new byte[1]), 0)];
            for (int offset = 0; offset < fru.length;) {
                int count = Math.min(32, fru.length - offset);
                byte[] d = sync(0x0A, 0x11, new byte[] { 0, (byte) offset, (byte) (offset >> 8), (byte) count });
                System.arraycopy(d, 1, fru, offset, d[0] & 0xff);
                offset += d[0] & 0xff;
            }
            int field = (fru[4] & 0xff) * 8 + 3;
            for (int i = 0; i < 5; i++) {
                field += (fru[field] & 0x3f) + 1;
            }
            return new String(fru, field + 1, fru[field] & 0x3f, StandardCharsets.US_ASCII);
        }, CALLBACKS), handler);
    }

    public void getSystemGuid(NodeCommEventHandler handler) {
        send(0x06, 0x37, new byte[0], handler, r -> {
            ByteBuffer guid = ByteBuffer.wrap(r.getAddData());
            return new UUID(guid.getLong(), guid.getLong()).toString();
        });
    }

    /** Dell OEM PEC slot info (netFn 0x30, cmd 0xA8): the completion code, then the data. */
    public void getPECSlotInfo(String model, NodeCommEventHandler handler) {
        deliver(request(0x30, 0xA8, new byte[0]).thenApply(r -> {
            byte[] info = new byte[1 + r.getAddDataLength()];
            info[0] = r.getCompletionCode();
            System.arraycopy(r.getAddData(), 0, info, 1, r.getAddDataLength());
            return info;
        }), handler);
    }

    public void getSDRData(NodeCommEventHandler handler) {
        sdr.readings(handler);
    }

    public SensorConfig[] getSensorConfigList(String resource, String model, int manufacturerId, int productId) {
        return SdrRepository.configs(resource);
    }

    public boolean isSensorExisting(NodeCapabilityType type, SensorConfig[] configs) {
        return sdr.has(type, configs);
    }

    public boolean initTempHealthMonitor() {
        return sdr.has(SdrRepository.TEMPERATURE);
    }

    public boolean initComponentHealthMonitor(String model) {
        return sdr.has(SdrRepository.FAN, SdrRepository.POWER_SUPPLY);
    }

    public void setSensorsThreshold(List<UnhealthySensorThresholdData> thresholds) {
        sdr.setThresholds(thresholds);
    }

    /**
     * Sends one request and answers the handler with what result makes of the response, or with the
     * failure: no answer in time, a non-zero completion code (carried by the exception), a bad reply.
     */
    public void send(int netFn, int cmd, byte[] data, NodeCommEventHandler handler,
            Function<IpmiPayloadResponse, Object> result) {
        deliver(request(netFn, cmd, data).thenApply(r -> {
            checked(r);
            return result.apply(r);
        }), handler);
    }

    /** Sends one request and waits for its checked response; for callers off the receiving thread. */
    public IpmiPayloadResponse call(int netFn, int cmd, byte[] data) throws PluginOperationFailedException {
        try {
            IpmiPayloadResponse r = request(netFn, cmd, data).join();
            checked(r);
            return r;
        } catch (CompletionException e) {
            throw failure(e);
        }
    }

    /** Sends one request and waits for its data; on a callback thread, failing with a CompletionException. */
    private byte[] sync(int netFn, int cmd, byte[] data) {
        return checked(request(netFn, cmd, data).join());
    }

    /** Sends one request; the future ends with the response, whatever its completion code. */
    public synchronized CompletableFuture<IpmiPayloadResponse> request(int netFn, int cmd, byte[] data) {
        CompletableFuture<IpmiPayloadResponse> future = new CompletableFuture<>();
        if (socket == null) {
            future.completeExceptionally(new PluginOperationFailedException("IPMI interface is not initialized"));
            return future;
        }
        rqSeq = (rqSeq + 1) & 0x3f;
        int seq = rqSeq;
        byte[] msg = new byte[7 + data.length];
        msg[0] = 0x20;
        msg[1] = (byte) (netFn << 2);
        msg[2] = checksum(msg, 0, 2);
        msg[3] = (byte) 0x81;
        msg[4] = (byte) (seq << 2);
        msg[5] = (byte) cmd;
        System.arraycopy(data, 0, msg, 6, data.length);
        msg[msg.length - 1] = checksum(msg, 3, msg.length - 1);
        int headerLength = authType == AUTH_NONE ? 14 : 30;
        byte[] packet = new byte[headerLength + msg.length];
        packet[0] = 0x06;
        packet[2] = (byte) 0xff;
        packet[3] = 0x07;
        packet[4] = (byte) authType;
        putLsbFirst(packet, 5, sessionSeq);
        putLsbFirst(packet, 9, sessionId);
        if (authType != AUTH_NONE) {
            copyPadded(password, packet, 13, 16);
            if (sessionSeq != 0) {
                sessionSeq++;
            }
        }
        packet[headerLength - 1] = (byte) msg.length;
        System.arraycopy(msg, 0, packet, headerLength, msg.length);
        pending.put(seq, future);
        future.orTimeout(timeoutSeconds, TimeUnit.SECONDS).whenComplete((r, t) -> pending.remove(seq, future));
        try {
            socket.send(new DatagramPacket(packet, packet.length, bmc));
        } catch (IOException e) {
            future.completeExceptionally(new PluginOperationFailedException("IPMI send failed: " + e.getMessage()));
        }
        return future;
    }

    private void receive(DatagramSocket s) {
        byte[] buffer = new byte[1024];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                s.receive(p);
                byte[] b = p.getData();
                int offset = (b[4] == AUTH_NONE ? 13 : 29) + 1;
                int length = b[offset - 1] & 0xff;
                CompletableFuture<IpmiPayloadResponse> f = pending.remove((b[offset + 4] >> 2) & 0x3f);
                if (f != null) {
                    f.complete(new IpmiPayloadResponse((b[offset + 1] >> 2) & 0x3f, b[offset + 5] & 0xff,
                            b[offset + 6], Arrays.copyOfRange(b, offset + 7, offset + length - 1)));
                }
            } catch (IOException | RuntimeException e) {
                if (!s.isClosed()) {
                    PluginLogger.warn("IPMI receive from " + ip + " failed: " + e);
                }
            }
        }
    }

    private void deliver(CompletableFuture<?> future, NodeCommEventHandler handler) {
        future.whenCompleteAsync((r, t) -> {
            try {
                if (t != null) {
                    handler.handleEvent(null, failure(t));
                } else {
                    handler.handleEvent(r, null);
                }
            } catch (RuntimeException e) {
                PluginLogger.error("IPMI result handler failed: " + e);
            }
        }, CALLBACKS);
    }

    private PluginOperationFailedException failure(Throwable t) {
        while (t instanceof CompletionException && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof PluginOperationFailedException) {
            return (PluginOperationFailedException) t;
        }
        if (t instanceof TimeoutException) {
            return new PluginOperationFailedException("No answer from BMC " + bmc + " within " + timeoutSeconds + " s");
        }
        return new PluginOperationFailedException("Bad IPMI reply from " + ip + ": " + t);
    }

    /** The response data, or a CompletionException carrying the completion code when it is not 0. */
    private static byte[] checked(IpmiPayloadResponse r) {
        if (r.getCompletionCode() != 0) {
            throw new CompletionException(new PluginOperationFailedException(
                    "IPMI request failed: " + r, r.getCompletionCode()));
        }
        return r.getAddData();
    }

    private void closeSocket() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private static byte checksum(byte[] b, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += b[i];
        }
        return (byte) -sum;
    }

    private static void putLsbFirst(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static void copyPadded(String s, byte[] b, int offset, int length) {
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, b, offset, Math.min(bytes.length, length));
    }
}
