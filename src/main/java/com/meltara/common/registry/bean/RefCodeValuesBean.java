/*
 * Holds one refcodevalues row so it can live in a memory table. The table's indexes read key
 * columns by position through getColumnValue. fill and getAsString hand parsing and JSON
 * formatting to this class's BeanMetaFactory metadata. backup, rollback and commit keep one
 * private snapshot of the fields, so a change made after backup can be undone.
 */
package com.meltara.common.registry.bean;

import com.meltara.common.memdb.IMemoryTableRow;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.commonn.BeanMetaFactory;

import java.sql.Timestamp;

/**
 * One value of a reference code list (table refcodevalues); RECId is the id of the owning list in refcodemaster.
 */
public class RefCodeValuesBean implements IMemoryTableRow
{
	/**
	 * The name RefMasterHelper gives the memory table and uses to fetch it again.
	 */
	public static final String ENTITY_NAME = "RefCodeValues";
	/**
	 * Column positions answered by getColumnValue(int) and used in the index definitions in
	 * RefMasterHelper.
	 */
	public static final int idx_Id = 0;
	public static final int idx_RECId = 1;

	private Long id;
	private Long recId;
	private String value;
	private String desc;
	private Long recordCreator;
	private Timestamp recordCreateTime;
	private Long recordUpdator;
	private Timestamp recordUpdateTime;
	private Long recordVersion;
	/**
	 * The snapshot taken by backup. It is null when no backup is pending, and it is not itself
	 * copied by copy.
	 */
	private RefCodeValuesBean backupBean;

	public Long getId()
	{
		return id;
	}

	public void setId(Long pId)
	{
		id = pId;
	}

	public Long getRECId()
	{
		return recId;
	}

	public void setRECId(Long pRECId)
	{
		recId = pRECId;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String pValue)
	{
		value = pValue;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String pDesc)
	{
		desc = pDesc;
	}

	public Long getRecordCreator()
	{
		return recordCreator;
	}

	public void setRecordCreator(Long pRecordCreator)
	{
		recordCreator = pRecordCreator;
	}

	public Timestamp getRecordCreateTime()
	{
		return recordCreateTime;
	}

	public void setRecordCreateTime(Timestamp pRecordCreateTime)
	{
		recordCreateTime = pRecordCreateTime;
	}

	public Long getRecordUpdator()
	{
		return recordUpdator;
	}

	public void setRecordUpdator(Long pRecordUpdator)
	{
		recordUpdator = pRecordUpdator;
	}

	public Timestamp getRecordUpdateTime()
	{
		return recordUpdateTime;
	}

	public void setRecordUpdateTime(Timestamp pRecordUpdateTime)
	{
		recordUpdateTime = pRecordUpdateTime;
	}

	public Long getRecordVersion()
	{
		return recordVersion;
	}

	public void setRecordVersion(Long pRecordVersion)
	{
		recordVersion = pRecordVersion;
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
		// Parses pMessage into this bean. The user formats argument is not passed on.
		BeanMetaFactory.getInstance().getBeanMeta(RefCodeValuesBean.class).validateAndParse(this, pMessage, null, null);
	}

	@Override
	public String getAsString(UserFormatsBean pUserFormatsBean)
	{
		return BeanMetaFactory.getInstance().getBeanMeta(RefCodeValuesBean.class).formatAsJson(this);
	}

	@Override
	public Object getColumnValue(String pColumnName)
	{
		// Lookup by column name always answers null; only the positional form returns values.
		return null;
	}

	@Override
	public Object getColumnValue(int pColumnIndex)
	{
		// Positions other than 0 and 1 give null.
		switch(pColumnIndex)
		{
			case idx_Id:
				return id;
			case idx_RECId:
				return recId;
			default:
				return null;
		}
	}

	@Override
	public void backup()
	{
		// The snapshot object is reused, so a second backup overwrites the first with the current
		// fields.
		if(backupBean == null) backupBean = new RefCodeValuesBean();
		copy(this, backupBean);
	}

	@Override
	public void rollback()
	{
		// A rollback without a pending backup changes nothing.
		if(backupBean == null) return;
		copy(backupBean, this);
		// Cleared so that a second rollback does nothing.
		backupBean = null;
	}

	@Override
	public void commit()
	{
		// Keeps the current fields and drops the snapshot.
		backupBean = null;
	}

	private static void copy(RefCodeValuesBean pFrom, RefCodeValuesBean pTo)
	{
		// A field-by-field reference copy, so Timestamp objects are shared between the bean and
		// its snapshot.
		pTo.id = pFrom.id;
		pTo.recId = pFrom.recId;
		pTo.value = pFrom.value;
		pTo.desc = pFrom.desc;
		pTo.recordCreator = pFrom.recordCreator;
		pTo.recordCreateTime = pFrom.recordCreateTime;
		pTo.recordUpdator = pFrom.recordUpdator;
		pTo.recordUpdateTime = pFrom.recordUpdateTime;
		pTo.recordVersion = pFrom.recordVersion;
	}
}
