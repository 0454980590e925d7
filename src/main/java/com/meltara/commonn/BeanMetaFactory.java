/*
 * Holds process-wide formatting settings and caches per-class bean metadata. createInstance builds
 * the single instance from a config map on its first call, and getInstance returns null until
 * then. Missing format strings fall back to defaults, and each thread gets its own strict
 * SimpleDateFormat per pattern. getBeanMeta loads BeanMeta objects keyed by metadata file and
 * field group, caching them only in live mode.
 */
package com.meltara.commonn;

import com.meltara.commonn.bean.BeanMeta;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class BeanMetaFactory {
	public static final String KEY_DATE_FORMAT = "DATEFORMAT";
	public static final String KEY_TIME_FORMAT = "TIMEFORMAT";
	public static final String KEY_DECIMAL_FORMAT = "DECIMALFORMAT";
	public static final String KEY_INTEGER_FORMAT = "INTEGERFORMAT";
	public static final String KEY_DEFAULT_STRING_PATTERN = "DEFAULTSTRINGPATTERN";
	public static final String KEY_DEFAULT_STRING_PATTERN_MESSAGE = "DEFAULTSTRINGPATTERNMESSAGE";

	/**
	 * Volatile so that the double-checked locking in createInstance publishes a fully built
	 * instance to other threads.
	 */
	private static volatile BeanMetaFactory theInstance = null;

	private boolean liveMode;
	private ConcurrentHashMap<String, BeanMeta> beanMetaHash = new ConcurrentHashMap<String, BeanMeta>();
	private String dateFormat;
	private String timeFormat;
	private String dateTimeFormat;
	private String decimalFormat;
	private String integerFormat;
	private String defaultStringPattern;
	private String defaultStringPatternMessage;
	private ThreadLocal<SimpleDateFormat> dateFormatter;
	private ThreadLocal<SimpleDateFormat> timeFormatter;
	private ThreadLocal<SimpleDateFormat> dateTimeFormatter;

	/**
	 * Only the first call's config is used; later calls return the existing instance unchanged.
	 */
	public static final BeanMetaFactory createInstance(Map<String, Object> pConfig) {
		if (theInstance == null) {
			synchronized (BeanMetaFactory.class) {
				if (theInstance == null) {
					theInstance = new BeanMetaFactory(pConfig);
				}
			}
		}

		return theInstance;
	}

	public static final BeanMetaFactory getInstance() {
		return theInstance;
	}

	private BeanMetaFactory(Map<String, Object> pConfig) {
		// Live mode applies unless the DevMode system property equals Y, ignoring case; any other
		// value, or no property, means live.
		liveMode = !"Y".equalsIgnoreCase(System.getProperty(CommonAppConstants.PROFILE_DEVMODE));

		if (pConfig != null) {
			dateFormat = (String) pConfig.get(KEY_DATE_FORMAT);
			timeFormat = (String) pConfig.get(KEY_TIME_FORMAT);
			decimalFormat = (String) pConfig.get(KEY_DECIMAL_FORMAT);
			integerFormat = (String) pConfig.get(KEY_INTEGER_FORMAT);
			defaultStringPattern = (String) pConfig.get(KEY_DEFAULT_STRING_PATTERN);
			defaultStringPatternMessage = (String) pConfig.get(KEY_DEFAULT_STRING_PATTERN_MESSAGE);
		}

		// Date and time formats get defaults when missing or blank. Decimal, integer and string
		// pattern settings stay null if absent.
		if (StringUtils.isBlank(dateFormat)) {
			dateFormat = "dd-MM-yyyy";
		}

		if (StringUtils.isBlank(timeFormat)) {
			timeFormat = "HH:mm:ss";
		}

		// For example, dd-MM-yyyy and HH:mm:ss give dd-MM-yyyy HH:mm:ss.
		dateTimeFormat = dateFormat + " " + timeFormat;

		// SimpleDateFormat is not thread-safe, so each thread lazily gets its own copy.
		// Non-lenient parsing rejects out-of-range values such as month 13 instead of rolling them
		// over.
		dateFormatter = new ThreadLocal<SimpleDateFormat>() {
			@Override
			protected SimpleDateFormat initialValue() {
				SimpleDateFormat lFormatter = new SimpleDateFormat(dateFormat);
				lFormatter.setLenient(false);

				return lFormatter;
			}
		};

		timeFormatter = new ThreadLocal<SimpleDateFormat>() {
			@Override
			protected SimpleDateFormat initialValue() {
				SimpleDateFormat lFormatter = new SimpleDateFormat(timeFormat);
				lFormatter.setLenient(false);

				return lFormatter;
			}
		};

		dateTimeFormatter = new ThreadLocal<SimpleDateFormat>() {
			@Override
			protected SimpleDateFormat initialValue() {
				SimpleDateFormat lFormatter = new SimpleDateFormat(dateTimeFormat);
				lFormatter.setLenient(false);

				return lFormatter;
			}
		};
	}

	public boolean isLiveMode() {
		return liveMode;
	}

	public String getDateFormat() {
		return dateFormat;
	}
	
	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public String getDecimalFormat() {
		return decimalFormat;
	}

	public String getIntegerFormat() {
		return integerFormat;
	}

	public String getDefaultStringPattern() {
		return defaultStringPattern;
	}

	public String getDefaultStringPatternMessage() {
		return defaultStringPatternMessage;
	}

	public SimpleDateFormat getDateFormatter() {
		return dateFormatter.get();
	}

	public SimpleDateFormat getTimeFormatter() {
		return timeFormatter.get();
	}

	public SimpleDateFormat getDateTimeFormatter() {
		return this.dateTimeFormatter.get();
	}

	public BeanMeta getBeanMeta(Class pClass) {
		return getBeanMeta(pClass, null);
	}

	public BeanMeta getBeanMeta(Class pClass, String pMetaFile) {
		return getBeanMeta(pClass, pMetaFile, null);
	}

	public BeanMeta getBeanMeta(Class pClass, String pMetaFile, String pFieldGroup) {
		String lMetaFile = pMetaFile;

		if (lMetaFile == null) {
			// Default path from the class name, e.g. com.meltara.Foo becomes com/meltara/Foo.json where
			// the separator is '/'.
			lMetaFile = pClass.getName().replace('.', File.separatorChar) + ".json";
		}

		String lKey;
		
		// A blank group uses the file path alone as the key. Otherwise the group is appended after
		// a separator, e.g. com/meltara/Foo.json/summary.
		if (StringUtils.isBlank(pFieldGroup)) {
			lKey = lMetaFile;
		}
		else {
			lKey = lMetaFile + File.separatorChar + pFieldGroup;
		}

		BeanMeta lBeanMeta = this.beanMetaHash.get(lKey);

		if (lBeanMeta == null) {
			// Double-checked under the class lock, the same lock createInstance uses, so only one
			// thread at a time builds a missing entry. In dev mode nothing is cached, so every
			// call builds afresh.
			synchronized (BeanMetaFactory.class) {
				lBeanMeta = this.beanMetaHash.get(lKey);

				if (lBeanMeta == null) {
					try {
						lBeanMeta = new BeanMeta(pClass, lMetaFile, pFieldGroup);

						// Metadata is only cached outside dev mode so edits are picked up while developing
						if (liveMode) {
							this.beanMetaHash.put(lKey, lBeanMeta);
						}
					}
					catch (Exception lException) {
						lException.printStackTrace();
					}
				}
			}
		}

		return lBeanMeta;
	}
}
