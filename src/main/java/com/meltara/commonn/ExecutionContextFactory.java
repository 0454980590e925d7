/*
 * Creates an ExecutionContext whose default connection is named by the DatabaseConnection
 * annotation on the Jersey resource method being invoked. Each context is registered with the
 * CloseableService, so it is closed when the request's closeables are released, and HK2's dispose
 * also closes it. A second close does nothing, since close clears every reference.
 */
package com.meltara.commonn;

import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.ws.rs.container.ResourceInfo;

import org.glassfish.hk2.api.Factory;
import org.glassfish.jersey.server.CloseableService;

public class ExecutionContextFactory implements Factory<ExecutionContext>
{
	private final ResourceInfo resourceInfo;
	private final CloseableService closeableService;
	
//*************************************************************************************************************************************************************************

	@Inject
	public ExecutionContextFactory(ResourceInfo pResourceInfo, CloseableService pCloseableService)
	{
		resourceInfo = pResourceInfo;
		closeableService = pCloseableService;
	}
	
//*************************************************************************************************************************************************************************

	@Override
	public void dispose(ExecutionContext pExecutionContext)
	{
		try
		{
			// close rolls back uncommitted work before releasing connections; any error it throws
			// is dropped.
			pExecutionContext.close();
		}
		catch(Exception lExceptionIgnored)
		{
			// Do Nothing
		}
	}

//*************************************************************************************************************************************************************************

	@Override
	public ExecutionContext provide()
	{
		Method lMethod = resourceInfo.getResourceMethod();
		// Only the method is checked; without the annotation the name is null, which
		// ExecutionContext turns into the empty default name.
		DatabaseConnection lDatabaseConnection = lMethod.getAnnotation(DatabaseConnection.class);
		String lConnectionName = lDatabaseConnection == null ? null : lDatabaseConnection.value();
		ExecutionContext lExecutionContext = new ExecutionContext(lConnectionName);
		// Registration makes the context close at the end of the request even if the resource
		// never commits or closes it.
		closeableService.add(lExecutionContext);
		return lExecutionContext;
	}
	
//*************************************************************************************************************************************************************************

}
