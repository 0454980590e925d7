/*
 * Reads beans made of two table beans through CompositeGenericDAO, using a filter on the nested
 * code bean plus a join condition. It also checks that GenericDAO refuses to build an insert
 * without a unique number. TestServer.start runs first in each test so that the database and bean
 * metas are ready.
 */
package com.meltara.commonn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.common.registry.bean.RefCodesBean;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.user.bean.RoleMasterBean;

import java.sql.Connection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CompositeGenericDAOTest
{
	/**
	 * A composite bean: each field is a bean read through its own meta (refcodemaster and refcodevalues).
	 */
	public static class CodeValueBean
	{
		private RefCodesBean code;
		private RefCodeValuesBean value;

		public RefCodesBean getCode()
		{
			return code;
		}

		public void setCode(RefCodesBean pCode)
		{
			code = pCode;
		}

		public RefCodeValuesBean getValue()
		{
			return value;
		}

		public void setValue(RefCodeValuesBean pValue)
		{
			value = pValue;
		}
	}

	@Test
	void readsBeansComposedOfBothTables() throws Exception
	{
		TestServer.start();
		CompositeGenericDAO<CodeValueBean> lDAO = new CompositeGenericDAO<CodeValueBean>(CodeValueBean.class);
		CodeValueBean lFilter = new CodeValueBean();
		lFilter.setCode(new RefCodesBean());
		lFilter.getCode().setCode("SECURITY_QUESTION");
		try(Connection lConnection = DBHelper.getInstance().getConnection())
		{
			// The filter sets only the code. The extra condition joins each value row to its code
			// row, so each SECURITY_QUESTION value comes back once.
			List<CodeValueBean> lList = lDAO.findList(lConnection, lFilter, null, "RCVRECId = RECId");
			assertEquals(Set.of("FIRSTPET", "BIRTHCITY", "FIRSTSCHOOL"), lList.stream().map(pBean -> pBean.getValue().getValue()).collect(Collectors.toSet()));
			// All rows share one code, so any row's description would serve.
			assertEquals("Security questions", lList.get(0).getCode().getCodeDesc());

			// findBean takes a complete SQL text and fills both parts of the bean from the joined
			// columns.
			CodeValueBean lBean = lDAO.findBean(lConnection, "SELECT * FROM refcodemaster, refcodevalues WHERE RCVRECId = RECId AND RCVValue = 'ADMIN'");
			assertEquals("USER_TYPE", lBean.getCode().getCode());
			assertEquals("Administrator", lBean.getValue().getDesc());
		}
	}

	/**
	 * Without its unique number (here the counter key is longer than the counter table takes) an insert fails instead of going on without a key.
	 */
	@Test
	void insertFailsWithoutItsUniqueNumber() throws Exception
	{
		TestServer.start();
		// The second argument takes the place of the table name, and the long name makes the
		// counter key too long for the counter table.
		GenericDAO<RoleMasterBean> lDAO = new GenericDAO<RoleMasterBean>(RoleMasterBean.class, "rolemaster" + "_".repeat(200));
		assertThrows(IllegalStateException.class, () -> lDAO.getInsertSql(new RoleMasterBean()));
	}
}
