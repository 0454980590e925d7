/*
 * Describes one property of a bean and carries out that description for the rest of the program.
 * The constructor reads a configuration map once, through initialize, and sets names, types,
 * limits, patterns, the allowed value set and the getter and setter handles. No later method
 * assigns any of these fields. Callers then use validateAndParse to turn raw input into typed
 * values, check them, collect failures and store the result on a bean. getFormattedValue and
 * format read values back for display, equals compares two values, appendAsSqlFilter and
 * getValueForSql build SQL text, and getConfigMap rebuilds a configuration map from the settings.
 */
package com.meltara.commonn.bean;

import com.meltara.common.http.XSSUtils;
import com.meltara.common.registry.RefMasterHelper;
import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.GenericBean;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.IKeyValEnumInterface;
import com.meltara.commonn.KeyValBean;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is assigned inside initialize, so each constraint a maintainer adds must be read
 * there, stored in a field and then checked in the matching validateAndParse method.
 */
public class BeanFieldMeta {
	private static final Logger logger = LoggerFactory.getLogger(BeanFieldMeta.class);
	
	/**
	 * These keys are read from the configuration map by initialize and written back by
	 * getConfigMap. Values read through an Integer or Boolean cast must have exactly that type in
	 * the map, or the cast throws ClassCastException.
	 */
	public static final String KEY_NAME = "name";
	public static final String KEY_DBNAME = "dbName";
	public static final String KEY_FIELDTYPE = "fieldType";
	public static final String KEY_DATATYPE = "dataType";
	public static final String KEY_NONDATABASE = "nonDatabase";
	public static final String KEY_NONJSON = "nonJson";
	public static final String KEY_DATABASEFIELD = "databaseField";
	public static final String KEY_JSONFIELD = "jsonField";
	public static final String KEY_LABEL = "label";
	public static final String KEY_DESC = "desc";
	public static final String KEY_AUTONUM = "autoNum";
	public static final String KEY_MINVALUE = "minValue";
	public static final String KEY_MAXVALUE = "maxValue";
	public static final String KEY_MINLENGTH = "minLength";
	public static final String KEY_MAXLENGTH = "maxLength";
	public static final String KEY_DBLENGTH = "dbLength";
	public static final String KEY_PATTERN = "pattern";
	public static final String KEY_PATTERNMESSAGE = "patternMessage";
	public static final String KEY_NOTNULL = "notNull";
	public static final String KEY_NOTBLANK = "notBlank";
	public static final String KEY_INTEGERLENGTH = "integerLength";
	public static final String KEY_DECIMALLENGTH = "decimalLength";
	public static final String KEY_FORMAT = "format";
	public static final String KEY_DATASETTYPE = "dataSetType";
	public static final String KEY_DATASETVALUES = "dataSetValues";
	public static final String KEY_ALLOWMULTIPLE = "allowMultiple";
	public static final String KEY_OBJECTCLASS = "objectClass";
	public static final String KEY_CONVERSION = "conversion";
	public static final String KEY_MINITEMS = "minItems";
	public static final String KEY_MAXITEMS = "maxItems";
	public static final String KEY_WILDCARD = "wildCard";
	public static final String KEY_REF = "ref";
	public static final String KEY_DEFAULTVALUE = "defaultValue";
	
	
	/**
	 * Messages that end in a space or "to " get a limit appended before they are stored. For
	 * example, MESSAGE_MINLENGTH plus a minLength of 3 gives "Length of value should be greater
	 * than or equal to 3".
	 */
	public static final String MESSAGE_NOTNULL = "Cannot be empty(null).";
	public static final String MESSAGE_NOTBLANK = "Cannot be blank.";
	public static final String MESSAGE_MINVALUE = "Value should be greater than or equal to ";
	public static final String MESSAGE_MAXVALUE = "Value should be less than or equal to ";
	public static final String MESSAGE_MINLENGTH = "Length of value should be greater than or equal to ";
	public static final String MESSAGE_MAXLENGTH = "Length of value should be less than or equal to ";
	public static final String MESSAGE_PATTERN = "Value does not match the pattern.";
	public static final String MESSAGE_INTEGERLENGTH = "Number of digits in the integer part of value should not exceed ";
	public static final String MESSAGE_DECIMALLENGTH = "Number of digits in the decimal part of value should not exceed ";
	public static final String MESSAGE_FORMAT = "Value does not match the format";
	public static final String MESSAGE_OTHER = "Unable to set value. Reason ";
	public static final String MESSAGE_SHOULDBELIST = "List of values expected";

	public static final String MESSAGE_SHOULDBEINTEGER = "Integer value expected";
	public static final String MESSAGE_SHOULDBEDECIMAL = "Decimal value expected";
	public static final String MESSAGE_SHOULDBEDATE = "Date/Time value expected";
	public static final String MESSAGE_SHOULDBETIME = "Time value expected";
	public static final String MESSAGE_SHOULDBEDATETIME = "Date Time value expected";

	public static final String MESSAGE_SHOULDBEBOOLEAN = "Boolean value expected";
	public static final String MESSAGE_MINITEMS = "No of items in the list should be greater than or equal to ";
	public static final String MESSAGE_MAXITEMS = "No of items in the list should be less than or equal to ";
	public static final String MESSAGE_SHOULDBEFROMLIST = "Value should be from the list";

	/**
	 * These keywords may stand in for a fixed min, max or default value of a date-type field. They
	 * are matched case-insensitively by parseDateKeyword and resolved against the clock at each
	 * validation by evaluateDateKeyword.
	 */
	public static final String KEYWORD_CURRENTDATE = "currentDate";
	public static final String KEYWORD_CURRENTTIME = "currentTime";
	public static final String KEYWORD_CURRENTDATETIME = "currentDateTime";
	
	/**
	 * Conversion names are matched case-insensitively by convertString. Any other name leaves the
	 * string unchanged.
	 */
	public static final String CONVERSION_TOUPPER = "toUpper";
	public static final String CONVERSION_TOLOWER = "toLower";
	
	/**
	 * VALUE and TEXT are the entry keys of a STATIC data set list in the configuration, and
	 * getConfigMap uses them again when it writes the data set back out.
	 */
	public static final String JSONKEY_VALUE = "value";
	public static final String JSONKEY_TEXT = "text";
	public static final String JSONKEY_DESC = "desc";
	public static final String JSONKEY_TITLE = "title";
	public static final String JSONKEY_CHILDREN = "children";
	
	
	/**
	 * Maps a pattern name to an array of the compiled Pattern and a hint message. A configured
	 * "pattern" value that matches a key uses this entry. Any other value is compiled as a regular
	 * expression. The map is a ConcurrentHashMap, so an entry put into it before a field is
	 * initialized can be referred to by name.
	 */
	public static final Map<String,Object[]> PATTERNS = getDefaultPatterns();

	
	/**
	 * NORMAL keeps the flags as they are configured. Each other value makes initialize force
	 * nonJson, nonDatabase, notNull, systemField and in most cases dataType, whatever the
	 * configuration says.
	 */
	public enum FieldType{
		NORMAL, PRIMARY, CREATOR, CREATETIME, UPDATOR, UPDATETIME, RECORDVERSION
	}
	
	/**
	 * Chooses the branch taken in every parse, validate, format, equality and SQL switch in this
	 * class. OBJECT values are nested beans described by objectBeanMeta.
	 */
	public enum DataType {
		STRING, INTEGER, DECIMAL, DATE, TIME, DATETIME, BOOLEAN, OBJECT
	}

	/**
	 * Tells where the allowed values of a field come from: a Java enum, a static list, or
	 * reference codes whose code or description is used. RESOURCE keeps only a string in
	 * dataSetResourceUrl.
	 */
	public enum DataSetType{
		ENUM, STATIC, REFCODE, REFLIST, RESOURCE
	}
	
	/**
	 * Tells appendAsSqlFilter where to put "%" around the value when it builds a LIKE filter.
	 */
	public enum WildCard{
		STARTWITH, ENDSWITH, CONTAINS
	}
	
	/** Name of field */
	private String name;
	/** Caption for the field */
	private String label;
	/** Name of the field as in DB Table */
	private String dbName;
	/** Field type i.e Normal, Primary, Creator, CreateTimeStamp, Updator, UpdateTimeStamp, RecordVersion */
	private FieldType fieldType;
	/** Data type of field String, Integer, Decimal, Date, Time, Boolean, Object */
	private DataType dataType;
	/** Data type of field as in DB i.e String, Integer, Decimal, Date, Time, Boolean, Object */
	private DataType dbDataType;
	
	/** Description of field */
	private String desc;
	
	/** Default value for String */
	private String defaultValueString;
	/** Minimum value for Integer type */
	private Long minValueLong;
	/** Maximum value for Integer type */
	private Long maxValueLong;
	/** Default value for Integer */
	private Long defaultValueLong;
	/** Minimum value for Decimal type */
	private BigDecimal minValueDecimal;
	/** Maximum value for Decimal type */
	private BigDecimal maxValueDecimal;
	/** Default value for Decimal */
	private BigDecimal defaultValueDecimal;
	/** Minimum value for Date/Time type */
	private Date minValueDate;
	/** Maximum value for Date/Time type */
	private Date maxValueDate;
	/** Default value for Date/Time */
	private Date defaultValueDate;
	/** Minimum value as keyword for Date/Time type (for e.g. currentDate, currentTime, currentDateTime) */
	private String minValueDateKeyword;
	/** Maximum value as keyword for Date/Time type (for e.g. currentDate, currentTime, currentDateTime) */
	private String maxValueDateKeyword;
	/** Default value as keyword for Date/Time type */
	private String defaultValueDateKeyword;
	
