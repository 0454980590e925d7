package com.meltara.commonn.user.bean;

import java.util.List;

/**
 * A group of actions from the registry, with the actions that belong to it.
 */
public class ActionGroupBean {
	private Long id;
	private String name;
	/**
	 * The setter keeps the given list itself and the getter hands back that same list, so a change
	 * made through either shows in the bean.
	 */
	private List<ActionMasterBean> actionMasterBeanList;
	
	public Long getId() {
		return id;
	}
	public void setId(Long pId) {
		this.id = pId;
	}
	public String getName() {
		return name;
	}
	public void setName(String pName) {
		this.name = pName;
	}
	public List<ActionMasterBean> getActionMasterBeanList() {
		return actionMasterBeanList;
	}
	public void setActionMasterBeanList(List<ActionMasterBean> pActionMasterBeanList) {
		this.actionMasterBeanList = pActionMasterBeanList;
	}
}
