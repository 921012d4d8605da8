// Stand-in for the maker's Node Manager library (ni.nmlib): small working replacement.
package ni.nmlib;

public class Nm15IpmiPayloadRequest {
    /** Policy trigger type: no policy trigger. */
    public static byte noPolicyTrigger = 0;
}
