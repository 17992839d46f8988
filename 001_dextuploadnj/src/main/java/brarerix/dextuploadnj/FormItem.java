/*
 * A field item read back as one String value.
 */
package brarerix.dextuploadnj;

public interface FormItem extends FieldItem {
    public String getValue();
}
