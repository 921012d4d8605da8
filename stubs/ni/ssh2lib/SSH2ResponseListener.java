// Stand-in for the maker's SSH library (ni.ssh2lib): small working replacement.
package ni.ssh2lib;

public interface SSH2ResponseListener {
    void onResponse(String response, SSH2TransmitCtx ctx);
}
