// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String caption;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private String parentPageId;
    private String pageId;

    public void setFormId(String formId) { this.formId = formId; }
    public String getFormId() { return formId; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getCaption() { return caption; }
    public OpenStyle getOpenStyle() { return openStyle; }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public void setCustomParams(Map<String, Object> params) { if (params != null) customParams.putAll(params); }

    public void setCloseCallBack(CloseCallBack cb) { this.closeCallBack = cb; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String pageId) { this.parentPageId = pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
}
