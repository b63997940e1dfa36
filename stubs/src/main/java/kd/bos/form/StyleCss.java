// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form;

public class StyleCss {
    /**
     * This stub drops the height and width; the platform keeps them.
     */
    public void setHeight(String height) { }
    public void setWidth(String width) { }
}
