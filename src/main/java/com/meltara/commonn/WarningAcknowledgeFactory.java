/*
 * HK2 factory handing out the WarningAcknowledgeBean stored as a property on the injected request
 * context; dispose does nothing, as the bean stays with that context.
 */
package com.meltara.commonn;

import com.meltara.commonn.bean.WarningAcknowledgeBean;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;

import org.glassfish.hk2.api.Factory;

public class WarningAcknowledgeFactory implements Factory<WarningAcknowledgeBean> {
	private final ContainerRequestContext context;

	@Inject
	public WarningAcknowledgeFactory(ContainerRequestContext pContext) {
		this.context = pContext;
	}

	@Override
	public WarningAcknowledgeBean provide() {
		// Yields null when nothing set this property earlier in the request.
		return (WarningAcknowledgeBean) context.getProperty(WarningAcknowledgeBean.PROPERTY_WARNINGACKNOWLEDGEBEAN);
	}

	@Override
	public void dispose(WarningAcknowledgeBean pInstance) {
	}
}
