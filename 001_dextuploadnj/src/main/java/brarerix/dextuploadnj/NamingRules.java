package brarerix.dextuploadnj;

/**
 * This enumeration represents the filename naming convention.
 */
public enum NamingRules {
    /*********************************************************************************************
     * Fields
     *********************************************************************************************/
    // Disable naming rule filter.
    None,
    // Microsoft Windows file naming rule.
    Windows,
    // Posix Unix and Linux file naming rule.
    UnixNLinux,
    // Posix Unix and Linux strict file naming rule.
    RestrictedUnixNLinux
}
