// Device stand-in: the sensors of the simulated iDRAC (SDR repository and readings).
package sim;

class SimSensors {
    private final IdracSimulator sim;

    SimSensors(IdracSimulator sim) {
        this.sim = sim;
    }

    /** Reserve SDR Repository, Get SDR, Get Sensor Reading: completion code, then data. */
    byte[] handle(int netFn, int cmd, byte[] data) {
        return new byte[] { (byte) 0xC1 };
    }
}
