/*
 * Shared string keys for request headers, cookies, query parameters, request attributes and upload
 * registry settings, plus two enums that carry the codes Y and N.
 */
package com.meltara.commonn;

public class CommonAppConstants {
	/**
	 * BeanMetaFactory reads this as a system property; the value Y, ignoring case, turns off live
	 * mode.
	 */
	public static final String PROFILE_DEVMODE = "DevMode";

	/**
	 * The header and cookie names differ only in case: loginKey versus LoginKey.
	 */
	public static final String HEADER_LOGINKEY = "loginKey";
	public static final String COOKIE_LOGINKEY = "LoginKey";
	public static final String HEADER_DOMAIN = "domain";
	public static final String HEADER_LOGIN = "login";
	public static final String HEADER_PASSWORD = "password";
	public static final String HEADER_ENCPASSWORD = "encPassword";

	public static final String PARAM_NEW = "new";
	public static final String PARAM_MODIFY = "modify";
	public static final String PARAM_DESCRIPTIVE = "descriptive";

	public static final String ATTR_BEANMETA = "beanMeta";
	public static final String ATTR_LOVFIELDS = "lovFields";
	public static final String ATTR_LOVGRIDFIELDS = "lovGridFields";
	public static final String ATTR_KEYFIELDS = "keyFields";
	public static final String ATTR_RESOURCE = "resource";
	public static final String ATTR_LIMITROWS = "limitrows";

	public static final String HEADER_REQUEST_ID = "req-otp-id";
	public static final String HEADER_RESPONSE_OTP = "resp-otp";

	/**
	 * Registry key for the upload configuration; the ATTRIBUTE_ names that follow sit beside it.
	 */
	public static final String REGISTRY_FILEUPLOADS = "server.other.uploadconfig";
	public static final String ATTRIBUTE_UPLOADPATH = "uploadpath";
	public static final String ATTRIBUTE_EXTENTIONS = "extentions";
	public static final String ATTRIBUTE_HANDLER = "handler";
	public static final String ATTRIBUTE_DBSTORE = "dbstore";
	public static final String ATTRIBUTE_FOLDER_DATEFORMAT = "dateformat";
	public static final String ATTRIBUTE_SECURE = "secure";

	/**
	 * Single-constant enum whose getCode returns Y; YesNo below also offers No with code N.
	 */
	public enum Yes implements IKeyValEnumInterface<String> {
		Yes("Y");

		private final String code;

		private Yes(String pCode) {
			code = pCode;
		}

		@Override
		public String getCode() {
			return code;
		}
	}

	public enum YesNo implements IKeyValEnumInterface<String> {
		Yes("Y"),
		No("N");

		private final String code;

		private YesNo(String pCode) {
			code = pCode;
		}

		@Override
		public String getCode() {
			return code;
		}
	}
}
