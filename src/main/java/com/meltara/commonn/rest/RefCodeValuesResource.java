/*
 * Serves create, read, update, delete and lookup endpoints for reference code values under
 * /refcodevalue. Request JSON is parsed and validated through one BeanMeta built for
 * RefCodeValuesBean. Persistence goes through one RefCodeValuesBO held by the singleton, and
 * results are turned back into JSON through the same BeanMeta or built as value/text maps. The
 * get, code-list, save, delete and reload routes throw CommonBusinessException unless the access
 * rule definer reports the logged-in user as a platform admin. The filtered list route passes the
 * user to the BO instead, and the per-code lookup reads RefMasterHelper without a user.
 */
package com.meltara.commonn.rest;

import com.meltara.common.registry.RefMasterHelper;
import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.common.registry.bean.RefCodesBean;
import com.meltara.commonn.AuthenticationHandler;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.CommonValidationException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.Secured;
import com.meltara.commonn.bean.BeanFieldMeta;
import com.meltara.commonn.bean.BeanMeta;
import com.meltara.commonn.bo.RefCodeValuesBO;
import com.meltara.commonn.user.AccessControlHelper;
import com.meltara.commonn.user.bean.IAppUserBean;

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
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

@Singleton
@Path("/refcodevalue")
public class RefCodeValuesResource {

	/**
	 * Both fields are created once for the singleton and shared by all requests, so the BeanMeta
	 * lookup happens at construction rather than on each call.
	 */
	private RefCodeValuesBO refCodeValuesBO = new RefCodeValuesBO();
	private BeanMeta refCodeValuesBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(RefCodeValuesBean.class);

	@GET
	@Produces("text/html")
	public void  page(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse, 
			@QueryParam("new") Boolean pNew, @QueryParam("id") Long pId) throws Exception {
		// A non-null new flag wins; the id is used only when new is absent, and with neither
		// parameter the JSP gets no attribute.
		if (pNew != null) {
			pRequest.setAttribute("new", pNew);
		}
		else if (pId != null) {
			// The id is wrapped in a one-element array and serialized, so id 42 becomes the text
			// [42] in the modify attribute.
			Object[] lKey = {pId};
			String lModify = new JsonBuilder(lKey).toString();
			pRequest.setAttribute("modify", lModify);
		}
		pRequest.getRequestDispatcher("/WEB-INF/refcodevalue.jsp").forward(pRequest, pResponse);		
	}

