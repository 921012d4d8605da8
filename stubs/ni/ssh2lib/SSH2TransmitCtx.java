// Stand-in for the maker's SSH library (ni.ssh2lib): small working replacement.
package ni.ssh2lib;

/** What an SSH step answers besides its output: the caller's context object and any error. */
public class SSH2TransmitCtx {
    public Object userObj;
    public Throwable error;
}
