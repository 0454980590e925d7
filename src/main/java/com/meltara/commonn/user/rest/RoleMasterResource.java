/*
 * Serves role records over JAX-RS under /role: an HTML form page, a single role as JSON, role
 * listings as JSON rows or CSV files, insert and update, and lookups of user types, actions and
 * roles. Role data goes through the AccessControlHelper singleton, and JSON conversion goes
 * through one BeanMeta built for RoleMasterBean. The three listing methods repeat one pipeline:
 * they parse the posted JSON filter into a bean and decide which user types to match. They then
 * strip those types from the bean, fetch roles, and keep in memory only the roles that share a
 * user type.
 */
package com.meltara.commonn.user.rest;

import com.meltara.common.utilities.CommonUtilities;
import com.meltara.commonn.AuthenticationHandler;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.CommonValidationException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.Secured;
import com.meltara.commonn.bean.BeanFieldMeta;
import com.meltara.commonn.bean.BeanMeta;
import com.meltara.commonn.other.bean.FileDownloadBean;
import com.meltara.commonn.user.AccessControlHelper;
import com.meltara.commonn.user.bean.IAppUserBean;
import com.meltara.commonn.user.bean.RoleMasterBean;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Singleton
@Path("/role")
public class RoleMasterResource {

	/**
	 * Built once for the singleton and shared by every request; it parses incoming JSON into
	 * RoleMasterBean and formats beans as JSON, arrays and CSV.
	 */
	private BeanMeta roleMasterBeanMeta = BeanMetaFactory.getInstance()
			.getBeanMeta(RoleMasterBean.class);

	@GET
	@Produces(MediaType.TEXT_HTML)
	public void page(@Context HttpServletRequest pRequest,
			@Context HttpServletResponse pResponse,
			@QueryParam("new") Boolean pNew,
			@QueryParam("id") Long pId) throws Exception {
		// A new flag takes precedence over an id; when only id is given it is stored as a
		// one-element JSON array, so id 42 becomes "[42]" in the modify attribute for the JSP.
		if (pNew != null) {
			pRequest.setAttribute("new", pNew);
		} else if (pId != null) {
			Object[] lKey = new Object[] { pId };
			String lModify = new JsonBuilder(lKey).toString();
			pRequest.setAttribute("modify", lModify);
		}
		pRequest.getRequestDispatcher("/WEB-INF/role.jsp").forward(pRequest,
				pResponse);
	}


	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(secKey = "role-view")
	@Path("/{id}")
	public String get(@Context ExecutionContext pExecutionContext,
			@Context HttpServletRequest pRequest,
			@PathParam("id") Long pId) throws Exception {
		// The logged-in user's bean is passed along with the id, so the lookup is made for that
		// user; the result is serialised by the shared BeanMeta.
		IAppUserBean lUserBean = AuthenticationHandler.getInstance()
				.getLoggedInUserBean(pRequest);
		RoleMasterBean lRoleMasterBean = AccessControlHelper.getInstance()
				.findRoleMasterBean(pExecutionContext, pId, lUserBean);
		return roleMasterBeanMeta.formatAsJson(lRoleMasterBean);
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Secured(secKey = "role-view")
	@Path("/all")
	public String list(@Context ExecutionContext pExecutionContext,
			@Context HttpServletRequest pRequest,
			String pFilter) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance()
				.getLoggedInUserBean(pRequest);
		JsonSlurper lJsonSlurper = new JsonSlurper();
		@SuppressWarnings("unchecked")
		Map<String, Object> lMap = (Map<String, Object>) lJsonSlurper
				.parseText(pFilter);
		RoleMasterBean lFilterBean = new RoleMasterBean();
		// Copies the posted filter fields onto an empty bean; the body must be a JSON object,
		// since the cast to Map fails on a JSON array.
		roleMasterBeanMeta.validateAndParse(lFilterBean, lMap, null, null);
		// Platform admins match the user types they asked for, where null means no type
		// restriction; anyone else is limited to their own user types, whatever the request said.
		List<String> lUserTypeFilter = lFilterBean.getUserTypeList();
		if (!AccessControlHelper.getInstance().getAccessRuleDefiner()
				.isPlatformAdmin(lUserBean)) {
			lUserTypeFilter = lUserBean.getUserTypes();

		}
		// Cleared so the bean handed to findRoleMasterList carries no user types; type matching
		// happens in the loop below instead.
		lFilterBean.setUserTypeList(null);
		@SuppressWarnings("unchecked")
		List<String> lFields = (List<String>) lMap.get("columnNames");
		List<RoleMasterBean> lRoleMasterList = AccessControlHelper
				.getInstance().findRoleMasterList(pExecutionContext,
						lFilterBean, lUserBean);
		List<Object[]> lResults = new ArrayList<>();
		// keep only roles sharing at least one user type with the filter
		roleTypeFiltering: for (RoleMasterBean lRoleMasterBean : lRoleMasterList) {
			// The labelled continue adds a role at most once: with filter [A, B] and role types
			// [A, B], the match on A adds it and skips the check for B, so no duplicate row
			// appears. An empty filter list keeps nothing, and a null filter keeps every role.
			if (lUserTypeFilter != null) {
				for (String lUserType : lUserTypeFilter) {
					if (lRoleMasterBean.getUserTypeList().contains(lUserType)) {
						lResults.add(roleMasterBeanMeta
								.formatAsArray(lRoleMasterBean, null, lFields,
										true));
						continue roleTypeFiltering;
					}
				}
			} else {
				lResults.add(roleMasterBeanMeta
						.formatAsArray(lRoleMasterBean, null, lFields, true));
			}
		}
		// Each row is the array form of one role, so the response is a JSON array of arrays.
		return new JsonBuilder(lResults).toString();
	}