	@GET
	@Produces("application/json")
	@Secured
	@Path("/{id}")
	public String get(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, @PathParam("id") Long pId) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);	
		if (!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean)) {
			throw new CommonBusinessException("Access Denied.");
		}
		RefCodeValuesBean lFilterBean = new RefCodeValuesBean();
		// The id is the only criterion set on the filter bean passed to findBean.
		lFilterBean.setId(pId);
		RefCodeValuesBean lRefCodeValuesBean = refCodeValuesBO.findBean(pExecutionContext, lFilterBean);
		return refCodeValuesBeanMeta.formatAsJson(lRefCodeValuesBean);
	}

	@SuppressWarnings("unchecked")
	@POST
	@Produces("application/json")
	@Consumes("application/json")
	@Secured
	@Path("/all")	
	public String list(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pFilter) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		JsonSlurper lJsonSlurper = new JsonSlurper();
		// The one parsed map feeds both bean validation and the columnNames list, so a single body
		// carries the filter fields and the columns to return.
		Map<String, Object> lMap = (Map<String, Object>)lJsonSlurper.parseText(pFilter);
		
		RefCodeValuesBean lFilterBean = new RefCodeValuesBean();
		refCodeValuesBeanMeta.validateAndParse(lFilterBean, lMap, null, null);
		
		
		// RECId is the one filter this code requires; a body that leaves it null after parsing is
		// rejected before any lookup.
		if (lFilterBean.getRECId() == null) {
			throw new CommonBusinessException("Reference code mandatory");
		}

		// A missing columnNames key yields null; the same list goes to findList and formatAsArray,
		// so every row array is built from that column list.
		List<String> lFields = (List<String>)lMap.get("columnNames");		
		List<RefCodeValuesBean> lRefCodeValuesList = refCodeValuesBO.findList(pExecutionContext, lFilterBean, lFields, lUserBean);
		List<Object[]> lResults = new ArrayList<>();
		for (RefCodeValuesBean lRefCodeValuesBean : lRefCodeValuesList) {
			// Each bean becomes one inner array, so the reply is a JSON array of arrays with one
			// entry per record found.
			lResults.add(refCodeValuesBeanMeta.formatAsArray(lRefCodeValuesBean, null, lFields, true));
		}
		return new JsonBuilder(lResults).toString();
	}
	
	/**
	 * Shares the /all path with list but answers GET, so the HTTP method decides between filtered
	 * value rows and this list of reference codes.
	 */
	@GET
	@Produces("application/json")
	@Secured
	@Path("/all")	
	public String lov(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		if (!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean)) {
			throw new CommonBusinessException("Access Denied.");
		}
		List<RefCodesBean> lRefCodesList = refCodeValuesBO.findRefCodesList(pExecutionContext, null, null, lUserBean);
		List<Map<String, Object>> lResults = new ArrayList<>();
		for (RefCodesBean lRefCodesBean : lRefCodesList) {
			Map<String, Object> lData = new HashMap<>();
			// Each reference code becomes a map with its id as value, its code as text and its
			// description as desc.
			lData.put("value", lRefCodesBean.getId());
			lData.put("text", lRefCodesBean.getCode());
			lData.put("desc", lRefCodesBean.getCodeDesc());
			lResults.add(lData);
		}
		return new JsonBuilder(lResults).toString();
	}
	
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Secured
	public void insert(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage) throws Exception {
		// insert and update differ only in the flag given to save: true selects the insert
		// validation mode and a new-record save, false the update ones.
		save(pExecutionContext, pRequest, pMessage, true);
	}
	
	@PUT
	@Consumes("application/json")
	@Produces("application/json")
	@Secured
	public void update(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage) throws Exception {
		save(pExecutionContext, pRequest, pMessage, false);
	}

	private void save(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage, boolean pNew) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		if (!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean)) {
			throw new CommonBusinessException("Access Denied.");
		}
		
		RefCodeValuesBean lRefCodeValuesBean = new RefCodeValuesBean();
		// pNew picks the mode string, insert or update, passed to validateAndParse; any non-empty
		// failure list is thrown as CommonValidationException before the BO is called.
		List<BeanFieldMeta.ValidationFailBean> lValidationFailBeans = refCodeValuesBeanMeta.validateAndParse(lRefCodeValuesBean, pMessage, pNew ? "insert" : "update", null);
		if (lValidationFailBeans != null && lValidationFailBeans.size() > 0) {
			throw new CommonValidationException(lValidationFailBeans);
		}
		
		refCodeValuesBO.save(pExecutionContext, lRefCodeValuesBean, lUserBean, pNew);
	}
	
	@DELETE
	@Produces("application/json")
	@Secured
	@Path("/{id}")
	public void delete(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, @PathParam("id") Long pId) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		if (!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean)) {
			throw new CommonBusinessException("Access Denied.");
		}
		RefCodeValuesBean lFilterBean = new RefCodeValuesBean();
		// Only the id is set, so the id is the sole criterion delete receives along with the user.
		lFilterBean.setId(pId);
		refCodeValuesBO.delete(pExecutionContext, lFilterBean, lUserBean);
	}
	
	@GET
	@Produces("application/json")
	@Secured
	@Path("/values/{refCode}")	
	public String lov(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, @PathParam("refCode") String pRefCode) throws Exception {
		// Values are read from RefMasterHelper by code rather than through the BO; the context and
		// request parameters are not used, and each value maps to value with its desc as text.
		List<RefCodeValuesBean> lList = RefMasterHelper.getInstance().getRefCodeValues(pRefCode);
		List<Map<String, Object>> lResults = new ArrayList<>();
		for (RefCodeValuesBean lRefCodeValuesBean : lList) {
			Map<String, Object> lData = new HashMap<>();
			lData.put("value", lRefCodeValuesBean.getValue());
			lData.put("text", lRefCodeValuesBean.getDesc());
			lResults.add(lData);
		}
		return new JsonBuilder(lResults).toString();
		
	}
	
	@GET
	@Produces("application/json")
	@Secured
	@Path("/reload")	
	public void reload(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		if (!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean)) {
			throw new CommonBusinessException("Access Denied.");
		}

		// reload takes no request data, and the void return means the client gets no body once it
		// completes.
		refCodeValuesBO.reload();
	}
	
}
