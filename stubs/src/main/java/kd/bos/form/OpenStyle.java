// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;

    public void setShowType(ShowType t) { this.showType = t; }
    public ShowType getShowType() { return showType; }
    /**
     * This stub drops the target key and inline style; the platform keeps both.
     */
    public void setTargetKey(String key) { }
    public void setInlineStyleCss(StyleCss css) { }
}
