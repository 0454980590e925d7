/*
 * Exposes MessageData records over REST under /messagedata: an HTML page, a single-record read, a
 * filtered list as JSON or CSV, pick lists, insert, update, delete and a send action. Most
 * handlers first resolve the logged-in user and reject anyone who is not a platform admin. They
 * then turn JSON bodies into MessageDataBean objects through the shared bean metadata and hand
 * them to MessageDataBO. Results are turned back into JSON or CSV by the same metadata.
 */
package com.meltara.commonn.messaging.rest;

import com.meltara.common.messaging.bean.MessageDataBean;
import com.meltara.commonn.AuthenticationHandler;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.CommonValidationException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.Secured;
import com.meltara.commonn.bean.BeanFieldMeta;
import com.meltara.commonn.bean.BeanMeta;
import com.meltara.commonn.messaging.bo.MessageDataBO;
import com.meltara.commonn.other.bean.FileDownloadBean;
import com.meltara.commonn.user.AccessControlHelper;
import com.meltara.commonn.user.bean.IAppUserBean;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/messagedata")
@SuppressWarnings({"unchecked","rawtypes"})
public class MessageDataResource {
	public static final Logger logger = LoggerFactory.getLogger(MessageDataResource.class);
	
	
	// The bean metadata does the parsing, validation and formatting for the record endpoints
	// below.
	private MessageDataBO messageDataBO = new MessageDataBO();
	private BeanMeta messageDataBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(MessageDataBean.class);
	
	// Columns used by list and listCsv when the request gives no columnNames; their order is the
	// order of values in each output row.
	private List<String> defaultListFields = Arrays.asList(new String[]{
		"id",
		"referenceKey",
		"type",
		"data1",
		"data2",
		"data3",
		"template",
		"status",
		"count",
		"recordTime",
	});

	private List<String> lovFields = Arrays.asList(new String[]{
		"id",
		"referenceKey",
	});
	
	
	@GET
	@Produces("text/html")
	public void page(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse, @QueryParam("new") Boolean pNew, @QueryParam("id") Long pId) throws Exception {
		// new takes precedence, so when both parameters are present the id is ignored.
		if(pNew != null){
			pRequest.setAttribute("new", pNew);
		}
		else if(pId != null) {
			Object[] lKey = new Object[]{pId};
			// The key reaches the page as a JSON array, so id 42 becomes the string [42].
			String lModify = new JsonBuilder(lKey).toString();
			pRequest.setAttribute("modify", lModify);
		}

		pRequest.getRequestDispatcher("/WEB-INF/messagedata.jsp").forward(pRequest, pResponse);
	}

	@GET
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Path("/{id}")
	@Secured
	public String get(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, @PathParam("id") Long pId) throws Exception{
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		// Only platform admins may read a record; anyone else gets an "Access Denied." business
		// exception.
		if(!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean)){
			throw new CommonBusinessException("Access Denied.");
		}

		MessageDataBean lFilterBean = new MessageDataBean();
		lFilterBean.setId(pId);

		// findBean throws rather than returning null, so an unknown id never reaches formatAsJson.
		MessageDataBean lMessageDataBean = messageDataBO.findBean(pExecutionContext, lFilterBean);
		
