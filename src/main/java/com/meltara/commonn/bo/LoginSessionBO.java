/*
 * Reads login session records through a GenericDAO bound to LoginSessionBean, using the connection
 * held by the caller's ExecutionContext. findBean looks up one session by primary key. findList is
 * limited to platform admins and builds a SQL filter from the optional date range and the DAO's
 * own field filter, newest first. It then narrows the rows in memory by exact domain and login id.
 */
package com.meltara.commonn.bo;

import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.bean.LoginSessionBean;
import com.meltara.commonn.user.AccessControlHelper;
import com.meltara.commonn.user.bean.IAppUserBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LoginSessionBO {

	private GenericDAO<LoginSessionBean> loginSessionDAO;

	public LoginSessionBO() {
		loginSessionDAO = new GenericDAO<LoginSessionBean>(LoginSessionBean.class);
	}

	public LoginSessionBean findBean(ExecutionContext pExecutionContext, LoginSessionBean pFilterBean) throws Exception {

		LoginSessionBean lLoginSessionBean = loginSessionDAO.findByPrimaryKey(pExecutionContext.getConnection(), pFilterBean);
		// A missing row raises a business exception rather than returning null, so callers never
		// receive null here.
		if (lLoginSessionBean == null) {
			throw new CommonBusinessException("Record Not Found.");
		}
		
		return lLoginSessionBean;
	}

	public List<LoginSessionBean> findList(ExecutionContext pExecutionContext, LoginSessionBean pFilterBean, List<String> pColumnList, IAppUserBean pUserBean) throws Exception {

		// The admin check runs before any SQL is built, so a non-admin caller touches no data.
		if (!(AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(pUserBean))) {
			throw new CommonBusinessException("Access Denied.");
		}
		
		StringBuilder lSql = new StringBuilder();

		lSql.append("SELECT * FROM LoginSessions WHERE 1=1 ");
		// The lower bound compares the raw column, while the upper bound applies
		// DBHelper.truncDate to the column before comparing.
		if (pFilterBean.getFilterFromDate() != null) {
			lSql.append(" AND LSRecordCreateTime >= ").append(DBHelper.getInstance().formatDate(pFilterBean.getFilterFromDate()));
		}

		if (pFilterBean.getFilterToDate() != null) {
			lSql.append(" AND ").append(DBHelper.getInstance().truncDate("LSRecordCreateTime")).append(" <= ").append(DBHelper.getInstance().formatDate(pFilterBean.getFilterToDate()));
		}
		
		loginSessionDAO.appendAsSqlFilter(lSql, pFilterBean, false);
		
		lSql.append(" ORDER BY LSRecordCreateTime DESC");
		
		List<LoginSessionBean> lList = loginSessionDAO.findListFromSql(pExecutionContext.getConnection(), lSql.toString(), 0);
		
		List<LoginSessionBean> lFinalList = new ArrayList<>();
		// Domain and login id are matched with case-sensitive equals after the query; a blank
		// filter value is skipped. For example, domain "x" with a blank login id keeps only rows
		// whose domain is exactly "x".
		if( StringUtils.isNotBlank(pFilterBean.getDomain()) || StringUtils.isNotBlank(pFilterBean.getLoginId())){
			for(LoginSessionBean lLoginSessionBean : lList){

				if( (StringUtils.isBlank(pFilterBean.getDomain()) || pFilterBean.getDomain().equals(lLoginSessionBean.getDomain())) &&
					(StringUtils.isBlank(pFilterBean.getLoginId()) || pFilterBean.getLoginId().equals(lLoginSessionBean.getLoginId()))){
					lFinalList.add(lLoginSessionBean);
				}
			}
			
			return lFinalList;
		}
		// With both domain and login id blank, the DAO result is returned as is.
		return lList;
	}
}
