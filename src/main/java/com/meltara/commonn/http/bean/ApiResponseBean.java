package com.meltara.commonn.http.bean;

import groovy.json.JsonBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Holds one HTTP response; header names are stored in lower case.
 */
public class ApiResponseBean
{
	public final static String FIELDGROUP_TOSTRING = "toString";

	private Long statusCode;
	private String responseText;
	private Object responseJson;
	private Boolean error;
	private Boolean json;
	private Map<String, String> headers;

	/**
	 * 获取响应头
	 * hdr
	 *
	 * @return the hdr
	 */
	public String getHdr()
	{
		if (headers == null)
		{
			return null;
		}
		JsonBuilder lBuilder = new JsonBuilder(headers);
		return lBuilder.toString();
	}

	/**
	 * headers
	 *
	 * @return the headers
	 */
	public Map<String, String> getHeaders()
	{
		return Objects.isNull(headers) ? null : Collections.unmodifiableMap(headers);
	}

	/**
	 * 根据key 获取值
	 *
	 * @param pName
	 * @return
	 */
	public String getHeader(String pName)
	{
		// Lookup ignores case because setHeaders stores lower-case keys. Returns an empty string
		// when no header was ever set, but null when only this name is absent.
		return Objects.isNull(headers) ? "" : headers.get(pName.toLowerCase());
	}

	/**
	 * 设置响应头
	 *
	 * @param pKey
	 * @param pValue
	 */
	public void setHeaders(String pKey, String pValue)
	{
		if (Objects.isNull(headers))
		{
			headers = new HashMap<>();
		}
		// Lower-casing lets getHeader match any case; a later header with the same name in other
		// case overwrites the earlier one.
		headers.put(pKey.toLowerCase(), pValue);

	}

	/**
	 * 获取响应结果状态码：
	 * statusCode
	 *
	 * @return the statusCode
	 */
	public Long getStatusCode()
	{
		return statusCode;
	}

	/**
	 * 设置响应结果状态码：
	 * statusCode
	 *
	 * @param pStatusCode the statusCode to set
	 */
	public void setStatusCode(Long pStatusCode)
	{
		this.statusCode = pStatusCode;
	}

	/**
	 * 获取响应结果内容，如果是 json 字符串 也会序列化到 object 上：
	 * responseText
	 *
	 * @return the responseText
	 */
	public String getResponseText()
	{
		return responseText;
	}

	/**
	 * 设置响应结果内容：
	 * responseText
	 *
	 * @param pResponseText the responseText to set
	 */
	public void setResponseText(String pResponseText)
	{
		this.responseText = pResponseText;
	}

	/**
	 * 响应结果：
	 * responseJson
	 *
	 * @return the responseJson
	 */
	public Object getResponseJson()
	{
		return responseJson;
	}

	/**
	 * 响应结果：
	 * responseJson
	 *
	 * @param pResponseJson the responseJson to set
	 */
	public void setResponseJson(Object pResponseJson)
	{
		this.responseJson = pResponseJson;
	}

	/**
	 * error
	 *
	 * @return the error
	 */
	public Boolean getError()
	{
		return error;
	}

	/**
	 * error
	 *
	 * @param pError the error to set
	 */
	public void setError(Boolean pError)
	{
		this.error = pError;
	}

	/**
	 * 响应识别为json的时候返回true：
	 * json
	 *
	 * @return the json
	 */
	public Boolean getJson()
	{
		return json;
	}

	/**
	 * 响应识别为json的时候设置为true：
	 * json
	 *
	 * @param pJson the json to set
	 */
	public void setJson(Boolean pJson)
	{
		this.json = pJson;
	}

	@Override
	public String toString()
	{
		// Headers and the json flag are left out of this text.
		return super.toString() + " [statusCode=" + statusCode + ", responseText=" + responseText + ", responseJson=" + responseJson + ", error="
				+ error + "]";
	}

}
