/*
 * Checks that BeanFieldMeta compares equal booleans as equal and that an OBJECT field rejects text
 * that is not a JSON object.
 */
package com.meltara.commonn.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.GenericBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BeanFieldMetaTest
{
	@Test
	void equalBooleansAreEqual() throws Exception
	{
		BeanFieldMeta lMeta = new BeanFieldMeta("T", Map.of("name", "active", "dataType", "BOOLEAN"), null);
		assertTrue(lMeta.equals(Boolean.TRUE, Boolean.TRUE, null));
	}

	@Test
	void objectValueThatIsNoObjectFailsValidation() throws Exception
	{
		// Creates the bean meta factory before an OBJECT field meta is built for
		// RefCodeValuesBean.
		BeanMetaFactory.createInstance(null);
		BeanFieldMeta lMeta = new BeanFieldMeta("T", Map.of("name", "code", "dataType", "OBJECT", "objectClass", RefCodeValuesBean.class.getName()), null);
		// A truncated object and a JSON array must each fail with the same single message, named
		// Code after the field code.
		for(String lValue : List.of("{\"value\":", "[\"A\"]"))
		{
			List<BeanFieldMeta.ValidationFailBean> lMessages = lMeta.validateAndParse(new GenericBean(), lValue, null, new ArrayList<>());
			assertEquals(List.of("Code:Unable to set value. Reason Invalid Object"), lMessages.stream().map(pBean -> pBean.getName() + ":" + pBean.getMessage()).toList());
		}
	}
}
