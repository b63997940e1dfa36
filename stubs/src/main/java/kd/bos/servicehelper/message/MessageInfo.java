// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.List;

/** A message to users: title, content, link and the business object it is about. */
public class MessageInfo {
    private String title;
    private String content;
    private String contentUrl;
    private String entityNumber;
    private Object bizDataId;
    private List<Long> userIds = new ArrayList<>();

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getContentUrl() { return contentUrl; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public Object getBizDataId() { return bizDataId; }
    public void setBizDataId(Object bizDataId) { this.bizDataId = bizDataId; }
    public List<Long> getUserIds() { return userIds; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
}
