/*
 * Holds one registry node row, an id and a description, for a memory table. fill parses a message
 * into the fields and getAsString formats the fields as JSON, both through the bean meta for this
 * class, while backup, rollback and commit keep a single snapshot so an edit can be undone.
 */
package com.meltara.common.registry.bean;

import com.meltara.common.memdb.IMemoryTableRow;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.commonn.BeanMetaFactory;

/**
 * A registry node (table registrynodes). Entries hang under a node; a node that defines a structure holds the ids of its
 * member entries joined by ^ in its description.
 */
public class RegistryNodeBean implements IMemoryTableRow
{
	public static final String ENTITY_NAME = "RegistryNode";
	public static final String f_Id = "RNId";
	public static final int idx_Id = 0;

	private Long id;
	private String description;
	private RegistryNodeBean backupBean;

	public Long getId()
	{
		return id;
	}

	public void setId(Long pId)
	{
		id = pId;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String pDescription)
	{
		description = pDescription;
	}

//*************************************************************************************************************************************************************************

	@Override
	public String getEntityName()
	{
		return ENTITY_NAME;
	}

	@Override
	public void fill(String pMessage, UserFormatsBean pUserFormatsBean)
	{
		BeanMetaFactory.getInstance().getBeanMeta(RegistryNodeBean.class).validateAndParse(this, pMessage, null, null);
	}

	@Override
	public String getAsString(UserFormatsBean pUserFormatsBean)
	{
		return BeanMetaFactory.getInstance().getBeanMeta(RegistryNodeBean.class).formatAsJson(this);
	}

	@Override
	public Object getColumnValue(String pColumnName)
	{
		return null;
	}

	@Override
	public Object getColumnValue(int pColumnIndex)
	{
		// Only index idx_Id (0) gives a value; every other index, like every column name above,
		// yields null.
		return pColumnIndex == idx_Id ? id : null;
	}

	@Override
	public void backup()
	{
		// The snapshot object is reused, so a second backup overwrites the first and rollback
		// returns to the state at the latest backup.
		if(backupBean == null) backupBean = new RegistryNodeBean();
		backupBean.id = id;
		backupBean.description = description;
	}

	@Override
	public void rollback()
	{
		// Without a prior backup the fields stay as they are; after a rollback the snapshot is
		// dropped, so a second rollback changes nothing.
		if(backupBean == null) return;
		id = backupBean.id;
		description = backupBean.description;
		backupBean = null;
	}

	@Override
	public void commit()
	{
		backupBean = null;
	}
}
