// Stand-in for the maker's iDRAC library (ni.idraclib): small working replacement.
package ni.idraclib;

public enum IdracSystemType {
    DELL_13G_MONOLITHIC, DELL_13G_BLADE, DELL_13G_DCS,
    DELL_14G_MONOLITHIC, DELL_14G_BLADE, DELL_14G_DCS,
    DELL_15G_MONOLITHIC, DELL_15G_BLADE, DELL_15G_DCS,
}
