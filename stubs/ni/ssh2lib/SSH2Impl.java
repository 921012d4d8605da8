// Stand-in for the maker's SSH library (ni.ssh2lib): small working replacement.
package ni.ssh2lib;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.session.ClientSession;

/**
 * One SSH session over Apache MINA SSHD's client. Each step runs on a thread of its own and answers
 * its listener; a failed step closes the session, so a later disconnect answers "not connected".
 */
public class SSH2Impl {
    SshClient client;
    private String prompt;
    private int timeout = 60000;
    private boolean oneShell;
    private ClientSession session;
    private ChannelShell shell;
    private final StringBuilder output = new StringBuilder();

    private interface Step {
        String run() throws Exception;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /** Limit of each step (login, prompt, command) in milliseconds. */
    public void setTimeout(int milliseconds) {
        timeout = milliseconds;
    }

    /** True: commands go to one shell channel, each ended by the prompt; false: one exec channel each. */
    public void setUseOneShellChannel(boolean one) {
        oneShell = one;
    }

    /** Logs in with the password; with one shell channel, opens it and answers what precedes the prompt. */
    public void asynConnect(String address, int port, String user, String password, SSH2ResponseListener listener,
            Object context) throws IOException {
        answer(listener, context, () -> {
            session = client.connect(user, address, port).verify(timeout).getSession();
            session.addPasswordIdentity(password);
            session.auth().verify(timeout);
            if (!oneShell) {
                return "";
            }
            shell = session.createShellChannel();
            shell.setOut(new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[] { (byte) b }, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    synchronized (output) {
                        output.append(new String(b, off, len, StandardCharsets.UTF_8));
                        output.notifyAll();
                    }
                }
            });
            shell.open().verify(timeout);
            return toPrompt();
        });
    }

    /** Runs the command and answers its output: in the shell, what precedes the prompt's n-th return. */
    public void asynExec(String command, SSH2ResponseListener listener, Object context, int prompts)
            throws IOException {
        answer(listener, context, () -> {
            connected();
            if (!oneShell) {
                return session.executeRemoteCommand(command, Duration.ofMillis(timeout));
            }
            shell.getInvertedIn().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            shell.getInvertedIn().flush();
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < prompts; i++) {
                out.append(toPrompt());
            }
            return out.toString();
        });
    }

    /** Closes the session; one already closed by a failed step closes without error. */
    public void asynDisconnect(SSH2ResponseListener listener, Object context) throws Exception {
        answer(listener, context, () -> {
            close();
            return "";
        });
    }

    private void connected() throws IOException {
        if (session == null) {
            throw new IOException("SSH session not connected");
        }
    }

    private String toPrompt() throws Exception {
        long end = System.currentTimeMillis() + timeout;
        synchronized (output) {
            int at;
            while ((at = output.indexOf(prompt)) < 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0 || shell.isClosed()) {
                    throw new IOException("no prompt " + prompt + " within " + timeout + " ms");
                }
                output.wait(left);
            }
            String before = output.substring(0, at);
            output.delete(0, at + prompt.length());
            return before;
        }
    }

    private void close() throws IOException {
        if (session != null) {
            session.close();
        }
        session = null;
        shell = null;
    }

    private void answer(SSH2ResponseListener listener, Object context, Step step) {
        new Thread(() -> {
            SSH2TransmitCtx ctx = new SSH2TransmitCtx();
            ctx.userObj = context;
            String out = null;
            try {
                out = step.run();
            } catch (Exception e) {
                ctx.error = e;
                try {
                    close();
                } catch (IOException ignored) {
                    // the step's error is the one reported
                }
            }
            listener.onResponse(out, ctx);
        }, "ssh2").start();
    }
}
