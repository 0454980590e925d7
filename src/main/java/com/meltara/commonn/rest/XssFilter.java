/*
 * Rewrites each incoming request before resource matching, replacing query parameter values, path
 * segments and header values with what XSSUtils.stripXSS returns for them. Query parameters and
 * path are rebuilt into a new request URI that is set on the context, while headers are replaced
 * in place in the context's header map.
 */
package com.meltara.commonn.rest;

import com.meltara.common.http.XSSUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;

@Provider
@PreMatching
public class XssFilter implements ContainerRequestFilter {
    
    private static final String URI_PATH_SEPARATOR = "/";

    @Override
    public void filter(ContainerRequestContext pRequestCtx) throws IOException {
        // Retrieve the query parameters from the request context
        UriBuilder lBuilder = pRequestCtx.getUriInfo().getRequestUriBuilder();
        // These values are already decoded, so stripXSS sees decoded text and the builder
        // re-encodes what it returns.
        MultivaluedMap<String, String> lQueryParams = pRequestCtx.getUriInfo().getQueryParameters();

        XSSUtils lXSSUtils = new XSSUtils();
        
        for (Map.Entry<String, List<String>> lQueryParam : lQueryParams.entrySet()) {
            String lKey = lQueryParam.getKey();
            List<String> lValues = lQueryParam.getValue();
            // Removing the key first drops the original values so only cleaned ones remain;
            // a=x&a=y is rebuilt as two cleaned a entries in the same order.
            lBuilder.replaceQueryParam(lKey);
            for (String lValue : lValues) {
                lBuilder.queryParam(lKey,lXSSUtils.stripXSS(lValue));
            }
        }

        // FIX THE PATH FIELDS
        String lAbsolutePath = pRequestCtx.getUriInfo().getAbsolutePath().getPath();
        // Adjacent separators count as one, so a path such as /x//y yields just the parts x and y.
        String[] lParts = StringUtils.split(lAbsolutePath,URI_PATH_SEPARATOR);
        for (int i=0;i<lParts.length;i++) {
            lParts[i] = lXSSUtils.stripXSS(lParts[i]);
        }
        lBuilder.replacePath(StringUtils.join(lParts,URI_PATH_SEPARATOR));
        
        // Set only after both query and path are rewritten, because under @PreMatching the changed
        // URI decides which resource method is matched.
        pRequestCtx.setRequestUri(lBuilder.build());

        // FIX THE HEADER FIELDS
        MultivaluedMap<String, String> lHeaders = pRequestCtx.getHeaders();
        for (Map.Entry<String, List<String>> lHeader : lHeaders.entrySet()) {
            String lKey = lHeader.getKey();
            List<String> lValues = lHeader.getValue();
            List<String> lCleanValues = new ArrayList();
            for (String lValue : lValues) {
                lCleanValues.add(lXSSUtils.stripXSS(lValue));
            }
            // Putting a new list under a key already present leaves the key set unchanged during
            // the loop.
            lHeaders.put(lKey, lCleanValues);
        }
    }

}
