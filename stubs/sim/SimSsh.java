// Device stand-in: the SSH side of the simulated iDRAC, over Apache MINA SSHD's server: its racadm shell
// on port 22 of the BMC address, and the node's OS reached in-band on inband.port with its own account.
package sim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/** Both servers answer from the simulator's state; racadm set stores into it. */
public class SimSsh {
    static final String PROMPT = "racadm>>";
    private static final KeyPairProvider HOST_KEY = new SimpleGeneratorHostKeyProvider();
    private final IdracSimulator sim;
    private SshServer idrac;
    private SshServer os;

    SimSsh(IdracSimulator sim) {
        this.sim = sim;
    }

    /** Starts both; the OS's port is stored back into inband.port. Without port 22 the iDRAC has no SSH. */
    void start(String address) throws IOException {
        os = server(address, sim.num("inband.port"),
                (u, p, s) -> u.equals(sim.get("inband.user")) && p.equals(sim.get("inband.password")));
        os.setCommandFactory((channel, command) -> new Session(command));
        os.start();
        sim.state.setProperty("inband.port", String.valueOf(os.getPort()));
        idrac = server(address, 22, (u, p, s) -> u.equals(sim.get("user"))
                && p.equals(sim.get(sim.get("ssh.password").isEmpty() ? "password" : "ssh.password")));
        idrac.setShellFactory(channel -> new Session(null));
        try {
            idrac.start();
        } catch (IOException e) {
            idrac.stop(true);
            idrac = null;
            System.out.println("simulated iDRAC: no SSH on " + address + ":22: " + e);
        }
    }

    void stop() {
        for (SshServer server : new SshServer[] { idrac, os }) {
            try {
                if (server != null) {
                    server.stop(true);
                }
            } catch (IOException e) {
                System.out.println("simulated iDRAC: SSH stop: " + e);
            }
        }
    }

    private static SshServer server(String address, int port, PasswordAuthenticator accounts) {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(address);
        server.setPort(port);
        server.setKeyPairProvider(HOST_KEY);
        server.setPasswordAuthenticator(accounts);
        return server;
    }

    @Override
    public String toString() {
        return "Simulated iDRAC: SSH on " + (idrac == null ? "none" : idrac.getHost() + ":" + idrac.getPort())
                + ", node OS SSH (in-band) on " + os.getHost() + ":" + os.getPort();
    }

    /** racadm: set of an iDRAC object the state holds (its name in lower case) stores the value. */
    private String racadm(String[] words) {
        String key = words.length == 3 ? words[1].toLowerCase(Locale.ROOT) : "";
        // Only set is handled here: get and every other subcommand, which the real racadm answers,
        // get this error instead.
        if (!words[0].equals("set") || !key.startsWith("idrac.") || !sim.state.containsKey(key)) {
            return "ERROR: Invalid subcommand or object: " + String.join(" ", words);
        }
        sim.state.setProperty(key, words[2]);
        return "Object value modified successfully";
    }

    /** The OS's answer to a command, or null when it has none: top's CPU line from inband.cpu (percent used). */
    private String os(String command) {
        String cpu = sim.get("inband.cpu");
        if (!command.equals("top -bn1") || cpu.isEmpty()) {
            return null;
        }
        double used = Double.parseDouble(cpu);
        // Real top -bn1 prints the full summary header and a process list, while this stub prints
        // only the %Cpu(s) line.
        return String.format(Locale.ROOT, "%%Cpu(s): %4.1f us,  0.0 sy,  0.0 ni, %4.1f id,  0.0 wa,  0.0 hi,  "
                + "0.0 si,  0.0 st%n", used, 100 - used);
    }

    /** An exec request to the OS (command given) or the iDRAC's shell (no command). */
    private class Session extends AbstractCommandSupport {
        Session(String command) {
            super(command, null);
        }

        @Override
        public void run() {
            int status = 0;
            try {
                if (getCommand() != null) {
                    String answer = os(getCommand());
                    status = answer == null ? 127 : 0;
                    write(answer == null ? getErrorStream() : getOutputStream(),
                            answer == null ? "sh: " + getCommand() + ": command not found\n" : answer);
                } else {
                    BufferedReader in = new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
                    write(getOutputStream(), PROMPT);
                    for (String line; (line = in.readLine()) != null && !line.trim().equals("exit");) {
                        write(getOutputStream(), racadm(line.trim().split("\\s+")) + "\r\n" + PROMPT);
                    }
                }
            } catch (IOException e) {
                status = 1;
            }
            onExit(status);
        }

        private void write(OutputStream out, String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
