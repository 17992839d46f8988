/*
 * What a filter does with a rejected file: throw, or drop its data.
 */
package brarerix.dextuploadnj;

public enum FilterAction {
    Error,
    Flushing
}