	/** Minimum length of String type */
	private Integer minLength;
	/** Maximum length of String type */
	private Integer maxLength;
	
	/** Pattern for String type */
	private Pattern pattern;
	/** Pattern message */
	private String patternMessage;
	
	/** Is the field to be generated automatically */
	private boolean autoNum;
	/** A non-null value is mandatory */
	private boolean notNull;
	/** Non-blank otherwise mandatory for String type */
	private boolean notBlank;
	/** Is the field not part of DB Table */
	private boolean nonDatabase;
	/** Is the field not to be included in Json */
	private boolean nonJson;
	/** Name of another field in the bean to which a non-database fields gets mapped to for saving in DB.
	 */
	private String databaseField;
	/** Name of another field in the bean to which a non-json fields gets mapped to for converting to json.
	 */
	private String jsonField;
	/** Multiple values are entered for field */
	private boolean allowMultiple;
	/** Field is maintained by the system (auto-numbered PRIMARY, CREATOR, CREATETIME, UPDATOR, UPDATETIME or RECORDVERSION) */
	private boolean systemField;
	/** Number of digits on the left side of decimal point for Integer or Decimal */
	private Integer integerLength;
	/** Number of digits on the right side of decimal point for Decimal */
	private Integer decimalLength;
	/** Max Length of the field in the DB table (in case it is different from MaxLength) */
	private Integer dbLength;
	
	/** Format for Date/Time */
	private String format;
	
	private boolean enumFlag;
	
	/** Type of the Data Set for enumerated values of this field */
	private DataSetType dataSetType;
	/** Map of key-value for enumerated values of this field */
	private Map<Object, IKeyValEnumInterface> dataSetKeyValueMap;
	/** Reverse Map of key-value for enumerated values of this field */
	private Map<String, IKeyValEnumInterface> dataSetKeyValueReverseMap;
	/** List of key-value for enumerated values of this field */
	private List<IKeyValEnumInterface> dataSetKeyValueList;
	/** List of values for enumerated values of this field */
	private List<Object> dataSetValueList;
	/** Naming URL for the enumerated values of this field */
	private String dataSetResourceUrl;
	
	/** Naming value for the display control of this field in UI */
	private String displayControl;

	/** Name of Object class in case of json object */
	private String objectClassName;
	/** Object class in case of json object */
	private Class objectClass;
	/** Bean meta of Object class in case of json object */
	private BeanMeta objectBeanMeta;
	
	/** List of transformation/conversion applied on String value */
	private List<String> conversion;

	/** Minimum no of items in list for allow multiple */
	private Integer minItems;
	/** Maximum no of items in list for allow multiple */
	private Integer maxItems;

	/** UI display attributes for this field */
	private Map<String, Object> displayAttributes;
	
	/** Wild Card for search
	 */
	private WildCard wildCard;
	
	/**
	 * Each instance has its own XSSUtils. parseString passes every string value through it,
	 * configured defaults included.
	 */
	private XSSUtils xssUtils = new XSSUtils();

	/**
	 * Resolved in initialize only when a bean object is given and the property type is known.
	 * Otherwise they stay null, getProperty returns null and setProperty reports "Invalid Method"
	 * for beans that are not GenericBean.
	 */
	private MethodHandle getterMethodHandle;
	private MethodHandle setterMethodHandle;

	/**
	 * Builds the named patterns once, during static initialization of PATTERNS. Each value is a
	 * two-element array, the compiled Pattern first and its hint message second. initialize reads
	 * the array in that order.
	 */
	private static Map<String,Object[]> getDefaultPatterns(){
		Map<String, Object[]> lPatterns = new ConcurrentHashMap<>();
		// PATTERN_MOBILE and PATTERN_PHONE compile the same expression. Only their hint messages
		// differ.
		lPatterns.put("PATTERN_MOBILE",	new Object[] { Pattern.compile("^(\\+?\\d{1,4}[\\s-])?(?!0+\\s+,?$)\\d{8,10}\\s*,?$"), "E.g. 9878787654, 91 9878787654, +91 9878787654." });
		lPatterns.put("PATTERN_PHONE",	new Object[] { Pattern.compile("^(\\+?\\d{1,4}[\\s-])?(?!0+\\s+,?$)\\d{8,10}\\s*,?$"), "23451212, 2223451212, 91 2223451212, +91 2223451212." });
		lPatterns.put("PATTERN_PINCODE",	new Object[] { Pattern.compile("^[1-9][0-9]{5}$"), "Should be a 6 digit number." });
		lPatterns.put("PATTERN_EMAIL",				new Object[] { Pattern.compile("^[a-zA-Z0-9._-]+@([a-zA-Z0-9.-]+\\.)+[a-zA-Z0-9.-]{2,4}$"), "Should be a valid email id. E.g. jdoe@mail.example." });

		lPatterns.put("PATTERN_WEBSITE", new Object[] { Pattern.compile("^(http:\\/\\/|https:\\/\\/)?(\\w+:{0,1}\\w*@)?(\\S+)(:[0-9]+)?(\\/|\\/([\\w#!:.?+=&%@!\\-\\/]))?$"), "E.g. www.google.co.in, www.facebook.com, https://www.mycompany.org/home.aspx." });
		lPatterns.put("PATTERN_PAN", new Object[] { Pattern.compile("^[A-Z]{5}\\d{4}[A-Z]{1}$"), "First 5 characters should be uppercase alphabets, followed by 4 numeric digits and then an uppercase alphabet. E.g. ABCPX1234K." });
		lPatterns.put("PATTERN_IFSC", new Object[] { Pattern.compile("^[A-Z]{4}\\w{7}$"), "First 4 characters should be uppercase alphabets, followed by 7 alphanumeric characters. E.g. HDFC0000001." });

		lPatterns.put("PATTERN_ALPHA", new Object[] { Pattern.compile("^[a-zA-Z]*$"), "Only alphabets allowed." });
		lPatterns.put("PATTERN_NUMERIC", new Object[] { Pattern.compile("^[0-9]*$"), "Only numbers allowed." });
		lPatterns.put("PATTERN_ALPHANUMERIC", new Object[] { Pattern.compile("^[a-zA-Z0-9]*$"), "Only alphanumeric allowed." });
		lPatterns.put("PATTERN_PRINTABLE", new Object[] { Pattern.compile("^[ -~]*$"), "Only printable characters allowed." });
	
		lPatterns.put("PATTERN_BANKACNO", new Object[] { Pattern.compile("^[a-zA-Z0-9-]*$"), "Only alphabets or numbers, and one - char allowed." });
	
		lPatterns.put("PATTERN_GST", new Object[] { Pattern.compile("^\\d{2}[A-Z]{5}\\d{4}[A-Z]{1}\\d[A-Z0-9]{1}[A-Z\\d]{1}$"), "First 2 characters should be numeric state code. Then 5 characters should be uppercase alphabets, followed by 4 numeric digits, then an uppercase alphabet, then single digit numeric code followed by character 'Z' and then a single alpha numeric character. E.g. 27ABCPX1234K1ZK." });
		lPatterns.put("PATTERN_VEHICLE", new Object[] { Pattern.compile("^[A-Z]{2}[A-Z0-9-]{0,7}[0-9]{4}$"), "E.g. KA-12-KA-1234  or  KA-12-K-1234  or  KA-123456  or  KAR-1234." });
		lPatterns.put("PATTERN_DPID", new Object[] { Pattern.compile("^IN[0-9]{6}$"), "Should start with IN followed by 6 numeric characters E.g. IN123456." });
		lPatterns.put("PATTERN_BENID", new Object[] { Pattern.compile("^[0-9]{8,16}$"), "Only numbers allowed." });
		lPatterns.put("PATTERN_AADHAR", new Object[] { Pattern.compile("^[0-9]{12,12}$"), "E.g. 123456789789 "});
		lPatterns.put("PATTERN_UDIN", new Object[] { Pattern.compile("^[0-9]{8}[A-Z]{6}[0-9]{4}$"), "First 8 characters should be numbers, followed by 6 alphabets and then followed by 4 numbers. E.g. 12345678DABCPX1234."});
		return lPatterns;
	}
	
	@SuppressWarnings("unchecked")
	public BeanFieldMeta(String pColumnPrefix, Map<String,Object> pMap, Object pBeanObject) throws Exception{
		try {
			initialize(pColumnPrefix, pMap, pBeanObject);
		}catch(Exception lException) {
			logger.error("Error initializing bean meta for field " + name, lException);
			throw lException;
		}
	}
	