	/**
	 * Shares POST /all with list, which alone declares JSON media types, so the JAX-RS runtime
	 * tells the two apart by the request's Content-Type and Accept headers.
	 */
	@POST
	@Secured(secKey = "role-view")
	@Path("/all")
	public Object listDownload(@Context ExecutionContext pExecutionContext,
			@Context HttpServletRequest pRequest,
			String pFilter) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance()
				.getLoggedInUserBean(pRequest);
		JsonSlurper lJsonSlurper = new JsonSlurper();
		@SuppressWarnings("unchecked")
		Map<String, Object> lMap = (Map<String, Object>) lJsonSlurper
				.parseText(pFilter);
		RoleMasterBean lFilterBean = new RoleMasterBean();
		roleMasterBeanMeta.validateAndParse(lFilterBean, lMap, null, null);
		// Same user type decision as in list: admins keep the requested types, other users get
		// their own.
		List<String> lUserTypeFilter = lFilterBean.getUserTypeList();
		if (!AccessControlHelper.getInstance().getAccessRuleDefiner()
				.isPlatformAdmin(lUserBean)) {
			lUserTypeFilter = lUserBean.getUserTypes();
		}
		lFilterBean.setUserTypeList(null);
		@SuppressWarnings("unchecked")
		List<String> lFields = (List<String>) lMap.get("columnNames");
		List<RoleMasterBean> lRoleMasterList = AccessControlHelper
				.getInstance().findRoleMasterList(pExecutionContext,
						lFilterBean, lUserBean);
		List<RoleMasterBean> lRoleMasterResult = new ArrayList<>();
		// keep only roles sharing at least one user type with the filter
		roleTypeFiltering: for (RoleMasterBean lRoleMasterBean : lRoleMasterList) {
			if (lUserTypeFilter != null) {
				for (String lUserType : lUserTypeFilter) {
					if (lRoleMasterBean.getUserTypeList().contains(lUserType)) {
						lRoleMasterResult.add(lRoleMasterBean);
						continue roleTypeFiltering;
					}
				}
			} else {
				lRoleMasterResult.add(lRoleMasterBean);
			}
		}

