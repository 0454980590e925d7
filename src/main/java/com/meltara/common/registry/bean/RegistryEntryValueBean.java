/*
 * Holds one registryentryvalues row for a memory table. It supplies the natural order that
 * RegistryHelper sorts value rows by before returning them: sequence number first, then key. Its
 * column, JSON and snapshot methods follow the same pattern as the other registry beans. Only id
 * and owning entry id are exposed by position, for the indexes RegistryHelper builds.
 */
package com.meltara.common.registry.bean;

import com.meltara.common.memdb.IMemoryTableRow;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.commonn.BeanMetaFactory;

import java.sql.Timestamp;

/**
 * One value of a multi value or keyed registry entry (table registryentryvalues). Ordered by sequence number, then key.
 */
public class RegistryEntryValueBean implements IMemoryTableRow, Comparable<RegistryEntryValueBean>
{
	/**
	 * The name RegistryHelper gives the value memory table and uses to fetch it.
	 */
	public static final String ENTITY_NAME = "RegistryEntryValue";
	public static final int idx_Id = 0;
	/**
	 * Column positions for getColumnValue(int). RegistryHelper indexes value rows by id and by
	 * owning entry id.
	 */
	public static final int idx_ReId = 1;

	private Long id;
	private Long reId;
	/**
	 * Used by RegistryHelper.getStructureUsingKey to pick one row of a keyed entry.
	 */
	private String key;
	/**
	 * The first sort key in compareTo.
	 */
	private Long seqNo;
	private String value;
	private Long recordCreator;
	private Timestamp recordCreateTime;
	private Long recordUpdator;
	private Timestamp recordUpdateTime;
	private Long recordVersion;
	/**
	 * The snapshot taken by backup. It is null when no backup is pending.
	 */
	private RegistryEntryValueBean backupBean;

	public Long getId()
	{
		return id;
	}

	public void setId(Long pId)
	{
		id = pId;
	}

	public Long getReId()
	{
		return reId;
	}

	public void setReId(Long pReId)
	{
		reId = pReId;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String pKey)
	{
		key = pKey;
	}

	public Long getSeqNo()
	{
		return seqNo;
	}

	public void setSeqNo(Long pSeqNo)
	{
		seqNo = pSeqNo;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String pValue)
	{
		value = pValue;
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

	/**
	 * By sequence number, then key; a null sorts first.
	 */
	@Override
	public int compareTo(RegistryEntryValueBean pOther)
	{
		int lResult = compare(seqNo, pOther.seqNo);
		// The key only decides when the sequence numbers compare equal. For example, (1, "b")
		// against (1, "a") gives a positive result, so the second row sorts first.
		return lResult != 0 ? lResult : compare(key, pOther.key);
	}

	private static <T extends Comparable<T>> int compare(T pFirst, T pSecond)
	{
		// Two nulls compare equal, and a single null is the smaller. So a null seqNo against 2
		// gives -1.
		if(pFirst == null || pSecond == null) return pFirst == pSecond ? 0 : (pFirst == null ? -1 : 1);
		// Longs compare by number, and strings compare by character codes, so the comparison is
		// case-sensitive.
		return pFirst.compareTo(pSecond);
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
		BeanMetaFactory.getInstance().getBeanMeta(RegistryEntryValueBean.class).validateAndParse(this, pMessage, null, null);
	}

	@Override
	public String getAsString(UserFormatsBean pUserFormatsBean)
	{
		return BeanMetaFactory.getInstance().getBeanMeta(RegistryEntryValueBean.class).formatAsJson(this);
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
			case idx_ReId:
				return reId;
			default:
				return null;
		}
	}

	@Override
	public void backup()
	{
		// The snapshot object is reused, so a second backup overwrites the first.
		if(backupBean == null) backupBean = new RegistryEntryValueBean();
		copy(this, backupBean);
	}

	@Override
	public void rollback()
	{
		// A rollback without a pending backup changes nothing.
		if(backupBean == null) return;
		copy(backupBean, this);
		backupBean = null;
	}

	@Override
	public void commit()
	{
		// Keeps the current fields and drops the snapshot.
		backupBean = null;
	}

	private static void copy(RegistryEntryValueBean pFrom, RegistryEntryValueBean pTo)
	{
		// A reference copy of every field except the snapshot, so Timestamp objects are shared.
		pTo.id = pFrom.id;
		pTo.reId = pFrom.reId;
		pTo.key = pFrom.key;
		pTo.seqNo = pFrom.seqNo;
		pTo.value = pFrom.value;
		pTo.recordCreator = pFrom.recordCreator;
		pTo.recordCreateTime = pFrom.recordCreateTime;
		pTo.recordUpdator = pFrom.recordUpdator;
		pTo.recordUpdateTime = pFrom.recordUpdateTime;
		pTo.recordVersion = pFrom.recordVersion;
	}
}
