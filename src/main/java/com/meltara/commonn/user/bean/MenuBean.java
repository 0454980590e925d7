/*
 * Holds one menu entry with its label, action and security key. Entries link into a tree through a
 * parent id and a list of child entries. Both links are plain fields that the caller keeps
 * consistent.
 */
package com.meltara.commonn.user.bean;

import java.util.List;

public class MenuBean {    
    private Long id; 
    private String label; 
    private String action; 
    private String secKey; 
    /**
     * Free-form attributes of any type; this bean never inspects them.
     */
    private Object attributes; 
    private Long parentId; 
    /**
     * Nothing here creates this list, so it stays null until set.
     */
    private List<MenuBean> childItems; 

    public MenuBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long pId) {
        id = pId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String pLabel) {
        label = pLabel;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String pAction) {
        action = pAction;
    }

    public String getSecKey() {
        return secKey;
    }

    public void setSecKey(String pSecKey) {
        secKey = pSecKey;
    }

    public Object getAttributes() {
        return attributes;
    }

    public void setAttributes(Object pAttributes) {
        attributes = pAttributes;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long pParentId) {
        parentId = pParentId;
    }

    public List<MenuBean> getChildItems() {
        return childItems;
    }

    public void setChildItems(List<MenuBean> pChildItems) {
        childItems = pChildItems;
    }
}
