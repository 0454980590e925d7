/*
 * Loads report definitions from a JSON resource on the classpath, turns each entry into a handler,
 * and serves the handlers by id. Each entry is a map keyed by the constants below. The class named
 * under handler is instantiated by reflection, or DefaultHandler is used when none is named, and
 * the handler is then initialized with the whole map. The singleton loads the file once at
 * creation. When the DevMode system property is Y, every getHandler call reloads the file first,
 * so edits take effect without a restart. An entry that fails to load is logged and skipped, and
 * the other entries stay available.
 */
package com.meltara.commonn.report;

import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.user.AccessControlHelper;
import com.meltara.commonn.user.bean.IAppUserBean;

import groovy.json.JsonSlurper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a Factory class that manages/loads all the reports. This reads the
 * corresponding settings file and loads a list of reports from it.
 */
public class ReportFactory {

	private static final Logger logger = LoggerFactory.getLogger(ReportFactory.class);

	private static final String SETTINGS_FILE = "ReportSettings.json";

	// Vanilla configurations
	public static final String KEY_ID = "id";
	public static final String KEY_LABEL = "label";
	public static final String KEY_BEANCLASS = "beanClass";
	public static final String KEY_BEANMETAFILE = "beanMetaFile";
	public static final String KEY_TABLENAME = "tableName";
	public static final String KEY_HANDLER = "handler";
	// Security configurations
	public static final String KEY_SECURE = "secure";
	public static final String KEY_SECKEY = "secKey";
	// User Input section
	public static final String KEY_LISTFIELDS = "listFields";
	public static final String KEY_FILTERFIELDS = "filterFields";

	public static final String KEY_ORDERBY = "orderBy";
	public static final String KEY_LIMITRECORDS = "limitRecords";
	public static final String KEY_DEFAULTFILTERS = "defaultFilters";

	private static volatile ReportFactory theInstance;

	private Map<String, DefaultHandler> handlerMap;
	private List<DefaultHandler> handlerList;

	/**
	 * Read once when the instance is created; any value other than Y, including an unset property,
	 * means live mode.
	 */
	private boolean liveMode = !"Y".equalsIgnoreCase(System.getProperty("DevMode"));

	public static ReportFactory getInstance() {
		if (theInstance == null) {
			synchronized (ReportFactory.class) {
				if (theInstance == null) {
					theInstance = new ReportFactory();
				}
			}
		}
		return theInstance;
	}

	/**
	 * Call the load method.
	 */
	private ReportFactory() {

		loadConfigs();
	}

	/**
	 * Load the configurations from ReportSettings.json.
	 */
	private void loadConfigs() {

		InputStream lInputStream = null;
		// Results are built in local collections and published only when the whole file is read,
		// so readers see either the old set or the complete new one.
		Map<String, DefaultHandler> lHandlerMap = new ConcurrentHashMap<String, DefaultHandler>();
		List<DefaultHandler> lHandlerList = new ArrayList<DefaultHandler>();
		try {
			logger.info(new StringBuilder("Parsing Report settings file ").append(SETTINGS_FILE).toString());
			lInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(SETTINGS_FILE);
			JsonSlurper lJsonSlurper = new JsonSlurper();
			if (lInputStream == null) {
				logger.info(new StringBuilder("Could not load meta file : ").append(SETTINGS_FILE).toString());
			}
			List<Map<String, Object>> lList = (List<Map<String, Object>>) lJsonSlurper.parse(lInputStream);
			for (Map<String, Object> lMap : lList) {
				try {
					// Only where the separator is a slash, backslashes in beanMetaFile are
					// converted, so meta\orders.json becomes meta/orders.json.
					if (File.separator.equals("/")) {
						String lBeanMetaFile = (String) lMap.get(KEY_BEANMETAFILE);
						if (StringUtils.isNotBlank(lBeanMetaFile)) {
							lBeanMetaFile = lBeanMetaFile.replaceAll("\\\\", File.separator);
							lMap.put(KEY_BEANMETAFILE, lBeanMetaFile);
						}
					}
					String lHandler = (String) lMap.get(KEY_HANDLER);
					DefaultHandler lHandlerObject = null;
					if (StringUtils.isNotBlank(lHandler)) {
						// The named class needs a public no-argument constructor and must be a
						// DefaultHandler; otherwise the exception is caught below and only this
						// entry is skipped.
						Class lClass = Class.forName(lHandler);
						lHandlerObject = (DefaultHandler) lClass.newInstance();
					} else {
						lHandlerObject = new DefaultHandler();
					}
					lHandlerObject.initialize(lMap);
					lHandlerList.add(lHandlerObject);
					// With duplicate ids the later handler replaces the earlier one in the map,
					// but both remain in the list.
					lHandlerMap.put(lHandlerObject.getId(), lHandlerObject);
				} catch (Exception lException) {
					logger.error(new StringBuilder("Error while loading report settings for id ").append(lMap.get(KEY_ID))
							.toString(), lException);
				}
			}
			handlerMap = Collections.unmodifiableMap(lHandlerMap);
			handlerList = Collections.unmodifiableList(lHandlerList);
		} catch (Exception lException) {
			// If the file itself cannot be read or parsed, the handler fields keep whatever values
			// they had before.
			logger.error("Error while loading report settings json file", lException);
		} finally {
			IOUtils.closeQuietly(lInputStream);
		}
	}

	/**
	 * Get Handler instance for the id.
	 * 
	 * @param pId
	 *            report id
	 * @return the handler
	 */
	public DefaultHandler getHandler(String pId) throws Exception {

		// In dev mode the settings are reloaded before every lookup.
		if (!liveMode) {
			loadConfigs();
		}
		DefaultHandler lHandler = handlerMap.get(pId);
		if (lHandler == null) {

			throw new CommonBusinessException(new StringBuilder("Invalid report id ").append(pId).toString());
		}
		return lHandler;
	}

	/**
	 * Gets the report handler based on the id, checking the user's access for
	 * secure reports.
	 * 
	 * @param pId
	 *            report id
	 * @param pAppUserBean
	 *            current user
	 * @return the handler
	 */
	public DefaultHandler getHandler(String pId, IAppUserBean pAppUserBean) throws Exception {

		if (!liveMode) {
			loadConfigs();
		}
		DefaultHandler lHandler = handlerMap.get(pId);
		if (lHandler == null) {

			throw new CommonBusinessException(new StringBuilder("Invalid report id ").append(pId).toString());
		}
		// Only an explicit true makes a report secure; a null value is treated as open.
		if (Boolean.TRUE.equals(lHandler.getSecure())) {
			if (pAppUserBean == null) {
				throw new CommonBusinessException("Access Denied.");
			}
			// A secure report with a blank secKey only requires some user; with a key,
			// AccessControlHelper must grant that user access.
			if (StringUtils.isNotBlank(lHandler.getSecKey())) {
				if (!AccessControlHelper.getInstance().hasAccess(lHandler.getSecKey(), pAppUserBean)) {
					throw new CommonBusinessException("Access Denied.");
				}
			}
		}
		return lHandler;
	}

	public static void main(String[] pArgs) {
		// The BeanMetaFactory instance is created before the report factory, whose constructor
		// then loads the settings and logs any entry that fails.
		BeanMetaFactory.createInstance(null);
		ReportFactory.getInstance();
	}
}
