package com.meltara.commonn.http.bean;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Mutable request description. Headers and params are created lazily on first add and stay null
 * until then.
 */
public class ApiRequestBean
{


	/**
	 * 请求头
	 */
	private Map<String, String> headers;
	/**
	 * 请求方法
	 */
	private String method;

	/**
	 * 请求参数
	 */
	private List<KeyValueBean> params;
	/**
	 * 请求类容
	 */
	private String body;

    /**
     * 格式
     */
    private String type;
    /**
     * 请求地址
     */
    private String url;

    /**
     * 获取请求头
     * hdr
     *
     * @return the hdr
     */
    public String getHdr()
    {
        // Serialises the headers as a JSON object string, e.g. {"Accept":"text/plain"}; null when
        // no header was ever set.
        if (headers == null)
        {
            return null;
        }
        JsonBuilder lBuilder = new JsonBuilder(headers);
        return lBuilder.toString();
    }

    /**
     * 设置请求头
     * hdr
     *
     * @param pHdr the hdr to set
     */
    public void setHdr(String pHdr)
    {
        // Blank input clears the headers. Non-blank input must be a JSON object, and the parsed
        // map replaces all existing headers.
        if(StringUtils.isNotBlank(pHdr)){
            headers = (Map<String, String>) new JsonSlurper().parseText(pHdr);

        }else{
            headers=null;
        }
    }


    /**
     * 获取请求头
     * headers
     *
     * @return the headers
     */
    public Map<String, String> getHeaders()
    {
        // Read-only view; changes go through setHeaders and removeHeaders.
        return Objects.isNull(headers) ? null : Collections.unmodifiableMap(headers);
    }

    /**
     * 设置请求头
     *
     * @param pKey
     * @param pValue
     */
    public void setHeaders(String pKey, String pValue)
    {
        // Adds or overwrites one header; the key keeps its case.
        if (Objects.isNull(headers))
        {
            headers = new HashMap<>();
        }
        headers.put(pKey, pValue);
    }


    /**
     * 根据key 删除请求头
     *
     * @param pKey
     */
    public void removeHeaders(String pKey)
    {
        if (Objects.nonNull(headers))
        {
            headers.remove(pKey);
        }

    }



    /**
     * 获取请求方法：
     * method
     *
     * @return the method
     */
    public String getMethod()
    {
        return method;
    }

    /**
     * 设置请求方法：
     * method
     *
     * @param pMethod the method to set
     */
    public void setMethod(String pMethod)
    {
        this.method = pMethod;
    }

    /**
     * 获取请求参数：
     * params
     *
     * @return the params
     */
    public List<KeyValueBean> getParams()
    {
        return Objects.isNull(params) ? null : Collections.unmodifiableList(params);
    }

    /**
     * 设置请求参数
     *
     * @param pParams the params to set
     */
    public void setParams(ArrayList<KeyValueBean> pParams)
    {
        // Appends to the existing list rather than replacing it; a null argument throws.
        if (Objects.isNull(params))
        {
            params = new ArrayList<KeyValueBean>();
        }
        params.addAll(pParams);
    }

    /**
     * 添加参数
     *
     * @param pName
     * @param pValue
     */
    public void addParam(String pName, String pValue)
    {
        if (Objects.isNull(params))
        {
            params = new ArrayList<KeyValueBean>();
        }

        // Duplicate names are kept, so a parameter may repeat.
        params.add(new KeyValueBean(pName, pValue));
    }

    /**
     * 获取请求类容：
     * body
     *
     * @return the body
     */
    public String getBody()
    {
        return body;
    }

    /**
     * 设置请求类容：
     * body
     *
     * @param pBody the body to set
     */
    public void setBody(String pBody)
    {
        this.body = pBody;
    }

    /**
     * 格式
     * type
     *
     * @return the type
     */
    public String getType()
    {
        return type;
    }

    /**
     * 格式
     * type
     *
     * @param pType the type to set
     */
    public void setType(String pType)
    {
        this.type = pType;
    }

    /**
     * 获取请求地址：
     * url
     *
     * @return the url
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * 设置请求地址：
     * url
     *
     * @param pUrl the url to set
     */
    public void setUrl(String pUrl)
    {
        this.url = pUrl;
    }


}
