/*
 * Describes a user store: it looks users up by domain and login id or by numeric id, creates and
 * updates them, including password changes taken from a LoginBean, and takes part in login by
 * validating a user against a session, handling that session and adding user details to a
 * caller-supplied map. Every method except validateLogin takes an ExecutionContext, and every
 * method except appendUserInfo declares throws Exception.
 */
package com.meltara.commonn;

import com.meltara.commonn.bean.LoginBean;
import com.meltara.commonn.bean.LoginSessionBean;
import com.meltara.commonn.user.bean.IAppUserBean;

import java.util.Map;

public interface IUserDataSource {
	public IAppUserBean getUserBean(ExecutionContext pExecutionContext, String pDomain, String pLoginId) throws Exception;

	public IAppUserBean getUserBean(ExecutionContext pExecutionContext, Long pUserId) throws Exception;

	public void addUserBean(ExecutionContext pExecutionContext, IAppUserBean pUserBean) throws Exception;

	public void updateUserBean(ExecutionContext pExecutionContext, IAppUserBean pExistingUserBean, String pFieldGroup) throws Exception;

	public void updateUserBeanPassword(ExecutionContext pExecutionContext, IAppUserBean pUserBean, LoginBean pLoginBean) throws Exception;

	public void appendUserInfo(ExecutionContext pExecutionContext, IAppUserBean pAppUserBean, LoginSessionBean pLoginSessionBean, Map<String, Object> pUserInfo);

	public void handleSession(ExecutionContext pExecutionContext, LoginSessionBean pLoginSessionBean) throws Exception;

	public void validateLogin(IAppUserBean pUserBean, LoginSessionBean pLoginSessionBean) throws Exception;
}
