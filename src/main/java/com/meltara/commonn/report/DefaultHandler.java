/*
 * Runs one configurable report over a bean type. initialize reads its settings from a map, builds
 * the data access object and bean metadata, and resolves the field names once. getJson, getCsv and
 * getData all fetch beans through getBeanList and differ only in record cap and output shape.
 * initialize must run before the query methods, since the DAO, metadata and field lists are null
 * until then.
 */
package com.meltara.commonn.report;

import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.bean.BeanFieldMeta;
import com.meltara.commonn.bean.BeanMeta;
import com.meltara.commonn.user.bean.IAppUserBean;

import groovy.json.JsonBuilder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHandler {

	protected final static Logger logger = LoggerFactory.getLogger(DefaultHandler.class);
	public static final int MAX_RECORD_COUNT = 100;
	private static final String COMMA = ",";
	private static final String NEWLINE = "\r\n";


	private String id;
	private String label;
	private String beanClass;
	private String beanMetaFile;
	private String tableName;
	private boolean secure;
	private String secKey;
	private List<String> listFields;
	private List<String> filterFields;
	private String orderBy;
	/**
	 * Row cap passed by getJson alone; 0 when the map has no limitRecords entry.
	 */
	private int limitRecords;
	private Map<String, Object> defaultFilters;
	private GenericDAO genericDAO;
	private BeanMeta beanMeta;
	private List<BeanFieldMeta> listFieldMetas;
	private List<BeanFieldMeta> filterFieldMetas;


	/**
	 * Each key is cast to its expected type, so a value of another type throws ClassCastException.
	 * "secure" is unboxed to a primitive, so a missing key throws NullPointerException. beanClass
	 * must name a loadable class or Class.forName fails.
	 */
	@SuppressWarnings("unchecked")
	public void initialize(Map<String, Object> pMap) throws Exception {
		this.id = (String)pMap.get("id");
		this.label = (String)pMap.get("label");
		this.beanClass = (String)pMap.get("beanClass");
		this.beanMetaFile = (String)pMap.get("beanMetaFile");
		this.tableName = (String)pMap.get("tableName");
		this.secure = (boolean)pMap.get("secure");
		this.secKey = (String)pMap.get("secKey");
		this.listFields = (List<String>) pMap.get("listFields");
		this.filterFields = (List<String>) pMap.get("filterFields");
		this.orderBy = (String)pMap.get("orderBy");
		Number lNumber = (Number)pMap.get("limitRecords");
		// Any Number is accepted and truncated to int, e.g. a Long 50 or a Double 50.9 both give
		// 50.
		this.limitRecords = lNumber == null ? 0 : lNumber.intValue();
		this.defaultFilters = (Map<String, Object>)pMap.get("defaultFilters");


		if (StringUtils.isBlank(this.tableName)) {
			this.tableName = null; // using default
		}

		Class lClass = Class.forName(this.beanClass);

		// Without a meta file the DAO derives the metadata from the class. With one, the metadata
		// is loaded first and handed to the DAO, so in both cases handler and DAO use the same
		// metadata object.
		if (StringUtils.isBlank(this.beanMetaFile)) {
			this.genericDAO = new GenericDAO<>(lClass, this.tableName);
			this.beanMeta  =  this.genericDAO.getBeanMeta();
		} else {
			this.beanMeta  = BeanMetaFactory.getInstance().getBeanMeta(null, this.beanMetaFile);
			this.genericDAO = new GenericDAO<>(lClass, this.tableName, this.beanMeta);
		}

		// getCsv takes its column labels and order from listFieldMetas.
		this.listFieldMetas = this.beanMeta.getFieldListFromNames(this.listFields);
		this.filterFieldMetas = this.beanMeta.getFieldListFromNames(this.filterFields);

	}


	public String getId() {
		return this.id;
	}

	public String getLabel() {
		return this.label;
	}

	public String getBeanClass() {
		return this.beanClass;
	}

	public String getTableName() {
		return this.tableName;
	}


	public Boolean getSecure() {
		return this.secure;
	}


	public String getSecKey() {
		return this.secKey;
	}


	public List<String> getListFields() {
		return this.listFields;
	}


	public List<String> getFilterFields() {
		return this.filterFields;
	}

	public String getOrderBy() {
		return this.orderBy;
	}

	public void setOrderBy(String pOrderBy) {
		this.orderBy = pOrderBy;
	}


	public GenericDAO getGenericDAO() {
		return this.genericDAO;
	}


	public BeanMeta getBeanMeta() {
		return this.beanMeta;
	}


	public List<BeanFieldMeta> getListFieldMetas() {
		return this.listFieldMetas;
	}


	public List<BeanFieldMeta> getFilterFieldMetas() {
		return this.filterFieldMetas;
	}


	public int getLimitRecords() {
		return this.limitRecords;
	}


	public Map<String, Object> getDefaultFilters() {
		return this.defaultFilters;
	}


	public void setDefaultFilters(Map<String, Object> pDefaultFilters) {
		this.defaultFilters = pDefaultFilters;
	}


	/**
	 * Each bean becomes an array of its listFields values, and the list is rendered as a JSON
	 * array holding one inner array per bean.
	 */
	public String getJson(Connection pConnection, Map<String, Object> pFilterMap, IAppUserBean pAppUserBean) throws Exception {

		List        lList;

		lList = this.getBeanList(pConnection, pFilterMap, this.limitRecords, pAppUserBean);

		List<Object[]> lResults = new ArrayList<Object[]>();
		for (Object lBean : lList) {
			lResults.add(this.beanMeta.formatAsArray(lBean, null, this.listFields, true));
		}

		return new JsonBuilder(lResults).toString();
	}



	public String getCsv(Connection pConnection, Map<String, Object> pFilterMap, IAppUserBean pAppUserBean) throws Exception {

		List                lList;
		StringBuilder      	lBuilder;
		String              lSeparator;


		// A record count of 0 is passed here and in getData, where getJson passes limitRecords.
		lList = this.getBeanList(pConnection, pFilterMap, 0, pAppUserBean);

		lBuilder = new StringBuilder();

		// Labels and values are separated by commas. A value with a comma, quote or line break is
		// written in double quotes, its quotes doubled; a null value leaves its column empty.
		lSeparator = "";
		for (BeanFieldMeta lBeanFieldMeta : this.listFieldMetas) {
			lBuilder.append(lSeparator).append(lBeanFieldMeta.getLabel());
			lSeparator = COMMA;
		}


		// Each data row is preceded, not followed, by the line break, so there is no trailing
		// break. With fields Name and Qty and one bean the result is "Name,Qty\r\nWidget,5"; with
		// no beans only the header line is returned.
		for (Object lBean : lList) {
			lBuilder.append(NEWLINE);
			lSeparator = "";
			for (BeanFieldMeta lBeanFieldMeta : this.listFieldMetas) {
				lBuilder.append(lSeparator).append(StringEscapeUtils.escapeCsv(ObjectUtils.toString(lBeanFieldMeta.getFormattedValue(lBean, true))));
				lSeparator = COMMA;
			}
		}


		return lBuilder.toString();

	}




	public List<Object[]> getData(Connection pConnection, Map<String, Object> pFilterMap, IAppUserBean pAppUserBean) throws Exception {
		List        lList;

		lList = this.getBeanList(pConnection, pFilterMap, 0, pAppUserBean);
		// The rows come back as a List<Object[]> in listFields order, the shape the report
		// convertors' convertData takes.
		return this.beanMeta.formatBeansAsList(lList, null, this.listFields, true);
	}




	/**
	 * Merges the filters and lets the metadata validate and parse them into a fresh filter bean.
	 * It then asks the DAO for the list SQL built from that bean, appends the ordering, and runs
	 * it with pRecordCount as the record count.
	 */
	protected List getBeanList(Connection pConnection, Map<String, Object> pFilterMap, int pRecordCount,
			IAppUserBean pAppUserBean) throws Exception {

		List        lList;
		Object      lFilterBean;
		StringBuilder lSql;


		// Default filters first, so that the given filters override them
		Map<String,Object> lFilterMap = new HashMap<String, Object>();
		if (this.defaultFilters != null) {
			lFilterMap.putAll(this.defaultFilters);
		}
		if (pFilterMap != null) {
			// E.g. default {status: A} and given {status: B} give B; a key only in the defaults
			// keeps its default value.
			lFilterMap.putAll(pFilterMap);
		}

		// A new bean per call, so filter values from one call never carry into the next.
		lFilterBean = this.genericDAO.newBean();
		this.beanMeta.validateAndParse(lFilterBean, lFilterMap, null);


		lSql = new StringBuilder();


		lSql.append(this.genericDAO.getListSql(lFilterBean, (String)null));

		// The ordering text is appended verbatim, e.g. "name DESC" gives "... ORDER BY name DESC",
		// so it must be valid SQL for the DAO's query.
		if (StringUtils.isNotBlank(this.orderBy)) {
			lSql.append(" ORDER BY ").append(this.orderBy);
		}

		lList = this.genericDAO.findListFromSql(pConnection, lSql.toString(), pRecordCount);

		return lList;
	}

}
