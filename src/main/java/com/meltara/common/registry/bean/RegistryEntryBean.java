/*
 * Holds one registryentries row so it can live in the registry's memory tables. getColumnValue
 * exposes id, owning node id and name by position for the indexes RegistryHelper builds.
 * RegistryHelper reads the data type, flags, structure node and value to decide how to return the
 * entry. fill and getAsString delegate to BeanMetaFactory metadata. backup, rollback and commit
 * keep one private snapshot that can restore every field.
 */
package com.meltara.common.registry.bean;

import com.meltara.common.memdb.IMemoryTableRow;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.commonn.BeanMetaFactory;

import java.sql.Timestamp;

/**
 * A registry entry (table registryentries). The name is the full dotted key. A data type of 0 is a structure whose
 * members are listed by the node structureRnId; flags bit 1 marks a multi value (value rows by seqNo), bit 2 a keyed
 * value (value rows by key). A plain entry keeps its value here, a structure value is name=value^name=value.
 */
public class RegistryEntryBean implements IMemoryTableRow
{
	/**
	 * The name RegistryHelper gives the entry memory table and uses to fetch it.
	 */
	public static final String ENTITY_NAME = "RegistryEntry";
	/**
	 * Data type codes. RegistryHelper.convert parses only long, double and boolean; the date and
	 * time codes come back as text.
	 */
	public static final long DATATTYPE_STRING = 1;
	public static final long DATATTYPE_LONG = 2;
	public static final long DATATTYPE_DOUBLE = 3;
	public static final long DATATTYPE_DATE = 4;
	public static final long DATATTYPE_DATETIME = 5;
	public static final long DATATTYPE_TIME = 6;
	public static final long DATATTYPE_BOOLEAN = 7;
	/**
	 * Boxed forms of the string and long codes.
	 */
	public static final Long DATATTYPE_STRING_LONG = Long.valueOf(DATATTYPE_STRING);
	public static final Long DATATTYPE_LONG_LONG = Long.valueOf(DATATTYPE_LONG);
	/**
	 * Column positions for getColumnValue(int), matching the id, node and name indexes in
	 * RegistryHelper.
	 */
	public static final int idx_Id = 0;
	public static final int idx_RnId = 1;
	public static final int idx_Name = 2;

	private Long id;
	private Long rnId;
	private String name;
	private String description;
	/**
	 * 0 marks a structure. Other values are the DATATTYPE_ codes above.
	 */
	private Long datatType;
	/**
	 * A bit set: 1 for multi value, 2 for keyed. RegistryHelper reads value rows when either bit
	 * is set.
	 */
	private Long flags;
	/**
	 * The node whose description lists the member entry ids, separated by "^". It is used only for
	 * structures.
	 */
	private Long structureRnId;
	private String value;
	private Long recordUpdator;
	private Timestamp recordUpdateTime;
	private Long recordVersion;
	/**
	 * The snapshot taken by backup. It is null when no backup is pending.
	 */
	private RegistryEntryBean backupBean;

	public Long getId()
	{
		return id;
	}

	public void setId(Long pId)
	{
		id = pId;
	}

	public Long getRnId()
	{
		return rnId;
	}

	public void setRnId(Long pRnId)
	{
		rnId = pRnId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String pName)
	{
		name = pName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String pDescription)
	{
		description = pDescription;
	}

	public Long getDatatType()
	{
		return datatType;
	}

	public void setDatatType(Long pDatatType)
	{
		datatType = pDatatType;
	}

	public Long getFlags()
	{
		return flags;
	}

	public void setFlags(Long pFlags)
	{
		flags = pFlags;
	}

	public Long getStructureRnId()
	{
		return structureRnId;
	}

	public void setStructureRnId(Long pStructureRnId)
	{
		structureRnId = pStructureRnId;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String pValue)
	{
		value = pValue;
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
		BeanMetaFactory.getInstance().getBeanMeta(RegistryEntryBean.class).validateAndParse(this, pMessage, null, null);
	}

	@Override
	public String getAsString(UserFormatsBean pUserFormatsBean)
	{
		return BeanMetaFactory.getInstance().getBeanMeta(RegistryEntryBean.class).formatAsJson(this);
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
		// Positions other than 0, 1 and 2 give null.
		switch(pColumnIndex)
		{
			case idx_Id:
				return id;
			case idx_RnId:
				return rnId;
			case idx_Name:
				return name;
			default:
				return null;
		}
	}

	@Override
	public void backup()
	{
		// The snapshot object is reused, so a second backup overwrites the first.
		if(backupBean == null) backupBean = new RegistryEntryBean();
		copy(this, backupBean);
	}

	@Override
	public void rollback()
	{
		// A rollback without a pending backup changes nothing. Otherwise the fields are restored
		// and the snapshot is cleared.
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

	private static void copy(RegistryEntryBean pFrom, RegistryEntryBean pTo)
	{
		// A reference copy of every field except the snapshot itself.
		pTo.id = pFrom.id;
		pTo.rnId = pFrom.rnId;
		pTo.name = pFrom.name;
		pTo.description = pFrom.description;
		pTo.datatType = pFrom.datatType;
		pTo.flags = pFrom.flags;
		pTo.structureRnId = pFrom.structureRnId;
		pTo.value = pFrom.value;
		pTo.recordUpdator = pFrom.recordUpdator;
		pTo.recordUpdateTime = pFrom.recordUpdateTime;
		pTo.recordVersion = pFrom.recordVersion;
	}
}