		// The kept roles are formatted with the requested column list, and the CSV text is sent as
		// a file named roles.csv.
		return new FileDownloadBean("roles.csv", roleMasterBeanMeta
				.formatBeansAsCsv(lRoleMasterResult, null, lFields, true, true)
				.getBytes(), null).getResponseForSendFile();
	}

	/**
	 * Repeats the listDownload pipeline on its own path; only the download file name differs.
	 */
	@POST
	@Secured(secKey = "role-view")
	@Path("/rolesReport")
	public Object downloadReportList(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest,
			String pFilter) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		JsonSlurper lJsonSlurper = new JsonSlurper();
		@SuppressWarnings("unchecked")
		Map<String, Object> lMap = (Map<String, Object>) lJsonSlurper.parseText(pFilter);
		RoleMasterBean lFilterBean = new RoleMasterBean();
		roleMasterBeanMeta.validateAndParse(lFilterBean, lMap, null, null);
		List<String> lUserTypeFilter = lFilterBean.getUserTypeList();
		if (!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean)) {
			lUserTypeFilter = lUserBean.getUserTypes();

		}
		lFilterBean.setUserTypeList(null);
		@SuppressWarnings("unchecked")
		List<String> lFields = (List<String>) lMap.get("columnNames");
		List<RoleMasterBean> lRoleMasterList = AccessControlHelper.getInstance()
				.findRoleMasterList(pExecutionContext, lFilterBean, lUserBean);
		StringBuilder lHeaderBuffer = new StringBuilder();
		List<RoleMasterBean> lRoleMasterResult = new ArrayList<>();
		// keep only roles sharing at least one user type with the filter
		roleTypeFiltering: for (RoleMasterBean lRoleMasterBean : lRoleMasterList) {
			if (lUserTypeFilter != null) {
				for (String lUserType : lUserTypeFilter) {
					if (lRoleMasterBean.getUserTypeList().contains(lUserType)) {
						lRoleMasterResult.add(lRoleMasterBean);
						continue roleTypeFiltering;
					}
				}
			} else {
				lRoleMasterResult.add(lRoleMasterBean);
			}
		}
		return new FileDownloadBean("AcmeRoleMaster.csv",
				roleMasterBeanMeta.formatBeansAsCsv(lRoleMasterResult, null, lFields, true, true).getBytes(), null)
				.getResponseForSendFile();
	}

	/**
	 * POST on /role itself creates a role, while update below uses PUT; both share save, with pNew
	 * choosing the mode.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(secKey = "role-save")
	public void insert(@Context ExecutionContext pExecutionContext,
			@Context HttpServletRequest pRequest,
			String pMessage) throws Exception {
		save(pExecutionContext, pRequest, pMessage, true);
	}

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(secKey = "role-save")
	public void update(@Context ExecutionContext pExecutionContext,
			@Context HttpServletRequest pRequest,
			String pMessage) throws Exception {
		save(pExecutionContext, pRequest, pMessage, false);
	}

	private void save(@Context ExecutionContext pExecutionContext,
			@Context HttpServletRequest pRequest, String pMessage,
			boolean pNew) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance()
				.getLoggedInUserBean(pRequest);
		RoleMasterBean lRoleMasterBean = new RoleMasterBean();
		// The mode string "insert" or "update" is handed to validation along with the raw JSON
		// text; any returned failure is thrown as CommonValidationException before saveRoleMaster
		// is reached, so invalid input writes nothing from here.
		List<BeanFieldMeta.ValidationFailBean> lValidationFailBeans = roleMasterBeanMeta
				.validateAndParse(lRoleMasterBean, pMessage,
						(pNew ? "insert" : "update"),
						null);
		if (lValidationFailBeans != null && lValidationFailBeans.size() > 0) {
			throw new CommonValidationException(lValidationFailBeans);
		}
		// pNew is passed through unchanged, so the helper is told whether to create or update the
		// role.
		AccessControlHelper.getInstance().saveRoleMaster(pExecutionContext,
				lRoleMasterBean, lUserBean, pNew);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(secKey = "role-view")
	@Path("/usertypes")
	public String getUserTypes(
			@Context ExecutionContext pExecutionContext) throws Exception {
		List<Map<String, Object>> lResults = new ArrayList<>();
		Map<String, Object> lData;
		// Each row pairs index 0 as the value with index 1 as the text; a row {"X", "Y"} becomes
		// {"value": "X", "text": "Y"}.
		String[][] lUserTypes = AccessControlHelper.getInstance()
				.getUserTypes(pExecutionContext);
		for (String[] lUserType : lUserTypes) {
			lData = new HashMap<String, Object>();
			lData.put("value", lUserType[0]);
			lData.put("text", lUserType[1]);
			lResults.add(lData);
		}
		return new JsonBuilder(lResults).toString();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Secured
	@Path("/actions")
	public String getActionsForUserTypes(
			@Context ExecutionContext pExecutionContext,
			@QueryParam("ut") String pUserTypes) throws Exception {
		// The comma-separated ut parameter, such as "a,b", is split into user types, and the
		// helper builds the JSON response itself.
		String[] lUserTypes = CommonUtilities.splitString(pUserTypes, ",");
		return AccessControlHelper.getInstance()
				.getActionsJsonForUserTypes(lUserTypes);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/list")
	public String userRoles(@Context ExecutionContext pExecutionContext,
			@Context HttpServletRequest pRequest,
			@QueryParam("ut") String pUserTypes) throws Exception {
		List<Map<String, Object>> lResults = new ArrayList<>();
		Map<String, Object> lData;
		String[] lUserTypes = CommonUtilities.splitString(pUserTypes, ",");
		// Each role becomes a value/text pair of its id and name, in the order the helper returns
		// them.
		List<RoleMasterBean> lRoleMasterBeans = AccessControlHelper
				.getInstance().getRoleList(lUserTypes);
		RoleMasterBean lRoleMasterBean = null;
		for (int lPtr = 0; lPtr < lRoleMasterBeans.size(); lPtr++) {
			lRoleMasterBean = lRoleMasterBeans.get(lPtr);
			lData = new HashMap<String, Object>();
			lData.put("value", lRoleMasterBean.getId());
			lData.put("text", lRoleMasterBean.getName());
			lResults.add(lData);
		}
		return new JsonBuilder(lResults).toString();
	}
}
