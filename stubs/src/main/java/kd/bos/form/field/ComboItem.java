// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;
    private boolean disable;

    public ComboItem() { }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public void setCaption(LocaleString c) { this.caption = c; }
    public LocaleString getCaption() { return caption; }
    public void setValue(String v) { this.value = v; }
    public String getValue() { return value; }
    public void setDisable(boolean d) { this.disable = d; }
    public boolean isDisable() { return disable; }
}
