package com.meltara.common.registry;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.GenericBean;
import com.meltara.commonn.TestDatabase;
import com.meltara.commonn.bean.BeanMeta;
import com.meltara.commonn.bo.RefCodeValuesBO;
import com.meltara.commonn.bo.RegistryBO;
import com.meltara.commonn.user.bean.IAppUserBean;

public class RegistryTest
{
	private static IAppUserBean user;

	@BeforeAll
	static void init() throws Exception
	{
		TestDatabase.init();
		BeanMetaFactory.createInstance(null);
		// as the start does, before any BO touches the memory tables
		RegistryHelper.getInstance();
		RefMasterHelper.getInstance();
		user = (IAppUserBean) Proxy.newProxyInstance(IAppUserBean.class.getClassLoader(), new Class[] {IAppUserBean.class}, (pProxy, pMethod, pArgs) -> "getId".equals(pMethod.getName()) ? 1L : null);
	}

	@Test
	void structuresComeBackTypedByTheirMembers()
	{
		RegistryHelper lRegistry = RegistryHelper.getInstance();
		HashMap lOtp = lRegistry.getStructure("server.login.2faotp");
		assertEquals(4L, lOtp.get("otplength"));
		assertEquals(Boolean.FALSE, lOtp.get("otpsms"));
		assertEquals("HmacSHA1", lRegistry.getStructure("server.login.2fatoken").get("otpalgorithm"));
		assertNull(lRegistry.getStructure("server.login.2fatoken").get("otpauthimpl"));
		assertEquals(1800L, lRegistry.getLong("server.login.sessiontimeoutinseconds"));
		assertNull(lRegistry.getStructure("no.such.key"));
		assertEquals(0, lRegistry.getStructureList("no.such.key").length);
		assertNull(lRegistry.getStructureUsingKey("server.other.uploadconfig", "docs"));
	}

	@Test
	void savedValuesAreReadInSequenceOrderAndSurviveReload() throws Exception
	{
		Map<String, Object> lData = new HashMap<String, Object>(Map.of("reId", "41", "seqNo", "0", "actiongroupid", "9", "actiongroupname", "First"));
		new RegistryBO().save(new ExecutionContext(null), lData, user, false);
		new RegistryBO().save(new ExecutionContext(null), new HashMap<String, Object>(Map.of("reId", "27", "genericmessage", "Y")), user, false);
		for(int lPass = 0; lPass < 2; lPass++)
		{
			HashMap[] lGroups = RegistryHelper.getInstance().getStructureList("common.admin.actiongrouplist");
			assertEquals(Arrays.asList(9L, 1L, 2L), Arrays.stream(lGroups).map(pGroup -> pGroup.get("actiongroupid")).collect(Collectors.toList()));
			assertEquals("Y", RegistryHelper.getInstance().getString("server.login.genericmessage"));
			new RegistryBO().reload();
		}
	}

	@Test
	void insertedRefCodeValueIsListedAndValidatesRefCodeMeta() throws Exception
	{
		RefCodeValuesBean lValue = new RefCodeValuesBean();
		lValue.setRECId(1L);
		lValue.setValue("AUDITOR");
		lValue.setDesc("Auditor");
		new RefCodeValuesBO().save(new ExecutionContext(null), lValue, user, true);
		RefMasterHelper lRefMaster = RefMasterHelper.getInstance();
		assertEquals(Arrays.asList("ADMIN", "USER", "AUDITOR"), lRefMaster.getRefCodeValues("USER_TYPE").stream().map(RefCodeValuesBean::getValue).collect(Collectors.toList()));
		assertEquals("Auditor", lRefMaster.getRefCodeValuesBean("AUDITOR", "USER_TYPE").getDesc());
		assertTrue(lRefMaster.getRefCodeValues("NO_SUCH_CODE").isEmpty());

		BeanMeta lMeta = BeanMetaFactory.getInstance().getBeanMeta(null, "com/meltara/common/registry/RefCodeCheck.json");
		assertTrue(lMeta.validateAndParse(new GenericBean(), "{\"userType\":\"AUDITOR\"}", null).isEmpty());
		assertEquals(1, lMeta.validateAndParse(new GenericBean(), "{\"userType\":\"NOBODY\"}", null).size());
	}
}
