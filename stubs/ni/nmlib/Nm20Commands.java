// Stand-in for the maker's Node Manager library (ni.nmlib): small working replacement.
package ni.nmlib;

public class Nm20Commands extends Nm15Commands {
    public byte cpuPowerStatisticsPolicyId;
    public byte memoryPowerStatisticsPolicyId;
}
