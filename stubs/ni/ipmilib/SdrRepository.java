// Stand-in for the maker's IPMI library (ni.ipmilib): small working replacement. The node's sensors:
// its SDR repository (Reserve SDR Repository, Get SDR) and their readings (Get Sensor Reading).
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.SensorReading;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.IntStream;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

/** The BMC's full sensor records (read once, kept until the next getSDRData) and their converted readings. */
class SdrRepository {
    static final int TEMPERATURE = 0x01;
    static final int FAN = 0x04;
    static final int POWER_SUPPLY = 0x08;
    /** IPMI sensor unit type codes 0..19. */
    private static final String[] UNITS = { "", "degrees C", "degrees F", "degrees K", "Volts", "Amps", "Watts",
        "Joules", "Coulombs", "VA", "Nits", "lumen", "lux", "Candela", "kPa", "PSI", "Newton", "CFM", "RPM", "Hz" };

    private final AsyncIpmiInterface ipmi;
    private volatile List<byte[]> records;
    private volatile Map<String, Double> thresholds = new HashMap<>();

    SdrRepository(AsyncIpmiInterface ipmi) {
        this.ipmi = ipmi;
    }

    /** Reads the repository again and each full sensor's reading; answers SensorReading[]. */
    void readings(NodeCommEventHandler handler) {
        ipmi.send(0x0A, 0x22, new byte[0], (reservation, e) -> {
            try {
                return e != null ? handler.handleEvent(null, e)
                        : handler.handleEvent(readAll((byte[]) reservation), null);
            } catch (PluginOperationFailedException x) {
                return handler.handleEvent(null, x);
            }
        }, IpmiPayloadResponse::getAddData);
    }

    private SensorReading[] readAll(byte[] reservation) throws PluginOperationFailedException {
        records = read(reservation);
        SensorReading[] out = new SensorReading[records.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = reading(records.get(i));
        }
        return out;
    }

    /** Walks the record ids from the first (0) to the last (next id 0xFFFF); keeps full sensor records. */
    private List<byte[]> read(byte[] reservation) throws PluginOperationFailedException {
        List<byte[]> full = new ArrayList<>();
        for (int id = 0; id != 0xFFFF;) {
            byte[] d = ipmi.call(0x0A, 0x23, new byte[] { reservation[0], reservation[1], (byte) id, (byte) (id >> 8),
                0, (byte) 0xFF }).getAddData();
            id = ByteArrayUtil.int2FromByteArrayLsbFirst(d, 0);
            if (d[5] == 0x01) {
                full.add(Arrays.copyOfRange(d, 2, d.length));
            }
        }
        return full;
    }

    /** Get Sensor Reading, converted linearly: (M * x + B * 10^Bexp) * 10^Rexp in the record's base unit. */
    private SensorReading reading(byte[] rec) throws PluginOperationFailedException {
        int raw = ipmi.call(0x04, 0x2D, new byte[] { rec[7] }).getAddData()[0] & 0xff;
        int x = (rec[20] & 0xC0) == 0x80 ? (byte) raw : raw;
        SensorReading s = new SensorReading();
        s.name = new String(rec, 48, rec[47] & 0x1F, StandardCharsets.ISO_8859_1);
        s.sensorType = rec[12] & 0xff;
        s.value = scale(tenBits(rec[24], rec[25]) * x + scale(tenBits(rec[26], rec[27]), rec[29] << 28 >> 28),
                rec[29] >> 4);
        int unit = rec[21] & 0xff;
        s.unit = unit < UNITS.length ? UNITS[unit] : "unit " + unit;
        Double limit = thresholds.get(s.name);
        s.unhealthy = limit != null && s.value > limit;
        return s;
    }

    /** A 10-bit two's complement factor: 8 low bits, then the top 2 bits of the next byte. */
    private static int tenBits(byte low, byte high) {
        return ((high & 0xC0) << 2 | low & 0xff) << 22 >> 22;
    }

    private static double scale(double v, int exponent) {
        return exponent < 0 ? v / Math.pow(10, -exponent) : v * Math.pow(10, exponent);
    }

    void setThresholds(List<UnhealthySensorThresholdData> list) {
        Map<String, Double> m = new HashMap<>();
        for (UnhealthySensorThresholdData t : list) {
            m.put(t.sensorName, t.threshold);
        }
        thresholds = m;
    }

    /** Whether the node's SDR has a full sensor record of one of these sensor types. */
    boolean has(int... types) {
        if (records == null) {
            try {
                records = read(ipmi.call(0x0A, 0x22, new byte[0]).getAddData());
            } catch (PluginOperationFailedException e) {
                throw new IllegalStateException("SDR not readable: " + e.getMessage(), e);
            }
        }
        return records.stream().anyMatch(r -> IntStream.of(types).anyMatch(t -> t == (r[12] & 0xff)));
    }

    boolean has(NodeCapabilityType capability, SensorConfig[] configs) {
        return Arrays.stream(configs).anyMatch(c -> c.capability == capability && has(c.sensorType));
    }

    /** The resource (a dotted name) as properties: sensor name = sensor type, capability; one for every model. */
    static SensorConfig[] configs(String resource) {
        Properties p = new Properties();
        String path = resource.replace('.', '/') + ".properties";
        try (InputStream in = SdrRepository.class.getClassLoader().getResourceAsStream(path)) {
            p.load(Objects.requireNonNull(in, "no sensor configuration " + path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p.stringPropertyNames().stream().map(name -> {
            String[] v = p.getProperty(name).split(",");
            SensorConfig c = new SensorConfig();
            c.name = name;
            c.sensorType = Integer.decode(v[0].trim());
            c.capability = NodeCapabilityType.valueOf(v[1].trim());
            return c;
        }).toArray(SensorConfig[]::new);
    }
}
