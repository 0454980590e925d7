/*
 * Checked exception that carries either a plain message or a list of per-field validation
 * failures.
 */
package com.meltara.commonn;

import com.meltara.commonn.bean.BeanFieldMeta.ValidationFailBean;

import java.util.List;

public class CommonValidationException extends Exception {
	private List<ValidationFailBean> validationFailBeans;

	public CommonValidationException(String pMessage) {
		super(pMessage);
	}

	public CommonValidationException(List<ValidationFailBean> pValidationFailBeans) {
		this.validationFailBeans = pValidationFailBeans;
	}

	public List<ValidationFailBean> getValidationFailBeans() {
		return this.validationFailBeans;
	}

	/**
	 * With a failure list, builds name:message pairs, each followed by "; ". For example, two
	 * failures give email:Required; age:Too low; including the trailing separator, and an empty
	 * list gives an empty string.
	 */
	@Override
	public String getMessage() {
		if (this.validationFailBeans != null) {
			StringBuilder lMessage = new StringBuilder();

			for (ValidationFailBean lValidationFailBean : this.validationFailBeans) {
				lMessage.append(lValidationFailBean.getName()).append(":").append(lValidationFailBean.getMessage()).append("; ");
			}

			return lMessage.toString();
		}

		return super.getMessage();
	}
}
