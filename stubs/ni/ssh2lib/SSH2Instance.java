// Stand-in for the maker's SSH library (ni.ssh2lib): small working replacement.
package ni.ssh2lib;

public class SSH2Instance {
    public SSH2Impl createImplement() {
        return new SSH2Impl();
    }

    public void setInstance(SSH2Impl impl, boolean shared) {
        throw new UnsupportedOperationException("SSH: the 15G connect job");
    }
}