	@SuppressWarnings("unchecked")
	private void initialize(String pColumnPrefix, Map<String,Object> pMap, Object pBeanObject) throws Exception{
		// name is required when dbName is blank. A null name throws NullPointerException and an
		// empty name throws StringIndexOutOfBoundsException at the substring call. For example,
		// prefix "TB_" and name "userId" give the dbName "TB_UserId".
		name = (String) pMap.get(KEY_NAME);
		dbName = (String) pMap.get(KEY_DBNAME);
		if(StringUtils.isBlank(dbName))
			dbName = pColumnPrefix + name.substring(0,1).toUpperCase() + name.substring(1);
		
		String lFieldType = (String) pMap.get(KEY_FIELDTYPE);
		// FieldType.valueOf needs the exact constant name and throws IllegalArgumentException for
		// any other text. A blank value means NORMAL.
		fieldType = StringUtils.isBlank(lFieldType) ? null : FieldType.valueOf(lFieldType);
		if(fieldType == null)
			fieldType = FieldType.NORMAL;
		String lDataType = (String) pMap.get(KEY_DATATYPE);
		// dataType may stay null here. If no fieldType case sets it, the switch on dataType
		// further down throws NullPointerException, so a dataType must be configured for NORMAL
		// fields and for PRIMARY fields without autoNum.
		dataType = StringUtils.isBlank(lDataType) ? null : DataType.valueOf(lDataType);
		
		label = (String) pMap.get(KEY_LABEL);
		// With no label configured, StringUtils.capitalize upper-cases only the first letter, so
		// "userId" becomes "UserId". Validation messages carry this label.
		if(StringUtils.isBlank(label))
			label = StringUtils.capitalize(name);
		desc = (String) pMap.get(KEY_DESC);
		
		format = (String) pMap.get(KEY_FORMAT);
		minLength = (Integer) pMap.get(KEY_MINLENGTH);
		maxLength = (Integer) pMap.get(KEY_MAXLENGTH);
		String lPattern = (String) pMap.get(KEY_PATTERN);
		// A STRING field with no pattern gets the factory's default pattern and message. If the
		// factory has none it falls back to PATTERN_PRINTABLE, so every STRING field ends up with
		// some pattern. Other data types get a pattern only when one is configured.
		if((dataType == DataType.STRING) && StringUtils.isBlank(lPattern)) {
			lPattern = BeanMetaFactory.getInstance().getDefaultStringPattern();
			patternMessage = BeanMetaFactory.getInstance().getDefaultStringPatternMessage();
			if(StringUtils.isBlank(lPattern))
				lPattern = "PATTERN_PRINTABLE";
		}
		if(StringUtils.isNotBlank(lPattern)) {
			// A name found in PATTERNS uses the stored Pattern and message, which replace the
			// factory message set above. Text that is not a known name is compiled as a regular
			// expression, and invalid syntax throws PatternSyntaxException out of the constructor.
			Object[] lPatternInfo = PATTERNS.get(lPattern);
			if(lPatternInfo != null) {
				pattern = (Pattern) lPatternInfo[0];
				patternMessage = (String) lPatternInfo[1];
			}
			if(pattern == null)
				pattern = Pattern.compile(lPattern);
			// A configured patternMessage takes priority over both the factory message and the
			// message stored with a named pattern.
			String lPatternMessage = (String) pMap.get(KEY_PATTERNMESSAGE);
			if(StringUtils.isNotBlank(lPatternMessage))
				patternMessage = lPatternMessage;
		}
		
		// A missing Boolean setting counts as false. A present value must be a Boolean, or the
		// cast throws ClassCastException.
		notNull = pMap.get(KEY_NOTNULL) == null ? false : (Boolean) pMap.get(KEY_NOTNULL);
		notBlank = pMap.get(KEY_NOTBLANK) == null ? false : (Boolean) pMap.get(KEY_NOTBLANK);
		nonDatabase = pMap.get(KEY_NONDATABASE) == null ? false : (Boolean) pMap.get(KEY_NONDATABASE); 
		nonJson = pMap.get(KEY_NONJSON) == null ? false : (Boolean) pMap.get(KEY_NONJSON);
		
		// databaseField and jsonField are read only when the flag is set in the configuration
		// itself. The fieldType switch below changes the flags later, so a CREATOR field forced to
		// nonJson still has a null jsonField unless the configuration had nonJson set.
		if(nonDatabase)
			databaseField = (String) pMap.get(KEY_DATABASEFIELD);
		if(nonJson)
			jsonField = (String) pMap.get(KEY_JSONFIELD);
		
		allowMultiple = pMap.get(KEY_ALLOWMULTIPLE) == null ? false: (Boolean) pMap.get(KEY_ALLOWMULTIPLE);
		autoNum = pMap.get(KEY_AUTONUM) == null ? false: (Boolean) pMap.get(KEY_AUTONUM);
		integerLength = (Integer) pMap.get(KEY_INTEGERLENGTH);
		decimalLength = (Integer) pMap.get(KEY_DECIMALLENGTH);
		
		// With no dbLength configured, dbLength takes maxLength, which may itself be null.
		dbLength = (Integer) pMap.get(KEY_DBLENGTH);
		if(dbLength==null)
			dbLength = maxLength;
		
		systemField = false;
		// NORMAL has no case, so its configured flags stay as they are. PRIMARY becomes a system
		// field only when autoNum is set, and then its dataType is forced to INTEGER. A PRIMARY
		// field that is not autoNum keeps its configured type.
		switch(fieldType) {
			case PRIMARY:
				nonJson = false;
				nonDatabase = false;
				notNull = true;
				systemField = autoNum;
				if(systemField)
					dataType = DataType.INTEGER;
			break;
			// Creator and create-time values are required but hidden from JSON. CREATOR is stored
			// as an INTEGER and CREATETIME as a DATETIME.
			case CREATOR:
			case CREATETIME:
				nonJson = true;
				nonDatabase = false;
				notNull = true;
				systemField = true;
				dataType = fieldType == FieldType.CREATOR ? DataType.INTEGER : DataType.DATETIME;
			break;
			// Updater and update-time values are also hidden from JSON, but they may be null.
			case UPDATOR:
			case UPDATETIME:
				nonJson = true;
				nonDatabase = false;
				notNull = false;
				systemField = true;
				dataType = fieldType == FieldType.UPDATOR ? DataType.INTEGER : DataType.DATETIME;
			break;
			// The record version is visible in JSON, required and always an INTEGER.
			case RECORDVERSION:
				nonJson = false;
				nonDatabase = false;
				notNull = true;
				systemField = true;
				dataType = DataType.INTEGER;
			break;
		}

		// Multi-valued and OBJECT fields are stored as text. getValueForSql writes lists as a JSON
		// array and objects through formatAsJson, both as string literals.
		if((allowMultiple == false) && (dataType != DataType.OBJECT))
			dbDataType = dataType;
		else
			dbDataType = DataType.STRING;
		
		// Only the slots for the current dataType are filled. A value of a type that the parse
		// method does not accept, such as a Double for an INTEGER field, becomes null without any
		// message. For date types, a string that does not parse is tried as a keyword. If it is
		// not a keyword either, both the date and the keyword stay null.
		Object lStrDate = null;
		switch(dataType) {
			case STRING:
				// The default string goes through parseString, so XSS stripping applies to it as
				// well.
				defaultValueString = parseString(pMap.get(KEY_DEFAULTVALUE));
			break;
			case INTEGER:
				minValueLong = parseLong(pMap.get(KEY_MINVALUE));
				maxValueLong = parseLong(pMap.get(KEY_MAXVALUE));
				defaultValueLong = parseLong(pMap.get(KEY_DEFAULTVALUE));
			break;
			case DECIMAL:
				minValueDecimal = parseDecimal(pMap.get(KEY_MINVALUE));
				maxValueDecimal = parseDecimal(pMap.get(KEY_MAXVALUE));
				defaultValueDecimal = parseDecimal(pMap.get(KEY_DEFAULTVALUE));
				// DECIMAL fields with no format take the factory's decimal format. getConfigMap
				// writes this format out even though no method in this class formats decimals with
				// it.
				if(format == null)
					format = BeanMetaFactory.getInstance().getDecimalFormat();
			break;
			case DATE:
			case TIME:
			case DATETIME:
				lStrDate = pMap.get(KEY_MINVALUE);
				minValueDate = parseDate(lStrDate);
				if((minValueDate == null) && (lStrDate instanceof String))
					minValueDateKeyword = parseDateKeyword((String) lStrDate);
				lStrDate = pMap.get(KEY_MAXVALUE);
				maxValueDate = parseDate(lStrDate);
				if((maxValueDate == null) && (lStrDate instanceof String))
					maxValueDateKeyword = parseDateKeyword((String) lStrDate);
				lStrDate = pMap.get(KEY_DEFAULTVALUE);
				defaultValueDate = parseDate(lStrDate);
				if((defaultValueDate == null) && (lStrDate instanceof String))
					defaultValueDateKeyword = parseDateKeyword((String) lStrDate);
			break;
		}
		
		String lDataSetType = (String) pMap.get(KEY_DATASETTYPE);
		// When the bean's own property type is an enum, its constants become the data set,
		// whatever dataSetType is configured. The enum must implement IKeyValEnumInterface, or the
		// array cast throws ClassCastException.
		Class lPropertyType = pBeanObject == null ? null : PropertyUtils.getPropertyType(pBeanObject, name);
		if((pBeanObject != null) && (lPropertyType != null) && lPropertyType.isEnum()) {
			dataSetType = DataSetType.ENUM;
			dataSetKeyValueList = new ArrayList<IKeyValEnumInterface>();
			IKeyValEnumInterface[] lEnumValues = (IKeyValEnumInterface[]) lPropertyType.getEnumConstants();
			for(IKeyValEnumInterface lEnumValue: lEnumValues)
				dataSetKeyValueList.add(lEnumValue);
		}
		else if(StringUtils.isNotBlank(lDataSetType)) {
			// valueOf needs the exact constant name. The lists are cleared so that each case below
			// builds only the list it uses.
			dataSetType = DataSetType.valueOf(lDataSetType);
			dataSetKeyValueList = null;
			dataSetValueList = null;
			List<RefCodeValuesBean> lRefCodeList = null;
			
			switch(dataSetType) {
				case ENUM:
					// The configured value is a dotted class name, for example
					// "com.x.Outer.Status", which becomes "com.x.Outer$Status" before it is
					// loaded. Without a bean object only the dotted name is kept and no value list
					// is built.
					dataSetResourceUrl = (String) pMap.get(KEY_DATASETVALUES);
					if(pBeanObject != null) {
						// the enum is nested, so its binary name uses '$' before the last segment
						int lPos = dataSetResourceUrl.lastIndexOf('.');
						dataSetResourceUrl = dataSetResourceUrl.substring(0, lPos) + '$' + dataSetResourceUrl.substring(lPos + 1);
						dataSetKeyValueList = new ArrayList<IKeyValEnumInterface>();

						Class lClass = Class.forName(dataSetResourceUrl);
						IKeyValEnumInterface[] lEnumValues = (IKeyValEnumInterface[]) lClass.getEnumConstants();
						for(IKeyValEnumInterface lEnumValue: lEnumValues)
							dataSetKeyValueList.add(lEnumValue);
					}
				break;
				case STATIC:
					if(pBeanObject != null) {
						// The enum is looked up as a nested class of the bean named after the
						// capitalized field. For example, field "status" on class com.x.Order
						// loads "com.x.Order$Status". If no such class exists,
						// ClassNotFoundException leaves the constructor.
						String lEnumName = WordUtils.capitalize(name);
						String lClassName = pBeanObject.getClass().getName() + "$" + lEnumName;
						
						Class lClass = Class.forName(lClassName);
						IKeyValEnumInterface[] lEnumValues = (IKeyValEnumInterface[]) lClass.getEnumConstants();
						dataSetKeyValueList = new ArrayList<IKeyValEnumInterface>();
						for(IKeyValEnumInterface lEnumValue: lEnumValues) {
							dataSetKeyValueList.add(lEnumValue);
						}
						
					}
					else {
						// The first element decides how the whole list is read: a Map gives
						// key/value entries, anything else gives plain values. Every later element
						// is expected to be of the same kind, because in key/value mode each
						// element is cast to Map.
						List<Object> lList = (List<Object>) pMap.get(KEY_DATASETVALUES);
						for(Object lValue: lList) {
							if((dataSetKeyValueList == null) && (dataSetValueList == null)) {
								if(lValue instanceof Map)
									dataSetKeyValueList = new ArrayList<IKeyValEnumInterface>();
								else
									dataSetValueList = new ArrayList<Object>();
							}
							
							if(dataSetKeyValueList != null) {
								Map<String,Object> lMap = (Map<String, Object>) lValue;
								Object lKey = lMap.get(JSONKEY_VALUE);
								// Integer keys from the configuration are widened to Long, because
								// validateAndParseLong produces Long values and an Integer 5 would
								// not match a Long 5 as a map key. A missing "text" gives a null
								// label.
								KeyValBean lKeyValBean = new KeyValBean(lKey instanceof Integer ? Long.parseLong(lKey.toString()) : lKey, (String) lMap.get(JSONKEY_TEXT));
								dataSetKeyValueList.add(lKeyValBean);
							}
							else if(dataSetValueList != null) {
								dataSetValueList.add(lValue);
							}
						}
					}
				break;
				case REFCODE:
					// REFCODE keeps each reference code as the key and its description as the
					// text, so validated values are checked against the codes.
					dataSetKeyValueList = new ArrayList<IKeyValEnumInterface>();
					lRefCodeList = RefMasterHelper.getInstance().getRefCodeValues((String) pMap.get(KEY_DATASETVALUES));
					for(RefCodeValuesBean lRefCodeValuesBean: lRefCodeList) {
						KeyValBean lKeyValBean = new KeyValBean(lRefCodeValuesBean.getValue(), lRefCodeValuesBean.getDesc());
						dataSetKeyValueList.add(lKeyValBean);
					}
				break;
				case REFLIST:
					// REFLIST keeps only the descriptions as plain values. No key map is built
					// from them, so validateAndParseValue does not check membership for this type.
					dataSetValueList = new ArrayList<Object>();
					lRefCodeList = RefMasterHelper.getInstance().getRefCodeValues((String) pMap.get(KEY_DATASETVALUES));
					for(RefCodeValuesBean lRefCodeValuesBean: lRefCodeList) {
						dataSetValueList.add(lRefCodeValuesBean.getDesc());
					}
				break;
				case RESOURCE:
					dataSetResourceUrl = (String) pMap.get(KEY_DATASETVALUES);
				break;
			}
		}
		
		// The forward map is keyed by getCode and is used both by validation and by descriptive
		// formatting. The reverse map is keyed by the display text. If two entries share a code or
		// a text, the later one replaces the earlier one in that map while the list keeps both.
		// ConcurrentHashMap rejects null keys, so an entry with a null code or null text throws
		// NullPointerException.
		if(dataSetKeyValueList != null) {
			dataSetKeyValueMap = new ConcurrentHashMap<>();
			dataSetKeyValueReverseMap = new ConcurrentHashMap<>();
			for(IKeyValEnumInterface lKeyVal: dataSetKeyValueList) {
				dataSetKeyValueMap.put(lKeyVal.getCode(), lKeyVal);
				dataSetKeyValueReverseMap.put(lKeyVal.toString(), lKeyVal);
			}
			// The list and maps are wrapped as unmodifiable, so the getters hand out read-only
			// views.
			dataSetKeyValueList = Collections.unmodifiableList(dataSetKeyValueList);
			dataSetKeyValueMap = Collections.unmodifiableMap(dataSetKeyValueMap);
			dataSetKeyValueReverseMap = Collections.unmodifiableMap(dataSetKeyValueReverseMap);
		}
		if(dataSetValueList != null)
			dataSetValueList = Collections.unmodifiableList(dataSetValueList);
		
		objectClassName = (String) pMap.get(KEY_OBJECTCLASS);
		// If the class cannot be found, the exception is swallowed and objectClass and
		// objectBeanMeta stay null. parseObject then returns null for every input, and equalValues
		// returns false for this field.
		if(StringUtils.isNotBlank(objectClassName)) {
			try {
				objectClass = StringUtils.isBlank(objectClassName) ? null : Class.forName(objectClassName);
				objectBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(objectClass);
			}catch(ClassNotFoundException pException) {
				
			}
		}
		// The conversions are applied in list order after validation. The list is used as given
		// from the map.
		conversion = (List<String>) pMap.get(KEY_CONVERSION);

		minItems = (Integer) pMap.get(KEY_MINITEMS);
		maxItems = (Integer) pMap.get(KEY_MAXITEMS);

		String lWildCard = (String) pMap.get(KEY_WILDCARD);
		wildCard = StringUtils.isBlank(lWildCard) ? null : WildCard.valueOf(lWildCard);
		
		// The getter must be named "get" plus the capitalized name and return exactly the property
		// type, so an "is" getter for a boolean is not found. Only NoSuchMethodException is caught
		// and logged. An IllegalAccessException from the lookup leaves the constructor.
		if((pBeanObject != null) && (lPropertyType != null)) {
	         MethodHandles.Lookup lLookup = MethodHandles.lookup();
	         String lMethodName = name.substring(0,1).toUpperCase() + name.substring(1);
	         try {
		         getterMethodHandle = lLookup.findVirtual(pBeanObject.getClass(), "get" + lMethodName, MethodType.methodType(lPropertyType));
	         }
	         catch(NoSuchMethodException pException) {
	        	 logger.warn(pBeanObject.getClass().getName() + " : " + "Method not found get" + lMethodName);
	         }
	         try {
		         setterMethodHandle = lLookup.findVirtual(pBeanObject.getClass(), "set" + lMethodName, MethodType.methodType(void.class , lPropertyType));
	         }
	         catch(NoSuchMethodException pException) {
	        	 logger.warn(pBeanObject.getClass().getName() + " : " + "Method not found set" + lMethodName);
	         }
		}

	}
	
	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getDbName() {
		return dbName;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public DataType getDataType() {
		return dataType;
	}

	public DataType getDbDataType() {
		return dbDataType;
	}

	public String getDesc() {
		return desc;
	}

	public String getDefaultValueString() {
		return defaultValueString;
	}

	public Long getMinValueLong() {
		return minValueLong;
	}

	public Long getMaxValueLong() {
		return maxValueLong;
	}

	public Long getDefaultValueLong() {
		return defaultValueLong;
	}

	public BigDecimal getMinValueDecimal() {
		return minValueDecimal;
	}

	public BigDecimal getMaxValueDecimal() {
		return maxValueDecimal;
	}

	public BigDecimal getDefaultValueDecimal() {
		return defaultValueDecimal;
	}

	public Date getMinValueDate() {
		return minValueDate;
	}

	public Date getMaxValueDate() {
		return maxValueDate;
	}

	public Date getDefaultValueDate() {
		return defaultValueDate;
	}

	public String getMinValueDateKeyword() {
		return minValueDateKeyword;
	}

	public String getMaxValueDateKeyword() {
		return maxValueDateKeyword;
	}

	public String getDefaultValueDateKeyword() {
		return defaultValueDateKeyword;
	}

	public Integer getMinLength() {
		return minLength;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public boolean isNotBlank() {
		return notBlank;
	}

	public boolean isNonDatabase() {
		return nonDatabase;
	}

	public boolean isNonJson() {
		return nonJson;
	}

	public String getDatabaseField() {
		return databaseField;
	}
	
	public String getJsonField() {
		return jsonField;
	}

	public boolean isAllowMultiple() {
		return allowMultiple;
	}
	
	public boolean isAutoNum() {
		return autoNum;
	}

	public boolean isSystemField() {
		return systemField;
	}
	
	public Integer getIntegerLength() {
		return integerLength;
	}

	public Integer getDecimalLength() {
		return decimalLength;
	}
	
	public Integer getDbLength() {
		return dbLength;
	}

	public String getFormat() {
		return format;
	}
	
	/**
	 * When format is blank, the formatter comes from the factory according to dataType, and any
	 * type other than DATE, TIME or DATETIME gets null. When a format is set, a new
	 * SimpleDateFormat is built on each call, so no instance is shared between calls.
	 */
	public SimpleDateFormat getDateFormatter() {
		SimpleDateFormat lDateFormatter = null;
		if(StringUtils.isBlank(format)) {
			if(dataType == DataType.DATE)
				lDateFormatter = BeanMetaFactory.getInstance().getDateFormatter();
			else if(dataType == DataType.TIME)
				lDateFormatter = BeanMetaFactory.getInstance().getTimeFormatter();
			else if(dataType == DataType.DATETIME)
				lDateFormatter = BeanMetaFactory.getInstance().getDateTimeFormatter();
		}
		else {
			lDateFormatter = new SimpleDateFormat(format);
			// Strict parsing rejects out-of-range parts, such as day 31 in a 30-day month, instead
			// of rolling them over into the next month.
			lDateFormatter.setLenient(false);
		}
		return lDateFormatter;
	}

	public boolean isEnumFlag() {
		return enumFlag;
	}

	public DataSetType getDataSetType() {
		return dataSetType;
	}

	public Map<Object, IKeyValEnumInterface> getDataSetKeyValueMap() {
		return dataSetKeyValueMap;
	}

	public Map<String, IKeyValEnumInterface> getDataSetKeyValueReverseMap() {
		return dataSetKeyValueReverseMap;
	}

	public List<IKeyValEnumInterface> getDataSetKeyValueList() {
		return dataSetKeyValueList;
	}

	public List<Object> getDataSetValueList() {
		return dataSetValueList;
	}

	public String getDataSetResourceUrl() {
		return dataSetResourceUrl;
	}
	
	public String getObjectClassName() {
		return objectClassName;
	}
	
	public Class getObjectClass() {
		return objectClass;
	}
	
	public BeanMeta getObjectBeanMeta() {
		return objectBeanMeta;
	}

	public List<String> getConversion() {
		return conversion;
	}

	public Integer getMinItems() {
		return minItems;
	}

	public Integer getMaxItems() {
		return maxItems;
	}

	public WildCard getWildCard() {
		return wildCard;
	}

	/**
	 * Writes only the settings that are set or differ from their defaults. dbName, nonDatabase,
	 * nonJson, autoNum, dbLength, databaseField, jsonField and objectClass are not written. Enum
	 * settings are stored as enum values rather than strings.
	 */
	public Map<String, Object> getConfigMap() {
		Map<String, Object> lMap = new HashMap<>();
		if(name != null)
			lMap.put(KEY_NAME, name);
		if((fieldType != null) && (fieldType != FieldType.NORMAL))
			lMap.put(KEY_FIELDTYPE, fieldType);
		if(dataType != null)
			lMap.put(KEY_DATATYPE, dataType);
		
		if(StringUtils.isNotBlank(label))
			lMap.put(KEY_LABEL, label);
		if(StringUtils.isNotBlank(desc))
			lMap.put(KEY_DESC, desc);
		
		// For min, max and default values, at most one typed slot is filled for a given dataType,
		// so the chain writes the first non-null slot in the order Long, decimal, date, keyword
		// and, for defaults only, string.
		if(minValueLong != null)
			lMap.put(KEY_MINVALUE, minValueLong);
		else if(minValueDecimal != null)
			lMap.put(KEY_MINVALUE, minValueDecimal);
		else if(minValueDate != null)
			lMap.put(KEY_MINVALUE, minValueDate);
		else if(minValueDateKeyword != null)
			lMap.put(KEY_MINVALUE, minValueDateKeyword);
		if(maxValueLong != null)
			lMap.put(KEY_MAXVALUE, maxValueLong);
		else if(maxValueDecimal != null)
			lMap.put(KEY_MAXVALUE, maxValueDecimal);
		else if(maxValueDate != null)
			lMap.put(KEY_MAXVALUE, maxValueDate);
		else if(maxValueDateKeyword != null)
			lMap.put(KEY_MAXVALUE, maxValueDateKeyword);
		
		if(defaultValueLong != null)
			lMap.put(KEY_DEFAULTVALUE, defaultValueLong);
		else if(defaultValueDecimal != null)
			lMap.put(KEY_DEFAULTVALUE, defaultValueDecimal);
		else if(defaultValueDate != null)
			lMap.put(KEY_DEFAULTVALUE, defaultValueDate);
		else if(defaultValueDateKeyword != null)
			lMap.put(KEY_DEFAULTVALUE, defaultValueDateKeyword);
		else if(defaultValueString != null)
			lMap.put(KEY_DEFAULTVALUE, defaultValueString);
		
		if(minLength != null)
			lMap.put(KEY_MINLENGTH, minLength);
		if(maxLength != null)
			lMap.put(KEY_MAXLENGTH, maxLength);
		// The regular expression source is written, not the pattern name. A field configured with
		// a named pattern writes its expression, and reading that map back compiles the expression
		// directly.
		if(pattern != null)
			lMap.put(KEY_PATTERN, pattern.toString());
		if(StringUtils.isNotBlank(patternMessage))
			lMap.put(KEY_PATTERNMESSAGE, patternMessage);
		if(notNull)
			lMap.put(KEY_NOTNULL, notNull);
		if(notBlank)
			lMap.put(KEY_NOTBLANK, notBlank);
		
		if(integerLength != null)
			lMap.put(KEY_INTEGERLENGTH, integerLength);
		if(decimalLength != null)
			lMap.put(KEY_DECIMALLENGTH, decimalLength);
		
		if(format != null)
			lMap.put(KEY_FORMAT, format);
		if(dataSetType != null)
			lMap.put(KEY_DATASETTYPE, dataSetType);
		// Key/value sets are written as a list of maps with "value" and "text" entries, the same
		// form a STATIC list uses in the configuration. Plain lists are written as they are, and a
		// resource name is written as a string.
		if(dataSetKeyValueList != null) {
			List<Map<String,Object>> lList = new ArrayList<Map<String,Object>>();
			for(IKeyValEnumInterface lKeyVal: dataSetKeyValueList) {
				Map<String,Object> lValMap = new HashMap<>();
				lValMap.put(JSONKEY_VALUE, lKeyVal.getCode());
				lValMap.put(JSONKEY_TEXT, lKeyVal.toString());
				lList.add(lValMap);
			}
			lMap.put(KEY_DATASETVALUES, lList);
		}
		else if(dataSetValueList != null)
			lMap.put(KEY_DATASETVALUES, dataSetValueList);
		else if(StringUtils.isNotBlank(dataSetResourceUrl))
			lMap.put(KEY_DATASETVALUES, dataSetResourceUrl);

		if(allowMultiple)
			lMap.put(KEY_ALLOWMULTIPLE, allowMultiple);
		
		// Object fields write the nested bean's "fields" and "fieldGroups" from its JSON
		// configuration instead of a class name. The class name itself is not written.
		if(objectClass != null) {
			lMap.put("fields", objectBeanMeta.getJsonConfigMap().get("fields"));
			lMap.put("fieldGroups", objectBeanMeta.getJsonConfigMap().get("fieldGroups"));
		}
		
		if(conversion != null)
			lMap.put(KEY_CONVERSION, conversion);
		
		if(minItems != null)
			lMap.put(KEY_MINITEMS, minItems);
		if(maxItems != null)
			lMap.put(KEY_MAXITEMS, maxItems);
		if(wildCard != null)
			lMap.put(KEY_WILDCARD, wildCard);
		return lMap;
	}
	
	@SuppressWarnings("unchecked")
	public List<ValidationFailBean> validateAndParse(Object pBean, Object pValue, String pMode, List<ValidationFailBean> pMessages){
		if(allowMultiple) {
			List<Object> lList = null;
			if(pValue != null) {
				if(pValue instanceof List)
					lList = (List<Object>) pValue;
				else if(pValue instanceof String) {
					if(StringUtils.isNotBlank((String) pValue)) {
						try {
							lList = (List<Object>) new JsonSlurper().parseText((String) pValue);
						} catch(Exception pException) {
							addValidationFailMessage(MESSAGE_SHOULDBELIST, pMessages);
						}
					}
				} else {
					lList = new ArrayList<Object>();
					lList.add(pValue);
				}
			}
			
			// A null list counts as zero items, so a minItems of 1 also rejects missing input.
			int lItemCount = lList == null ? 0 : lList.size();
			if((minItems != null) && (lItemCount < minItems))
				addValidationFailMessage(MESSAGE_MINITEMS + minItems, pMessages);
			if((maxItems != null) && (lItemCount > maxItems))
				addValidationFailMessage(MESSAGE_MAXITEMS + maxItems, pMessages);
			
			if(lList != null) {
				int lCount = lList.size();
				List<Object> lNewList = new ArrayList<Object>();
				// Each item is validated on its own, and every failure is added under the same
				// field label. At most 10000 items are parsed, and any items after that are left
				// out of the stored list.
				for(int lPtr=0; (lPtr<lCount) && (lPtr<10000); lPtr++)	{
					Object lObject = lList.get(lPtr);
					lNewList.add(validateAndParseValue(pBean, lObject, pMode, pMessages));
				}
				lList = lNewList;
			}
			// The parsed value is stored even when messages were added. Failed items are stored as
			// null inside the list, so callers must check the returned messages before trusting
			// the bean.
			setProperty(pBean, lList, pMessages);
		}
		else {
			setProperty(pBean, validateAndParseValue(pBean, pValue, pMode, pMessages), pMessages);
		}
		
		return pMessages;
		
	}
	
	/**
	 * Dates are rewrapped as java.sql Date, Time or Timestamp with the same milliseconds. When a
	 * key map exists, the parsed value must equal a code, including its Java type. For example, a
	 * STATIC entry with value 1 and text "Yes" on an INTEGER field turns input "1" into 1L, which
	 * is found, and ENUM or STATIC sets then store the entry itself. REFCODE keeps the raw code.
	 */
	private Object validateAndParseValue(Object pBean, Object pValue, String pMode, List<ValidationFailBean> pMessages){
		Object lValue = null;
		
		switch(dataType) {
			case STRING:
				lValue = validateAndParseString(pBean, pValue, pMessages);
			break;
			case INTEGER:
				lValue = validateAndParseLong(pBean, pValue, pMessages);
			break;
			case DECIMAL:
				lValue = validateAndParseDecimal(pBean, pValue, pMessages);
			break;
			case DATE:
				Date lDate = validateAndParseDate(pBean, pValue, pMessages);
				lValue = lDate == null ? null : new java.sql.Date(lDate.getTime());
			break;
			case TIME:
				Date lTime = validateAndParseDate(pBean, pValue, pMessages);
				lValue = lTime == null ? null : new Time(lTime.getTime());
			break;
			case DATETIME:
				Date lDateTime = validateAndParseDate(pBean, pValue, pMessages);
				lValue = lDateTime == null ? null : new Timestamp(lDateTime.getTime());
			break;
			case BOOLEAN:
				lValue = validateAndParseBoolean(pBean, pValue, pMessages);
			break;
			case OBJECT:
				lValue = validateAndParseObject(pBean, pValue, pMode, pMessages);
			break;
		}

		if((dataSetKeyValueMap != null) && (lValue != null)) {
			IKeyValEnumInterface lKeyVal = dataSetKeyValueMap.get(lValue);
			if(lKeyVal == null) {
				addValidationFailMessage(MESSAGE_SHOULDBEFROMLIST, pMessages);
				lValue = null;
			}
			else
			if((dataSetType == DataSetType.ENUM) || (dataSetType == DataSetType.STATIC)) {
				lValue = lKeyVal;	
			}
		}
		
		return lValue;
	}
	
	/**
	 * Blankness is tested before trimming, and length and pattern after trimming. For example, "
	 * ab " with maxLength 2 is trimmed to "ab", which passes. An optional field that trims to ""
	 * skips the length and pattern checks and is returned as "". The pattern is checked before
	 * conversions run, so it sees the text as it was entered.
	 */
	private String validateAndParseString(Object pBean, Object pValue, List<ValidationFailBean> pMessages){
		String lString = null;

		if(pValue != null) {
			lString = parseString(pValue);
		}
		if(notNull && (lString == null))
			addValidationFailMessage(MESSAGE_NOTNULL, pMessages);

		if(lString != null) {
			boolean lIsBlank = StringUtils.isBlank(lString);
			if(notBlank && lIsBlank)
				addValidationFailMessage(MESSAGE_NOTBLANK, pMessages);
			lString = lString.trim();
			
			int lStringLength = lString.length();
			if(notBlank || notNull || lStringLength>0)
			{
				if((minLength != null) && (lStringLength < minLength))
					addValidationFailMessage(MESSAGE_MINLENGTH + minLength, pMessages);
				if((maxLength != null) && (lStringLength > maxLength))
					addValidationFailMessage(MESSAGE_MAXLENGTH + maxLength, pMessages);
				
				if((pattern != null) && (!lIsBlank && !pattern.matcher(lString).matches()))
					addValidationFailMessage(MESSAGE_PATTERN + (patternMessage == null ? "" : patternMessage), pMessages);
			}

			
			if(conversion != null) {
				for(String lConvFunction: conversion) {
					lString = convertString(lString, lConvFunction);
				}
			}
		}
		return lString;
	}
	
	/**
	 * Input that is not an integer returns at once with a single message, skipping the notNull and
	 * range checks. System fields such as an auto-numbered key or a record version may arrive null
	 * without a notNull message.
	 */
	private Long validateAndParseLong(Object pBean, Object pValue, List<ValidationFailBean> pMessages){
		Long lLong = null;
		if(pValue != null) {
			lLong = parseLong(pValue);
			if(lLong==null) {
				addValidationFailMessage(MESSAGE_SHOULDBEINTEGER, pMessages);
				return lLong;
			}
		}
		if(notNull && !systemField && (lLong == null))
			addValidationFailMessage(MESSAGE_NOTNULL, pMessages);

		// Both range limits are inclusive. As a digit-count example with integerLength 3, the
		// value 999 gives log10 of about 2.9996, which passes, while 1000 gives exactly 3, which
		// fails.
		if(lLong != null) {
			if((minValueLong != null) && (lLong.compareTo(minValueLong) < 0))
				addValidationFailMessage(MESSAGE_MINVALUE + minValueLong, pMessages);
			if((maxValueLong != null) && (((lLong.compareTo(maxValueLong)) > 0)))
				addValidationFailMessage(MESSAGE_MAXVALUE + maxValueLong, pMessages);
			
			// a value with n digits has log10 of at least n-1
			if((integerLength != null) && (Math.log10(Math.abs(lLong.longValue())) >= integerLength))
				addValidationFailMessage(MESSAGE_INTEGERLENGTH + integerLength, pMessages);
		}
		return lLong;
		
	}
	
	/**
	 * Text that is not a decimal returns at once with a single message. Both range limits are
	 * inclusive, and the comparison uses compareTo, so 1.0 and 1.00 are equal.
	 */
	private BigDecimal validateAndParseDecimal(Object pBean, Object pValue, List<ValidationFailBean> pMessages){
		BigDecimal lDecimal = null;
		if(pValue != null) {
			lDecimal = parseDecimal(pValue);
			if(lDecimal==null) {
				addValidationFailMessage(MESSAGE_SHOULDBEDECIMAL, pMessages);
				return lDecimal;
			}
		}
		if(notNull && (lDecimal == null))
			addValidationFailMessage(MESSAGE_NOTNULL, pMessages);

		if(lDecimal != null) {
			if((minValueDecimal != null) && (lDecimal.compareTo(minValueDecimal) < 0))
				addValidationFailMessage(MESSAGE_MINVALUE + minValueDecimal, pMessages);
			if((maxValueDecimal != null) && (((lDecimal.compareTo(maxValueDecimal)) > 0)))
				addValidationFailMessage(MESSAGE_MAXVALUE + maxValueDecimal, pMessages);
			
			// precision minus scale gives the integer digits. 123.45 has precision 5 and scale 2,
			// so 3 digits. 0.05 gives 1 minus 2, which is -1 and always passes. The scale counts
			// trailing zeros as entered, so "1.50" has scale 2 and fails a decimalLength of 1.
			if((integerLength != null) && (lDecimal.precision() - lDecimal.scale() > integerLength))
				addValidationFailMessage(MESSAGE_INTEGERLENGTH + integerLength, pMessages);
			if((decimalLength != null) && (lDecimal.scale() > decimalLength))
				addValidationFailMessage(MESSAGE_DECIMALLENGTH + decimalLength, pMessages);
		}
		return lDecimal;
		
	}
	
	/**
	 * Input that does not parse adds a message specific to DATE, TIME or DATETIME and returns at
	 * once, skipping notNull and the limits.
	 */
	private Date validateAndParseDate(Object pBean, Object pValue, List<ValidationFailBean> pMessages){
		Date lDate = null;

		if(pValue != null) {
			lDate = parseDate(pValue);
			if(lDate==null) {
				switch(dataType) {
				case DATE:
					addValidationFailMessage(MESSAGE_SHOULDBEDATE, pMessages);
				break;
				case TIME:
					addValidationFailMessage(MESSAGE_SHOULDBETIME, pMessages);
				break;
				case DATETIME:
					addValidationFailMessage(MESSAGE_SHOULDBEDATETIME, pMessages);
				break;
				}
				return lDate;
			}
		}
		if(notNull && (lDate == null))
			addValidationFailMessage(MESSAGE_NOTNULL, pMessages);

		if(lDate != null) {
			// A fixed limit takes priority over a keyword. A keyword is resolved at every call, so
			// the same value can pass one call and fail a later one. The message shows the limit
			// in the field's own format.
			Date lMinValueDate = minValueDate == null ? minValueDateKeyword == null ? null : evaluateDateKeyword(minValueDateKeyword) : minValueDate;
			if((lMinValueDate != null) && (lDate.compareTo(lMinValueDate) < 0))
				addValidationFailMessage(MESSAGE_MINVALUE + getDateFormatter().format(lMinValueDate), pMessages);
			Date lMaxValueDate = maxValueDate == null ? maxValueDateKeyword == null ? null : evaluateDateKeyword(maxValueDateKeyword) : maxValueDate;
			if((lMaxValueDate != null) && (((lDate.compareTo(lMaxValueDate)) > 0)))
				addValidationFailMessage(MESSAGE_MAXVALUE + getDateFormatter().format(lMaxValueDate), pMessages);
		}
		return lDate;
	}
	
	/**
	 * parseBoolean returns a value for every string, so MESSAGE_SHOULDBEBOOLEAN is only reached
	 * for inputs that are not a Boolean, String or Number.
	 */
	private Boolean validateAndParseBoolean(Object pBean, Object pValue, List<ValidationFailBean> pMessages){
		Boolean lBoolean = null;
		if(pValue != null) {
			lBoolean = parseBoolean(pValue);
			if(lBoolean==null) {
				addValidationFailMessage(MESSAGE_SHOULDBEBOOLEAN, pMessages);
				return lBoolean;
			}
		}
		if(notNull && (lBoolean == null))
			addValidationFailMessage(MESSAGE_NOTNULL, pMessages);

		return lBoolean;
		
	}
	
	/**
	 * Failures inside the nested bean are added to the same message list by parseObject.
	 */
	private Object validateAndParseObject(Object pBean, Object pValue, String pMode, List<ValidationFailBean> pMessages){
		Object lObject = null;
		if(pValue != null) {
			lObject = parseObject(pValue, pMode, pMessages);
		}
		if(notNull && (lObject == null))
			addValidationFailMessage(MESSAGE_NOTNULL, pMessages);

		return lObject;
		
	}

	/**
	 * Values that are not strings are turned into strings with toString, and every result goes
	 * through stripXSS, so the stored text may differ from the input.
	 */
	public String parseString(Object pValue){
		String lString = null;
		if(pValue != null) {
			if(pValue instanceof String) {
				lString = (String) pValue;
			}
			else
				lString = pValue.toString();
			lString = xssUtils.stripXSS(lString);
		}
		return lString;
	}
	
	/**
	 * Only Long, Integer and String inputs are accepted. Any other Number, such as a Short, Double
	 * or BigDecimal, gives null. Strings go through NumberUtils.createLong, which decodes like
	 * Long.decode, so "0x10" gives 16 and "010" is read as octal 8. Surrounding spaces or other
	 * text make it fail, and null is returned.
	 */
	public Long parseLong(Object pValue){
		Long lLong = null;
		if(pValue != null) {
			if(pValue instanceof Long) {
				lLong = (Long) pValue;
			}
			else if(pValue instanceof Integer) {
				lLong = ((Integer) pValue).longValue();
			}
			else if(pValue instanceof String) {
				try {
					lLong = NumberUtils.createLong((String) pValue);
				}
				catch(NumberFormatException pException) {
					
				}
			}
		}
		return lLong;
	}

	/**
	 * BigDecimal, Integer and Long inputs are accepted. Double and Float inputs give null. Strings
	 * that createBigDecimal cannot read, blank ones included, also give null instead of an
	 * exception.
	 */
	public BigDecimal parseDecimal(Object pValue){
		BigDecimal lDecimal = null;
		if(pValue != null) {
			if(pValue instanceof BigDecimal) {
				lDecimal = (BigDecimal) pValue;
			}
			else if((pValue instanceof Integer) || (pValue instanceof Long)) {
				lDecimal = BigDecimal.valueOf(((Number) pValue).longValue());
			}
			else if(pValue instanceof String) {
				try {
					lDecimal = NumberUtils.createBigDecimal((String) pValue);
				}
				catch(NumberFormatException pException) {
					
				}
			}
		}
		return lDecimal;
	}
	
	/**
	 * Date inputs and their java.sql subclasses are returned as they are. Strings are parsed with
	 * the field's formatter, and DateFormat.parse ignores characters after the part that matches.
	 * For a field type whose formatter is null, the call throws NullPointerException, which is not
	 * caught here.
	 */
	public Date parseDate(Object pValue){
		Date lDate = null;
		if(pValue != null) {
			if(pValue instanceof Date) {
				lDate = (Date) pValue;
			}
			else if(pValue instanceof String) {
				try {
					SimpleDateFormat lFormat = getDateFormatter();
					lDate = lFormat.parse((String) pValue);
				}
				catch(ParseException pException) {
					
				}
			}
		}
		return lDate;
	}
	
	/**
	 * Returns the canonical spelling of the keyword, whatever case it arrived in, or null when the
	 * text is not a keyword.
	 */
	private String parseDateKeyword(String pKeyword){
		if(KEYWORD_CURRENTDATE.equalsIgnoreCase(pKeyword))
			return KEYWORD_CURRENTDATE;
		else if(KEYWORD_CURRENTTIME.equalsIgnoreCase(pKeyword))
			return KEYWORD_CURRENTTIME;
		else if(KEYWORD_CURRENTDATETIME.equalsIgnoreCase(pKeyword))
			return KEYWORD_CURRENTDATETIME;
		return null;
	}

	/**
	 * currentDate and currentTime format the current instant and parse it back with the factory
	 * formatter, which drops every part the pattern lacks. A date-only pattern therefore gives
	 * midnight of the current day. currentDateTime returns the instant unchanged, and an unknown
	 * keyword gives null.
	 */
	private Date evaluateDateKeyword(String pKeyword){
		SimpleDateFormat lDateFormatter = null;
		Date lCurrentDateTime = new Date(System.currentTimeMillis());
		if(KEYWORD_CURRENTDATE.equalsIgnoreCase(pKeyword))
			lDateFormatter = BeanMetaFactory.getInstance().getDateFormatter();
		else if(KEYWORD_CURRENTTIME.equalsIgnoreCase(pKeyword))
			lDateFormatter = BeanMetaFactory.getInstance().getTimeFormatter();
		else if(KEYWORD_CURRENTDATETIME.equalsIgnoreCase(pKeyword))
			return lCurrentDateTime;

		if(lDateFormatter != null) {
			try {
				return lDateFormatter.parse(lDateFormatter.format(lCurrentDateTime));
			} catch (ParseException pException) {
				return null;
			}
		}
		
		return null;
	}

	private String convertString(String pString, String pConversion) {
		if(pString != null) {
			if(CONVERSION_TOUPPER.equalsIgnoreCase(pConversion))
				return pString.toUpperCase();
			else if(CONVERSION_TOLOWER.equalsIgnoreCase(pConversion))
				return pString.toLowerCase();
		}
		return pString;
	}
	
	/**
	 * For strings, only "Y" and "true" in any case give true. Every other string, including "yes"
	 * and "1", gives false. Numbers above zero give true, while zero and negative numbers give
	 * false.
	 */
	private Boolean parseBoolean(Object pValue){
		Boolean lBoolean = null;
		if(pValue != null) {
			if(pValue instanceof Boolean) {
				lBoolean = (Boolean) pValue;
			}
			else if(pValue instanceof String) {
				String lString = (String) pValue;
				lBoolean = "Y".equalsIgnoreCase(lString) || "true".equalsIgnoreCase(lString);
			}
			else if(pValue instanceof Number) {
				Number lNumber = (Number) pValue;
				lBoolean = lNumber.longValue() > 0;
			}
		}
		return lBoolean;
	}
	
	@SuppressWarnings("unchecked")
	private Object parseObject(Object pValue, String pMode, List<ValidationFailBean> pMessages){
		Object lObject = null;
		if(pValue != null) {
			Map<String, Object> lMap = null;			
			try{
				if(pValue instanceof Map) {
					lMap = (Map<String, Object>) pValue;
				}
				else if(pValue instanceof String) {
					lMap = (Map<String, Object>) new JsonSlurper().parseText((String) pValue);
				}
				if((objectClass != null) && (objectBeanMeta != null)) {
					lObject = objectClass.newInstance(); 
					objectBeanMeta.validateAndParse(lObject, lMap, pMode, pMessages);
				}
			} catch(Exception pException) {
				addValidationFailMessage(MESSAGE_OTHER + "Invalid Object", pMessages);
			}
		}
		return lObject;
	}
	
	/**
	 * Messages are keyed by label, with name as the fallback. Because initialize fills a blank
	 * label from name, label is null only when name is null.
	 */
	private void addValidationFailMessage(String pMessage, List<ValidationFailBean> pMessages) {
		if(pMessages != null)
			pMessages.add(new ValidationFailBean(label == null ? name : label, pMessage));
	}
	
	@SuppressWarnings("unchecked")
	public Object getFormattedValue(Object pBean, boolean pDescriptive){
		Object lValue = getProperty(pBean);
		Object lFormattedValue = null;
		if(allowMultiple) {
			List<Object> lList = (List<Object>) lValue;
			List<Object> lFormattedList = null;
			if(lList != null) {
				lFormattedList = new ArrayList<Object>();
				for(Object lObject: lList)
					lFormattedList.add(format(lObject, pDescriptive));
			}
			lFormattedValue = lFormattedList;
		}
		else {
			lFormattedValue = format(lValue, pDescriptive);
		}
		
		return lFormattedValue;
		
	}
	
	/**
	 * Key/value entries are reduced to their code first. In descriptive mode a code found in the
	 * data set is shown as its text. For example, code 1 with text "Yes" gives "Yes", while plain
	 * mode gives 1. Strings and numbers are returned as they are, dates become text in the field
	 * format, and objects become maps.
	 */
	public Object format(Object pObject, boolean pDescriptive){
		Object lFormattedValue = null;
		if(pObject instanceof IKeyValEnumInterface)
			pObject = ((IKeyValEnumInterface) pObject).getCode();
		if(pDescriptive && (dataSetKeyValueMap != null) && (pObject != null)) {
			IKeyValEnumInterface lKeyVal = dataSetKeyValueMap.get(pObject);
			if(lKeyVal != null)
				lFormattedValue = lKeyVal.toString();			
		}
		
		if(lFormattedValue == null) {
			switch(dataType) {
				case STRING:
				case INTEGER:
				case DECIMAL:
					lFormattedValue = pObject;
				break;
				case DATE:
				case TIME:
				case DATETIME:
					lFormattedValue = formatDate((Date) pObject);
				break;
				case BOOLEAN:
					lFormattedValue = formatBoolean((Boolean) pObject);
				break;
				case OBJECT:
					lFormattedValue = formatObject(pObject, pDescriptive);
				break;
			}
		}
		return lFormattedValue;
	}
	
	private String formatDate(Date pValue){
		return pValue == null ? null : getDateFormatter().format(pValue);
	}
	
	private String formatBoolean(Boolean pValue){
		return pValue == null ? null : pValue.toString();
	}
	
	/**
	 * Returns null when the object class or its meta failed to load, and also for a null value.
	 */
	private Map<String, Object> formatObject(Object pValue, boolean pDescriptive){
		Map<String, Object> lMap = null;
		if((objectClass != null) && (pValue != null) && (objectBeanMeta != null)) {
			lMap = objectBeanMeta.formatAsMap(pValue, null, null, pDescriptive);
		}
		return lMap;
	}
	
	/**
	 * GenericBean instances store the value under the field name directly. For other beans,
	 * MethodHandle.invoke adapts the argument type. A value of the wrong type, or null for a
	 * primitive property, throws inside the try and is reported as "Set Failed" instead of
	 * propagating.
	 */
	public void setProperty(Object pBean, Object pValue, List<ValidationFailBean> pMessages){
		if(pBean instanceof GenericBean)
			((GenericBean) pBean).setProperty(name, pValue);
		else {
			if(setterMethodHandle != null) {
				try {
					setterMethodHandle.invoke(pBean, pValue);
				} catch (Throwable pException) {
					addValidationFailMessage(MESSAGE_OTHER + "Set Failed", pMessages);
				}
			}
			else
				addValidationFailMessage(MESSAGE_OTHER + "Invalid Method", pMessages);				
		}
	}
	
	/**
	 * Returns null both for a missing getter and for a getter that throws, so a null result does
	 * not show which of the two happened.
	 */
	public Object getProperty(Object pBean){
		if(pBean instanceof GenericBean)
			return ((GenericBean) pBean).getProperty(name);
		else {
			if(getterMethodHandle != null) {
				try {
					return getterMethodHandle.invoke(pBean);
				} catch (Throwable pException) {
					return null;
				}
			}
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public boolean equals(Object pValue1, Object pValue2, String pFieldGroup) {
		if((pValue1 == null) || (pValue2 == null)) {
			if((pValue1 == null) && (pValue2 == null))
				return true;
			return false;
		}
		
		if(allowMultiple) {
			List<Object> lList1 = (List<Object>) pValue1;
			List<Object> lList2 = (List<Object>) pValue2;
			
			if(lList1.size() != lList2.size())
				return false;
			for(int lPtr=0; lPtr<lList1.size(); lPtr++)
				if(equalValues(lList1.get(lPtr), lList2.get(lPtr), pFieldGroup) == false)
					return false;
			return true;
			
		} else {
			return equalValues(pValue1, pValue2, pFieldGroup);
		}
	}
	
	/**
	 * ENUM and STATIC values are compared by reference. This works because validation replaces
	 * each value with the shared instance from the data set. Decimals use compareTo, so 2.0 equals
	 * 2.00. OBJECT fields whose meta failed to load always compare unequal.
	 */
	private boolean equalValues(Object pValue1, Object pValue2, String pFieldGroup) {
		if(dataType == DataType.OBJECT){
			if(objectBeanMeta != null)
				return objectBeanMeta.equalBean(pValue1, pValue2, pFieldGroup, null);
			else
				return false;
		} else {
			if((dataSetType == DataSetType.ENUM) || (dataSetType == DataSetType.STATIC)) {
				if(pValue1 == pValue2)
					return true;
				else
					return false;
			}
			else {
				switch(dataType) {
					case STRING:
						return ((String) pValue1).equals((String) pValue2);
					case INTEGER:
						return ((Long) pValue1).equals((Long) pValue2);
					case DECIMAL:
						if(((BigDecimal) pValue1).compareTo((BigDecimal) pValue2) == 0 ) {
							return true;
						} else {
							return false;
						}
					case DATE:
					case TIME:
					case DATETIME:
						return ((Date) pValue1).equals((Date) pValue2);
					case BOOLEAN:
						return ((Boolean) pValue1).equals((Boolean) pValue2);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Uses wildcard matching when a wildCard is configured.
	 */
	public void appendAsSqlFilter(StringBuilder pFilter, Object pBean, boolean pIncludeNullFilter){
		appendAsSqlFilter(pFilter, pBean, pIncludeNullFilter, false);
	}

	/**
	 * Nothing is appended when the value is null and pIncludeNullFilter is false. Without pExact,
	 * a wildCard turns the value into a LIKE pattern. For example, CONTAINS with "ab" gives
	 * "%ab%".
	 */
	public void appendAsSqlFilter(StringBuilder pFilter, Object pBean, boolean pIncludeNullFilter, boolean pExact){
		Object lValue = getProperty(pBean);
		if((lValue != null) || pIncludeNullFilter) {
			GenericDAO.Operator lOperator = null;
			if((wildCard != null) && (pExact == false)) {
				lOperator = GenericDAO.Operator.LIKE;
				switch(wildCard) {
					case STARTWITH:
						lValue = lValue + "%";
						break;
					case ENDSWITH:
						lValue = "%" + lValue;
						break;
					case CONTAINS:
						lValue = "%" + lValue + "%";
						break;
				}
			}
			else 
				lOperator = GenericDAO.Operator.EQUALS;
			appendAsSqlFilterForValue(pFilter, lValue, lOperator);				
		}
	}
	
	/**
	 * The first condition starts with a space and every later one with " AND ", so the caller must
	 * pass an empty builder for the first field. A null value always becomes IS NULL, whatever
	 * operator is passed.
	 */
	public void appendAsSqlFilterForValue(StringBuilder pFilter, Object pValue, GenericDAO.Operator pOperator){
		pFilter.append(pFilter.length() > 0 ? " AND " : " ").append(dbName);

		if(pValue == null) {
			pFilter.append(" IS NULL");
		}
		else {
			pFilter.append(" ")
					.append(pOperator.toString())
					.append(" ")
					.append(getValueForSql(pValue))
					;
		}
	}

	@SuppressWarnings("unchecked")
	public String getValueForSql(Object pValue) {
		if(pValue instanceof List) {
			List<Object> lList = (List<Object>) pValue;
			List<Object> lNewList = new ArrayList<Object>();
			for(Object lObject: lList)
				lNewList.add(format(lObject, false));
			return DBHelper.getInstance().formatString(new JsonBuilder(lNewList).toString());
		}

		if(pValue instanceof IKeyValEnumInterface)
			pValue = ((IKeyValEnumInterface) pValue).getCode();
		switch(dataType) {
		case STRING:
			// The split applies only when maxLength is exactly 9999 and the text is longer than
			// 4000 characters. The text is cut into 3900-character pieces, each wrapped in TO_CLOB
			// and joined with "||". For example, 8000 characters give three pieces of 3900, 3900
			// and 200.
			if((maxLength!=null) && (maxLength == 9999)) {
				if(pValue.toString().length() <= 4000) {
					return DBHelper.getInstance().formatString(pValue.toString());
				}
				else {
					// long text is split into chunks joined as CLOB literals
					int lSize = 3900;
				    int lLen = pValue.toString().length();
				    
				    StringBuilder lClobExpression = new StringBuilder();
				    for(int lStart = 0; lStart < lLen; lStart = lStart + lSize) {
				       if(lClobExpression.length()!=0)
				    	   lClobExpression.append(" || ");
				       lClobExpression.append(" TO_CLOB(")
				           .append(DBHelper.getInstance().formatString(pValue.toString().substring(lStart, Math.min(lLen, lStart + lSize))))
				           .append(") ")
				           ;
				    }
					return lClobExpression.toString();
				}
			} else {
				return DBHelper.getInstance().formatString(pValue.toString());
			}
		case INTEGER:
			return pValue.toString();
		case DECIMAL:
			return pValue.toString();
		case DATE:
		case TIME:
		case DATETIME:
			return DBHelper.getInstance().formatDate((Date) pValue);
		case OBJECT:
			// An OBJECT value is written as its JSON form in a string literal. Without a nested
			// meta it falls through to toString.
			if(objectBeanMeta != null)
				return DBHelper.getInstance().formatString(objectBeanMeta.formatAsJson(pValue));
		}
		return pValue.toString();
	}
	
	@Override
	public String toString() {
		// Returns the field name, so a field meta shows as its name in log messages and string
		// concatenation.
		return name;
	}
	
	/**
	 * Pairs the label of the failing field with one message. Values are set only by the
	 * constructor, and the class has no setters.
	 */
	public static final class ValidationFailBean{
		private String name;
		private String message;
		
		public ValidationFailBean(String pName, String pMessage){
			this.name = pName;
			this.message = pMessage;
		}
		
		public String getName() {
			return name;
		}
		public String getMessage() {
			return message;
		}
	}
}
