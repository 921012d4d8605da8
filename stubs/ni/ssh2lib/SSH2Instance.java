// Stand-in for the maker's SSH library (ni.ssh2lib): small working replacement.
package ni.ssh2lib;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;

/** Makes sessions and attaches them to one Apache MINA SSHD client, started on first use (password logins only). */
public class SSH2Instance {
    private SshClient client;

    public SSH2Impl createImplement() {
        return new SSH2Impl();
    }

    /** Attaches the session to this instance's client; the flag is not used by this replacement. */
    public synchronized void setInstance(SSH2Impl impl, boolean flag) {
        if (client == null) {
            client = SshClient.setUpDefaultClient();
            client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY);
            client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
            client.start();
        }
        impl.client = client;
    }
}
