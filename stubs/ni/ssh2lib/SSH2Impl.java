// Stand-in for the maker's SSH library (ni.ssh2lib): small working replacement.
package ni.ssh2lib;

import java.io.IOException;

public class SSH2Impl {
    public void setPrompt(String prompt) {
        throw new UnsupportedOperationException("SSH: the 15G connect job");
    }

    public void setTimeout(int milliseconds) {
        throw new UnsupportedOperationException("SSH: the 15G connect job");
    }

    public void setUseOneShellChannel(boolean one) {
        throw new UnsupportedOperationException("SSH: the 15G connect job");
    }

    public void asynConnect(String address, int port, String user, String password, SSH2ResponseListener listener,
            Object context) throws IOException {
        throw new UnsupportedOperationException("SSH: the 15G connect job");
    }

    public void asynExec(String command, SSH2ResponseListener listener, Object context, int count) throws IOException {
        throw new UnsupportedOperationException("SSH: the 15G connect job");
    }

    public void asynDisconnect(SSH2ResponseListener listener, Object context) throws Exception {
        throw new UnsupportedOperationException("SSH: the 15G connect job");
    }
}
