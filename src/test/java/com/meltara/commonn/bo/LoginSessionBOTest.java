/*
 * Makes one successful and one failed login over HTTP, then checks that LoginSessionBO.findList
 * filters the recorded sessions by date range and by domain and login, and throws when the caller
 * is an empty AppUserBean.
 */
package com.meltara.commonn.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.TestHttp;
import com.meltara.commonn.bean.LoginSessionBean;
import com.meltara.commonn.user.bean.AppUserBean;
import com.meltara.commonn.user.bean.IAppUserBean;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoginSessionBOTest
{
	@Test
	void listsLoginSessionsByDateAndUser() throws Exception
	{
		TestHttp lHttp = new TestHttp();
		// Both logins record sessions for today; the failed one, for an unknown login, is expected
		// with a null login id.
		assertEquals("S", lHttp.json("POST", "login", "{\"domain\":\"GLOBAL\",\"login\":\"admin\",\"password\":\"Admin@123\"}").get("status"));
		assertEquals("F", lHttp.json("POST", "login", "{\"domain\":\"GLOBAL\",\"login\":\"nobody\",\"password\":\"wrong\"}").get("status"));
		// The admin user with id 1 is read from the in-memory table and passed as the caller.
		IAppUserBean lAdmin = (IAppUserBean) MemoryDBManager.getInstance().getTable(IAppUserBean.ENTITY_NAME).selectSingleRow(IAppUserBean.f_Id, new Long[] {1L});
		LoginSessionBean lFilter = new LoginSessionBean();
		lFilter.setFilterFromDate(Date.valueOf(LocalDate.now()));
		lFilter.setFilterToDate(Date.valueOf(LocalDate.now()));
		try(ExecutionContext lContext = new ExecutionContext(null))
		{
			LoginSessionBO lBO = new LoginSessionBO();
			// Filtering by date only must include the failed login's session.
			assertTrue(lBO.findList(lContext, lFilter, null, lAdmin).stream().anyMatch(pBean -> pBean.getLoginId() == null));

			lFilter.setDomain("GLOBAL");
			lFilter.setLoginId("admin");
			List<LoginSessionBean> lList = lBO.findList(lContext, lFilter, null, lAdmin);
			assertFalse(lList.isEmpty());
			// Domain and login narrow the list to admin's sessions, each with user id 1.
			assertTrue(lList.stream().allMatch(pBean -> "admin".equals(pBean.getLoginId()) && pBean.getAuId() == 1L));

			// A from-date of tomorrow, after the to-date of today, matches nothing.
			lFilter.setFilterFromDate(Date.valueOf(LocalDate.now().plusDays(1)));
			assertTrue(lBO.findList(lContext, lFilter, null, lAdmin).isEmpty());
			// A new, empty AppUserBean as caller makes findList throw.
			assertThrows(CommonBusinessException.class, () -> lBO.findList(lContext, lFilter, null, new AppUserBean()));
		}
	}
}
