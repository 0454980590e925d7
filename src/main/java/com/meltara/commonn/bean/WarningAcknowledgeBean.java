/*
 * Carries a fixed list of warning keys built from the constructor arguments. A null or empty
 * argument gives an empty immutable list. Any other input gives a read-only view over the passed
 * array, so later writes to that array show through.
 */
package com.meltara.commonn.bean;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WarningAcknowledgeBean {

	public static final String PROPERTY_WARNINGACKNOWLEDGEBEAN = WarningAcknowledgeBean.class.getCanonicalName();

	private final List<String> warnKeys;

	public WarningAcknowledgeBean(String... pKeys) {
		if (pKeys == null || pKeys.length == 0) {
			warnKeys = Collections.emptyList();
		}
		else {
			warnKeys = Collections.unmodifiableList(Arrays.asList(pKeys));
		}
	}

	public List<String> getWarnKeys() {
		return warnKeys;
	}

}
