/*
 * Registers HK2 bindings for the Jersey application: ExecutionContext through its factory,
 * WarningAcknowledgeBean per request, and in live mode every resource class from the given
 * ResourceConfig as a singleton. The mode is fixed in the constructor from a system property and
 * read when configure runs.
 */
package com.meltara.commonn;

import com.meltara.commonn.bean.WarningAcknowledgeBean;

import java.lang.reflect.Type;
import java.util.Set;

import javax.inject.Singleton;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is for performing common jersey function registration like database connection.
 *
 */
public class DefaultBinder extends AbstractBinder
{
	private static final Logger logger = LoggerFactory.getLogger(DefaultBinder.class);
	private final ResourceConfig resourceConfig;
	private boolean liveMode;
	
//*************************************************************************************************************************************************************************
	
	public DefaultBinder(ResourceConfig pResourceConfig)
	{
		super();
		resourceConfig = pResourceConfig;
		// Live unless the DevMode system property equals Y, ignoring case; an absent property
		// means live.
		liveMode = !"Y".equalsIgnoreCase(System.getProperty("DevMode"));
	}
	
//*************************************************************************************************************************************************************************

	@Override
	protected void configure()
	{
		bindFactory(ExecutionContextFactory.class).to(ExecutionContext.class);
		bindFactory(WarningAcknowledgeFactory.class).to(WarningAcknowledgeBean.class).in(RequestScoped.class);
		
		logger.info(new StringBuilder("****************").append(liveMode ? "Prod" : "Dev").append(" Mode****************").toString());
		// In dev mode, resource classes get no binding here and keep whatever lifecycle Jersey
		// otherwise gives them.
		if(liveMode)
		{
			Set<Class<?>> lSet = resourceConfig.getClasses();
			for(Class<?> lResource : lSet)
			{	
				logger.info(new StringBuilder("@Singleton : ").append(lResource).toString());
				// Binds each class with itself as the contract, so injecting it by its own type
				// resolves to the single instance.
				bind(lResource).to((Type) lResource).in(Singleton.class);
			}
		}
	}
	
//*************************************************************************************************************************************************************************

}