		return messageDataBeanMeta.formatAsJson(lMessageDataBean);
	}
	
	// This and listCsv share POST /all and differ only in the type they produce, so the request's
	// accepted media type chooses JSON rows or a CSV file.
	@POST
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Secured(secKey="mnuMessagedata-view")
	@Path("/all")
	public String list(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pFilter) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		if(!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean)){
			throw new CommonBusinessException("Access Denied.");
		}

		JsonSlurper lJsonSlurper = new JsonSlurper();
		// The body is a JSON object holding filter values and an optional columnNames list.
		Map<String, Object> lMap = (Map<String, Object>)lJsonSlurper.parseText(pFilter);
		if(lMap.get("columnNames") != null){
			System.out.println(lMap.get("columnNames").getClass());
		}
		MessageDataBean lFilterBean = new MessageDataBean();
		// Filter values are parsed onto an empty bean, which findList turns into SQL conditions
		// plus its from/to date range.
		messageDataBeanMeta.validateAndParse(lFilterBean, lMap, null, null);
		 
		// Requested columns replace the defaults and decide both which values appear and their
		// order in each row.
		List<String> lFields = (List<String>)lMap.get("columnNames");
		if(lFields == null){
			lFields = defaultListFields;
		}
		 
		List<MessageDataBean> lMessageDataList = messageDataBO.findList(pExecutionContext, lFilterBean, lFields, lUserBean);

		List<Object[]> lResults = new ArrayList<Object[]>();
		for(MessageDataBean lMessageDataBean : lMessageDataList){
			// Each bean becomes one array with values in lFields order, so two matching rows give
			// a JSON array holding two arrays.
			lResults.add(messageDataBeanMeta.formatAsArray(lMessageDataBean, null, lFields, true));
		}
		
		return new JsonBuilder(lResults).toString();
	}

	@POST
	@Produces("text/csv")
	@Secured
	@Path("/all")
	public Response listCsv(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pFilter) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		if(!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean)){
			throw new CommonBusinessException("Access Denied.");
		}

		JsonSlurper lJsonSlurper = new JsonSlurper();
		Map<String, Object> lMap = (Map<String, Object>)lJsonSlurper.parseText(pFilter);
		
		MessageDataBean lFilterBean = new MessageDataBean();
		messageDataBeanMeta.validateAndParse(lFilterBean, lMap, null, null);
		 
		List<String> lFields = (List<String>)lMap.get("columnNames");
		if(lFields == null){
			lFields = defaultListFields;
		}
		 
		List<MessageDataBean> lMessageDataList = messageDataBO.findList(pExecutionContext, lFilterBean, lFields, lUserBean);
				
		// Same filtering as list, but all rows go into one CSV sent back as a download named
		// MessageData.csv.
		return new FileDownloadBean("MessageData.csv", messageDataBeanMeta.formatBeansAsCsv(lMessageDataList, null, lFields, true, true).getBytes(), null).getResponseForSendFile();
	}

	// A GET on /all returns a pick list instead of table rows, so it does not clash with the two
	// POST handlers.
	@GET
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Path("/all")
	@Secured
	public String lov(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		
		// With a null filter the date conditions are skipped, and rows come back in descending id
		// order.
		List<MessageDataBean> lMessageDataList = messageDataBO.findList(pExecutionContext, null, lovFields, lUserBean);

		 List<Map<String, Object>> lResults = new ArrayList<Map<String, Object>>();
		 for(MessageDataBean lMessageDataBean : lMessageDataList){
			 Map<String, Object> lData = new HashMap<String, Object>();
			 // Each entry is a value/text pair, e.g. id 5 with key ABC gives
			 // {"value":5,"text":"ABC"}.
			 lData.put("value", lMessageDataBean.getId());
			 lData.put("text", lMessageDataBean.getReferenceKey());
			 lResults.add(lData);
		 }

		 return new JsonBuilder(lResults).toString();
	}


	
	
	// A POST to the base path creates and a PUT updates; both go through save, with pNew telling
	// them apart.
	@POST
	@Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Secured
	public void insert(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage) throws Exception {
		save(pExecutionContext, pRequest, pMessage, true);
	}

	@PUT
	@Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Secured
	public void update(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage) throws Exception {
		save(pExecutionContext, pRequest, pMessage, false);
	}
	
	private void save(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage, boolean pNew) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		if(!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean)){
			throw new CommonBusinessException("Access Denied.");
		}

		MessageDataBean lMessageDataBean = new MessageDataBean();
		// pNew picks the validation group, "insert" or "update", so the two operations can apply
		// different field rules; any failure aborts before the BO is called.
		List<BeanFieldMeta.ValidationFailBean> lValidationFailBeans = messageDataBeanMeta.validateAndParse(lMessageDataBean, pMessage, pNew?"insert":"update", null);
		if(lValidationFailBeans != null && lValidationFailBeans.size() > 0){
			throw new CommonValidationException(lValidationFailBeans);
		}

		// The BO stamps this user as creator or updator and commits.
		messageDataBO.save(pExecutionContext, lMessageDataBean, lUserBean, pNew);
	}

	@DELETE
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Path("/{id}")
	@Secured
	public void delete(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, @PathParam("id") Long pId) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		if(!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean)){
			throw new CommonBusinessException("Access Denied.");
		}

		MessageDataBean lFilterBean = new MessageDataBean();
		lFilterBean.setId(pId);
			
		// The BO reloads the row, records the user as updator and deletes it, throwing if the id
		// does not exist.
		messageDataBO.delete(pExecutionContext, lFilterBean, lUserBean);
	}

	
	
	
	
	@GET
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Path("/allfortype")
	@Secured
	public String lovForType(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest) throws Exception {
		 List<Map<String, Object>> lResults = new ArrayList<Map<String, Object>>();
		 // Each TYPE_ARRAY entry is read as value at index 0 and display text at index 1.
		 for(Object[] lType : MessageDataBean.TYPE_ARRAY){
			 Map<String, Object> lData = new HashMap<String, Object>();
			 lData.put("value", lType[0]);
			 lData.put("text", lType[1]);
			 lResults.add(lData);
		 }

		 return new JsonBuilder(lResults).toString();
	}

	@GET
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Path("/allforstatus")
	@Secured
	public String lovForStatus(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest) throws Exception {
		 List<Map<String, Object>> lResults = new ArrayList<Map<String, Object>>();
		 // STATUS_ARRAY entries follow the same value-then-text layout.
		 for(Object[] lStatus : MessageDataBean.STATUS_ARRAY){
			 Map<String, Object> lData = new HashMap<String, Object>();
			 lData.put("value", lStatus[0]);
			 lData.put("text", lStatus[1]);
			 lResults.add(lData);
		 }

		 return new JsonBuilder(lResults).toString();
	}

	
	
	// Despite the /sendemail path, each record is routed to the email or SMS sender according to
	// its own stored type.
	@POST
	@Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Secured
	@Path("/sendemail")
	public String sendNotification(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		if(!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean)){
			throw new CommonBusinessException("Access Denied.");
		}

		JsonSlurper lJsonSlurper = new JsonSlurper();
		Map<String, Object> lMap = (Map<String, Object>)lJsonSlurper.parseText(pMessage);
		
		// The body is expected as {"mdIds": ["1","2"]}; a missing list arrives as null and the BO
		// rejects it with "Messages not selected".
		List<String> lIds = (List<String>)lMap.get(MessageDataBO.PARAM_IDLIST);
		// The empty bean only serves as the lookup key that the BO reuses for each id.
		MessageDataBean lMessageDataBean = new MessageDataBean(); 
		
		// The reply is always the BO's fixed "{}"; per-record failures are only logged there and
		// never reported to the caller.
		return messageDataBO.sendNotification(lIds, pExecutionContext, lMessageDataBean, lUserBean);
	}
}
