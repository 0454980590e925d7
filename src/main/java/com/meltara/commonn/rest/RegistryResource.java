/*
 * Serves a registry admin page and a JSON API over registry entries under /registry. The HTML GET
 * forwards to a JSP. Every other endpoint first resolves the logged-in user from the request and
 * rejects anyone who is not a platform admin with a CommonBusinessException, then delegates to the
 * one RegistryBO held by the resource. The list endpoint also uses the bean metadata for
 * RegistryEntryBean to turn the JSON body into a filter bean and each result into a row array.
 */
package com.meltara.commonn.rest;

import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.commonn.AuthenticationHandler;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.Secured;
import com.meltara.commonn.bean.BeanMeta;
import com.meltara.commonn.bo.RegistryBO;
import com.meltara.commonn.user.AccessControlHelper;
import com.meltara.commonn.user.bean.IAppUserBean;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.util.ArrayList;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Declared a singleton, so the single RegistryBO and BeanMeta in the fields below are shared by
 * all concurrent requests.
 */
@Singleton
@Path("/registry")
public class RegistryResource {

    // *************************************************************************
    // * Instance Fields
    // *************************************************************************

    private RegistryBO registryBO = new RegistryBO();

    /**
     * Looked up once when the resource is built; list uses it both to fill the filter bean from
     * the request map and to format each result as an array.
     */
    private BeanMeta registryEntriesBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(RegistryEntryBean.class);

    
    // *************************************************************************
    // * Constructors
    // *************************************************************************

    public RegistryResource() {
    }

    
    // *************************************************************************
    // * Public Methods
    // *************************************************************************

    @GET 
    @Produces(MediaType.TEXT_HTML)
    public void page(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse) throws Exception {
        pRequest.getRequestDispatcher("/WEB-INF/registry.jsp").forward(pRequest, pResponse);
    }
    
    @GET 
    @Produces(MediaType.APPLICATION_JSON)
    @Secured @Path("/{id}")
    public String get(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, @PathParam("id") Long pId) throws Exception {
        // The admin check runs before any parsing or lookup, so a non-admin never reaches
        // RegistryBO; the same guard repeats in each JSON endpoint below.
        IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
        if (!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean))
            throw new CommonBusinessException("Access Denied.");
        
        // A bean carrying only the id from the path acts as the query filter; for example GET
        // /registry/42 asks RegistryBO for the JSON of entry 42.
        RegistryEntryBean lFilterBean = new RegistryEntryBean();
        lFilterBean.setId(pId);
        return registryBO.getJson(pExecutionContext, lFilterBean);
    }
    
    @POST 
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Secured @Path("/all")
    public String list(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pFilter) throws Exception {
        IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
        if (!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean))
            throw new CommonBusinessException("Access Denied.");
        
        JsonSlurper lJsonSlurper = new JsonSlurper();
        // The body must be a JSON object, since an array or scalar body fails this cast; the same
        // map supplies both the filter fields and the column list.
        Map<String,Object> lMap = (Map<String, Object>)lJsonSlurper.parseText(pFilter);
        
        RegistryEntryBean lFilterBean = new RegistryEntryBean();
        registryEntriesBeanMeta.validateAndParse(lFilterBean, lMap, null, null); // Fill the filter bean from the request values

        // columnNames chooses the fields handed to formatAsArray for each row, for example a body
        // holding "columnNames":["id","name"] asks for those two fields.
        List<String> lFields = (List<String>)lMap.get("columnNames");

        // Filtering happens in RegistryBO; this method only reshapes the returned beans.
        List<RegistryEntryBean> lList = registryBO.findRegistryEntriesList(pExecutionContext, lFilterBean, null, lUserBean);
        List<Object[]> lResults = new ArrayList<Object[]>();
        
        for (RegistryEntryBean lRegistryEntryBean : lList) {
            lResults.add(registryEntriesBeanMeta.formatAsArray(lRegistryEntryBean, null, lFields, true));
        }

        // Serialized as a JSON array of arrays, one inner array per entry; when nothing matches
        // the result is [].
        return new JsonBuilder(lResults).toString();
    }

    @PUT 
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Secured
    public void update(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage) throws Exception {
        IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
        if (!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean))
            throw new CommonBusinessException("Access Denied.");
        
        JsonSlurper lJsonSlurper = new JsonSlurper();
        // The whole parsed object goes to RegistryBO.save, so which fields are required or allowed
        // is decided there; nothing is returned to the caller.
        Map<String,Object> lData = (Map<String,Object>)lJsonSlurper.parseText(pMessage);
        registryBO.save(pExecutionContext, lData, lUserBean, false);
    }
    
    @DELETE 
    @Produces(MediaType.APPLICATION_JSON)
    @Secured @Path("/{reid}/{revid}")
    public void delete(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, @PathParam("reid") Long pReId, @PathParam("revid") Long pRevId) throws Exception {
        IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
        if (!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean))
            throw new CommonBusinessException("Access Denied.");
        
        // Both the entry id and the revision id come from the path, so DELETE /registry/7/3 passes
        // 7 and 3.
        registryBO.delete(pExecutionContext, pReId, pRevId, lUserBean);
    }

    @GET 
    @Produces(MediaType.APPLICATION_JSON)
    @Secured @Path("/reload")
    public void reload(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest) throws Exception {
        IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
        if (!AccessControlHelper.getInstance().getAccessRuleDefiner().isPlatformAdmin(lUserBean))
            throw new CommonBusinessException("Access Denied.");
        
        // Returns no body, so success shows only as a response without an error.
        registryBO.reload();
    }
    
}
