/*
 * Adds CORS method and header permissions to every response and, at debug level, logs the matched
 * resource method with the response length and status.
 */
package com.meltara.commonn.rest;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.internal.routing.UriRoutingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@PreMatching
public class CommonResponseFilter implements ContainerResponseFilter
{
	private static final Logger logger = LoggerFactory.getLogger(CommonResponseFilter.class);
	
	@Override
	public void filter(ContainerRequestContext pRequestCtx, ContainerResponseContext pResponseCtx) throws IOException
	{
		pResponseCtx.getHeaders().add("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT");
		
		// LoginKey is the only request header listed for cross-origin calls.
		pResponseCtx.getHeaders().add("Access-Control-Allow-Headers", "LoginKey");

		if (logger.isDebugEnabled())
		{
			Method lMethod = ((UriRoutingContext) pRequestCtx.getUriInfo()).getResourceMethod();

			if (logger.isDebugEnabled())
			{
				// No resource method is matched when routing failed, so the log falls back to the
				// request path.
				if (lMethod != null)
				{
					logger.debug("RESPONSE : " + lMethod.getName() + " " + lMethod + " " + pResponseCtx.getLength() + " " + pResponseCtx.getStatus());
				}
				else
				{
					logger.debug("RESPONSE : " + pRequestCtx.getUriInfo().getPath() + " Method not found.");
				}
			}
		}
	}
}
