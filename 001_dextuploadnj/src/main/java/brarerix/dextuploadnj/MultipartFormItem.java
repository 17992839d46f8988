/*
 * Presents a parsed MultipartItem as a FormItem by forwarding each read to the wrapped item at
 * call time, so text appended to the item later is also visible here.
 */
package brarerix.dextuploadnj;

public class MultipartFormItem implements FormItem {
    private MultipartItem item;

    public MultipartFormItem(MultipartItem item) {
        this.item = item;
    }

    @Override
    public String getFieldName() {
        return this.item.getFieldName();
    }

    @Override
    public MultipartType getItemType() {
        return this.item.getItemType();
    }

    @Override
    public String getValue() {
        return this.item.getValue();
    }
}
