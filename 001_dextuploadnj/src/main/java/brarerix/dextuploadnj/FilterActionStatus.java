/*
 * Per-file filter state: pass writes through, measure each write, or reject.
 */
package brarerix.dextuploadnj;

enum FilterActionStatus {
    NoAction,
    Checking,
    Filtered,
}
