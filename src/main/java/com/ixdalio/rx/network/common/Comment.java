/*
 * One entry of a comment list: its id, the target and type it belongs to, the author's login and
 * nickname, the text and the creation time. All are strings read only through getters.
 */
package com.ixdalio.rx.network.common;

public class Comment
{
    private String id;
    private String targetId;
    private String type;
    private String loginName;
    private String nickName;
    private String content;
    private String createTime;

    public String getId() { return id; }
    public String getTargetId() { return targetId; }
    public String getType() { return type; }
    public String getLoginName() { return loginName; }
    public String getNickName() { return nickName; }
    public String getContent() { return content; }
    public String getCreateTime() { return createTime; }
}
