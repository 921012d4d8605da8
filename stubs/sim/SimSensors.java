// Device stand-in: the sensors of the simulated iDRAC (SDR repository and readings).
package sim;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

class SimSensors {
    private final IdracSimulator sim;
    private int reservation;

    SimSensors(IdracSimulator sim) {
        this.sim = sim;
    }

    /** Reserve SDR Repository, Get SDR, Get Sensor Reading: completion code, then data. */
    byte[] handle(int netFn, int cmd, byte[] data) {
        List<String> ids = Arrays.asList(sim.get("sensors").split(","));
        if (cmd == 0x22) {
            reservation = (reservation + 1) & 0xffff;
            return IdracSimulator.ok(reservation, reservation >> 8);
        }
        int id = cmd == 0x23 ? (data[2] & 0xff | (data[3] & 0xff) << 8) : data[0] & 0xff;
        int i = cmd == 0x23 && id == 0 ? 0 : ids.indexOf(String.valueOf(id));
        if (i < 0) {
            return new byte[] { (byte) 0xCB }; // not present
        }
        String key = "sensor." + ids.get(i) + ".";
        if (cmd == 0x2D) {
            return IdracSimulator.ok(sim.num(key + "raw"), 0xC0, 0x00); // events and scanning enabled
        }
        // The Get SDR reservation, offset and byte count are ignored, and the whole record is
        // sent. A BMC returns only the bytes asked for.
        byte[] record = record(Integer.parseInt(ids.get(i)), key);
        int next = i + 1 < ids.size() ? Integer.parseInt(ids.get(i + 1)) : 0xFFFF;
        byte[] out = Arrays.copyOf(IdracSimulator.ok(next, next >> 8), 3 + record.length);
        System.arraycopy(record, 0, out, 3, record.length);
        return out;
    }

    /** The whole full sensor record (type 0x01) of sensor n: threshold based, linear, unsigned readings. */
    private byte[] record(int n, String key) {
        byte[] name = sim.get(key + "name").getBytes(StandardCharsets.US_ASCII);
        int m = sim.num(key + "m");
        int b = sim.num(key + "b");
        byte[] r = new byte[48 + name.length];
        r[0] = (byte) n;
        r[1] = (byte) (n >> 8);
        r[2] = 0x51;
        r[3] = 0x01;
        r[4] = (byte) (r.length - 5);
        r[5] = 0x20;
        r[7] = (byte) n;
        r[12] = (byte) sim.num(key + "type");
        r[13] = 0x01;
        r[21] = (byte) sim.num(key + "unit");
        r[24] = (byte) m;
        r[25] = (byte) (m >> 2 & 0xC0);
        r[26] = (byte) b;
        r[27] = (byte) (b >> 2 & 0xC0);
        r[29] = (byte) (sim.num(key + "rexp") << 4 | sim.num(key + "bexp") & 0x0F);
        r[47] = (byte) (0xC0 | name.length);
        System.arraycopy(name, 0, r, 48, name.length);
        return r;
    }
}
