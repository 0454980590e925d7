package com.meltara.common.registry.bean;

/**
 * A reference code list (table refcodemaster), e.g. USER_TYPE; its values are RefCodeValuesBean rows.
 */
public class RefCodesBean
{
	/**
	 * code is what RefMasterHelper looks a list up by. id is the value held in RECId of its
	 * values.
	 */
	private Long id;
	private String code;
	private String codeDesc;

	public Long getId()
	{
		return id;
	}

	public void setId(Long pId)
	{
		id = pId;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String pCode)
	{
		code = pCode;
	}

	public String getCodeDesc()
	{
		return codeDesc;
	}

	public void setCodeDesc(String pCodeDesc)
	{
		codeDesc = pCodeDesc;
	}
}
