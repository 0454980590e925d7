/*
 * Reads registry values loaded into the test database, and checks a field whose allowed values
 * come from a code list.
 */
package com.meltara.common.registry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.GenericBean;
import com.meltara.commonn.TestDatabase;
import com.meltara.commonn.bean.BeanMeta;

public class RegistryTest
{
	@BeforeAll
	static void init() throws Exception
	{
		TestDatabase.init();
		BeanMetaFactory.createInstance(null);
	}

	@Test
	void structuresComeBackTypedByTheirMembers()
	{
		RegistryHelper lRegistry = RegistryHelper.getInstance();
		HashMap lOtp = lRegistry.getStructure("server.login.2faotp");
		// Numbers come back as Long and flags as Boolean, typed by the structure's member
		// definitions.
		assertEquals(4L, lOtp.get("otplength"));
		assertEquals(Boolean.FALSE, lOtp.get("otpsms"));
		assertEquals("HmacSHA1", lRegistry.getStructure("server.login.2fatoken").get("otpalgorithm"));
		assertNull(lRegistry.getStructure("server.login.2fatoken").get("otpauthimpl"));
		assertEquals(1800L, lRegistry.getLong("server.login.sessiontimeoutinseconds"));
		// A missing key gives null for a structure, an empty array for a structure list, and null
		// for a keyed lookup.
		assertNull(lRegistry.getStructure("no.such.key"));
		assertEquals(0, lRegistry.getStructureList("no.such.key").length);
		assertNull(lRegistry.getStructureUsingKey("server.other.uploadconfig", "docs"));
	}

	@Test
	void refCodeFieldTakesOnlyValuesOfItsList()
	{
		BeanMeta lMeta = BeanMetaFactory.getInstance().getBeanMeta(null, "com/meltara/common/registry/RefCodeCheck.json");
		assertTrue(lMeta.validateAndParse(new GenericBean(), "{\"userType\":\"ADMIN\"}", null).isEmpty());
		// A value outside the USER_TYPE list yields exactly one validation message, while "ADMIN"
		// yields none.
		assertEquals(1, lMeta.validateAndParse(new GenericBean(), "{\"userType\":\"NOBODY\"}", null).size());
	}
}
