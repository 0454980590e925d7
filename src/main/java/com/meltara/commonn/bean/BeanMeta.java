/*
 * Builds field metadata for one bean type from a JSON meta file, then uses it to move values
 * between beans, JSON maps, positional arrays, CSV or delimited text and JDBC result sets. The
 * constructor loads the merged meta through parseMetaJson, wraps each field entry in a
 * BeanFieldMeta, records primary, audit and version fields, and builds per-group lists of all,
 * database and JSON fields. Once built, these lists and maps are wrapped read-only, and every
 * later method only reads them. Callers choose fields through getFieldMetaList,
 * getFieldMetaListForJson or getFieldMetaListForDatabase: an explicit name list wins over a group
 * name, and a missing result falls back to the full list.
 */
package com.meltara.commonn.bean;

import com.meltara.commonn.BeanMetaFactory;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The field lists and maps are read-only views after construction, but jsonConfigMap is a plain
 * HashMap that getJsonConfigMap hands out as it is.
 */
public class BeanMeta {
    private static final Logger logger = LoggerFactory.getLogger(BeanMeta.class);

    /**
     * Group names. The constructor treats insert and update specially: both always exist, and they
     * decide whether primary, audit and version fields go into a group's database and JSON lists.
     */
    public static final String FIELDGROUP_INSERT = "insert";
    public static final String FIELDGROUP_UPDATE = "update";
    public static final String FIELDGROUP_UPLOAD = "upload";
    public static final String FIELDGROUP_LIST = "list";
    public static final String FIELDGROUP_FILTER = "filter";

    public static final String PARAM_COLUMNNAMES = "columnNames";

    /**
     * Keys read from the meta JSON. base names another meta file that this one overrides, fields
     * holds a list of field maps, and fieldGroups maps a group name to a list of field names.
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_BASE = "base";
    public static final String KEY_TABLENAME = "tableName";
    public static final String KEY_COLUMNPREFIX = "columnPrefix";
    public static final String KEY_DESC = "desc";
    public static final String KEY_FIELDS = "fields";
    public static final String KEY_FIELDGROUPS = "fieldGroups";

    /**
     * CSV output joins cells with COMMA and ends each row with CRLF; formatBeansAsCsv removes the
     * last NEWLINE.
     */
    public static final String COMMA = ",";
    public static final String NEWLINE = "\r\n";

    /**
     * Matches a leading =, +, @ or -; the - sits last in the class so it is taken literally rather
     * than as a range.
     */
    private static final Pattern PATTERN_SANITIZE_EXCEL = Pattern.compile("^[=+@-]");

    /**
     * May be null, in which case no sample bean instance is created and BeanFieldMeta receives
     * null in its place.
     */
    private Class beanClass;
    private String beanClassName;
    private String name;
    private String tableName;
    private String columnPrefix;
    private String desc;
    /**
     * databaseFields holds fields not marked nonDatabase, and jsonFields holds fields not marked
     * nonJson. Both keep the order of the meta file after any group filtering.
     */
    private List<BeanFieldMeta> databaseFields;
    private List<BeanFieldMeta> jsonFields;
    private List<BeanFieldMeta> fields;
    /**
     * Keyed by group name. A group appears only if its resolved list came out non-empty.
     */
    private Map<String, List<BeanFieldMeta>> fieldGroupWiseDatabaseFields;
    private Map<String, List<BeanFieldMeta>> fieldGroupWiseJsonFields;
    private Map<String, List<BeanFieldMeta>> fieldGroupWiseFields;
    /**
     * Keyed by field name. If two entries share a name, the later one wins here, but both stay in
     * the lists.
     */
    private Map<String, BeanFieldMeta> fieldMap;
    private List<BeanFieldMeta> primaryFieldsList;
    /**
     * Each of these holds the last field of its type in meta order, or null when the meta has no
     * field of that type.
     */
    private BeanFieldMeta recordVersionField;
    private BeanFieldMeta creatorField;
    private BeanFieldMeta updatorField;
    private BeanFieldMeta createDateTimeField;
    private BeanFieldMeta updateDateTimeField;
    /**
     * Keyed by the upper-cased database column name, so lookups from ResultSet column names ignore
     * case.
     */
    private Map<String, BeanFieldMeta> databaseFieldsMap;
    /**
     * jsonConfig is the serialized form of jsonConfigMap: the meta name, the config maps of
     * JSON-visible fields, and group-to-name lists with list and filter left out.
     */
    private String jsonConfig;
    private Map<String, Object> jsonConfigMap;

    /**
     * A non-null pFieldGroup limits the whole instance to the fields named in that group.
     * newInstance needs an accessible no-argument constructor, and any failure in it propagates
     * through throws Exception.
     */
    public BeanMeta(Class pClass, String pMetaFile, String pFieldGroup) throws Exception {
        this.beanClass = pClass;
        this.beanClassName = beanClass == null ? null : beanClass.getName();
        Object lBeanObject = beanClass == null ? null : beanClass.newInstance();
        // Returns the fully merged meta, with base overrides and ref expansions already applied.
        Map<String, Object> lMap = parseMetaJson(pMetaFile, null);

        this.name = (String) lMap.get(KEY_NAME);
        this.tableName = (String) lMap.get(KEY_TABLENAME);
        this.columnPrefix = (String) lMap.get(KEY_COLUMNPREFIX);
        this.desc = (String) lMap.get(KEY_DESC);
        List<Map<String, Object>> lFields = (List) lMap.get(KEY_FIELDS);
        // fieldGroups is optional. An absent map becomes empty, and the insert and update defaults
        // are added to it later.
        Map<String, List<String>> lFieldGroups = (Map) lMap.get(KEY_FIELDGROUPS);
        if (lFieldGroups == null)
            lFieldGroups = new HashMap<>();

        List<BeanFieldMeta> lAllFields = new ArrayList<>();
        List<BeanFieldMeta> lAllDatabaseFields = new ArrayList<>();
        List<BeanFieldMeta> lAllJsonFields = new ArrayList<>();
        Map<String, BeanFieldMeta> lAllFieldsMap = new ConcurrentHashMap<>();
        List<BeanFieldMeta> lPrimaryFieldsList = new ArrayList<>();
        Map<String, BeanFieldMeta> lDatabaseFieldsMap = new ConcurrentHashMap<>();
        List<Map<String, Object>> lJsonFieldsList = new ArrayList<>();
        List<String> lFieldNamesList = new ArrayList<>();
        Map<String, String> lSubsetFieldMap = null;

        // lSubsetFieldMap is used only as a set of allowed names. For example, a requested group
        // [id, name] means only id and name become BeanFieldMeta objects in the loop below.
        if (pFieldGroup != null) {
            List<String> lSubsetFieldNames = lFieldGroups.get(pFieldGroup);
            lSubsetFieldMap = new HashMap<>();
            if (lFieldGroups != null) {
                for (String lFieldName : lSubsetFieldNames)
                    lSubsetFieldMap.put(lFieldName, lFieldName);
            }
        }

        // A single pass over the field entries. The type switch fills the primary list or the
        // audit and version slots, NORMAL fields match no case, and every kept field is then
        // registered in the all, JSON and database collections according to its nonJson and
        // nonDatabase flags.
        for (Map<String, Object> lField : lFields) {
            String lFieldName = (String) lField.get(KEY_NAME);
            if (lSubsetFieldMap != null && !lSubsetFieldMap.containsKey(lFieldName))
                continue;
            BeanFieldMeta lBeanFieldMeta = new BeanFieldMeta(columnPrefix, lField, lBeanObject);

            switch (lBeanFieldMeta.getFieldType()) {
                case PRIMARY:
                    lPrimaryFieldsList.add(lBeanFieldMeta);
                    break;
                case CREATOR:
                    this.creatorField = lBeanFieldMeta;
                    break;
                case CREATETIME:
                    this.createDateTimeField = lBeanFieldMeta;
                    break;
                case UPDATOR:
                    this.updatorField = lBeanFieldMeta;
                    break;
                case UPDATETIME:
                    this.updateDateTimeField = lBeanFieldMeta;
                    break;
                case RECORDVERSION:
                    this.recordVersionField = lBeanFieldMeta;
                    break;
            }
            lAllFieldsMap.put(lBeanFieldMeta.getName(), lBeanFieldMeta);
            lAllFields.add(lBeanFieldMeta);
            if (!lBeanFieldMeta.isNonJson()) {
                lJsonFieldsList.add(lBeanFieldMeta.getConfigMap());
                lAllJsonFields.add(lBeanFieldMeta);
            }
            if (!lBeanFieldMeta.isNonDatabase()) {
                String lDbName = lBeanFieldMeta.getDbName();
                // The upper-casing must match the lookup in getResultSetFieldOrder, or column
                // matching by name fails.
                lDatabaseFieldsMap.put(lDbName.toUpperCase(), lBeanFieldMeta);
                lAllDatabaseFields.add(lBeanFieldMeta);
            }
            // Collects each kept name in meta order; this list becomes the default insert and
            // update group.
            lFieldNamesList.add(lFieldName);

        }

        // With a subset, the group map is reduced to insert, update and the requested group, so no
        // other group lists are built. Names in insert or update that were filtered out are
        // skipped later because they are absent from lAllFieldsMap.
        if (pFieldGroup != null) {
            List<String> lFieldsList = lFieldGroups.get(pFieldGroup);
            List<String> lInsertFields = lFieldGroups.get(FIELDGROUP_INSERT);
            List<String> lUpdateFields = lFieldGroups.get(FIELDGROUP_UPDATE);
            lFieldGroups.clear();
            if (lInsertFields != null)
                lFieldGroups.put(FIELDGROUP_INSERT, lInsertFields);
            if (lUpdateFields != null)
                lFieldGroups.put(FIELDGROUP_UPDATE, lUpdateFields);
            lFieldGroups.put(pFieldGroup, lFieldsList);
        }

        // If insert or update is missing, it defaults to every kept field. Both can end up sharing
        // the same list object.
        if (!lFieldGroups.containsKey(FIELDGROUP_INSERT))
            lFieldGroups.put(FIELDGROUP_INSERT, lFieldNamesList);
        if (!lFieldGroups.containsKey(FIELDGROUP_UPDATE))
            lFieldGroups.put(FIELDGROUP_UPDATE, lFieldNamesList);

        Map<String, List<BeanFieldMeta>> lFieldGroupWiseFields = new ConcurrentHashMap<>();
        Map<String, List<BeanFieldMeta>> lFieldGroupWiseDatabaseFields = new ConcurrentHashMap<>();
        Map<String, List<BeanFieldMeta>> lFieldGroupJsonFieldMap = new ConcurrentHashMap<>();
        Map<String, List<String>> lFieldGroupMapForJson = new HashMap<>();

        // Resolves each group's names to metas and applies per-type rules. Names with no matching
        // field are skipped.
        for (String lFieldGroupKey : lFieldGroups.keySet()) {
            List<String> lList = lFieldGroups.get(lFieldGroupKey);
            List<BeanFieldMeta> lAllFieldMetaList = new ArrayList<>();
            List<BeanFieldMeta> lDatabaseFieldMetaList = new ArrayList<>();
            List<BeanFieldMeta> lJsonFieldMetaList = new ArrayList<>();
            List<String> lJsonFieldNameList = new ArrayList<>();

            for (String lField : lList) {
                BeanFieldMeta lBeanFieldMeta = lAllFieldsMap.get(lField);
                if (lBeanFieldMeta == null)
                    continue;
                BeanFieldMeta.FieldType lFieldType = lBeanFieldMeta.getFieldType();
                String lName = lBeanFieldMeta.getName();
                boolean lDatabase = !lBeanFieldMeta.isNonDatabase();
                boolean lJson = !lBeanFieldMeta.isNonJson();

                lAllFieldMetaList.add(lBeanFieldMeta);
                // A NORMAL field that is not stored can still point at a stored field through
                // databaseField; for example, a display field with databaseField "status" adds the
                // "status" field to the group's database list. jsonField works the same way for
                // the JSON list.
                switch (lFieldType) {
                    case NORMAL:
                        if (lDatabase) {
                            lDatabaseFieldMetaList.add(lBeanFieldMeta);
                        } else if (StringUtils.isNotBlank(lBeanFieldMeta.getDatabaseField())) {
                            BeanFieldMeta lActualBeanFieldMeta = lAllFieldsMap.get(lBeanFieldMeta.getDatabaseField());
                            if (lActualBeanFieldMeta != null)
                                lDatabaseFieldMetaList.add(lActualBeanFieldMeta);
                        }

                        if (lJson) {
                            lJsonFieldMetaList.add(lBeanFieldMeta);
                            lJsonFieldNameList.add(lName);
                        } else if (StringUtils.isNotBlank(lBeanFieldMeta.getJsonField())) {
                            BeanFieldMeta lActualBeanFieldMeta = lAllFieldsMap.get(lBeanFieldMeta.getJsonField());
                            if (lActualBeanFieldMeta != null) {
                                lJsonFieldMetaList.add(lActualBeanFieldMeta);
                                lJsonFieldNameList.add(lActualBeanFieldMeta.getName());
                            }
                        }
                        break;
                    // Primary fields ignore the nonDatabase and nonJson flags. They are left out
                    // of the update group's database list, and they are left out of the insert
                    // group's JSON list only when auto-numbered.
                    case PRIMARY:
                        if (!FIELDGROUP_UPDATE.equals(lFieldGroupKey))
                            lDatabaseFieldMetaList.add(lBeanFieldMeta);
                        if (!FIELDGROUP_INSERT.equals(lFieldGroupKey) || !lBeanFieldMeta.isAutoNum()) {
                            lJsonFieldMetaList.add(lBeanFieldMeta);
                            lJsonFieldNameList.add(lName);
                        }
                        break;
                    // Creator and create-time fields go only into database lists of groups other
                    // than update, and never into JSON lists.
                    case CREATOR:
                    case CREATETIME:
                        if (!FIELDGROUP_UPDATE.equals(lFieldGroupKey))
                            lDatabaseFieldMetaList.add(lBeanFieldMeta);
                        break;
                    // Updater and update-time fields go only into database lists of groups other
                    // than insert, and never into JSON lists.
                    case UPDATOR:
                    case UPDATETIME:
                        if (!FIELDGROUP_INSERT.equals(lFieldGroupKey))
                            lDatabaseFieldMetaList.add(lBeanFieldMeta);
                        break;
                    // The record version is always in the database list and appears in JSON lists
                    // of every group except insert.
                    case RECORDVERSION:
                        lDatabaseFieldMetaList.add(lBeanFieldMeta);
                        if (!FIELDGROUP_INSERT.equals(lFieldGroupKey)) {
                            lJsonFieldMetaList.add(lBeanFieldMeta);
                            lJsonFieldNameList.add(lName);
                        }
                        break;
                }

            }
            // Empty lists are not stored, so the getters return null for such groups and the
            // getFieldMetaList methods fall back to the full lists.
            if (!lAllFieldMetaList.isEmpty())
                lFieldGroupWiseFields.put(lFieldGroupKey, lAllFieldMetaList);
            if (!lDatabaseFieldMetaList.isEmpty())
                lFieldGroupWiseDatabaseFields.put(lFieldGroupKey, lDatabaseFieldMetaList);
            if (!lJsonFieldMetaList.isEmpty())
                lFieldGroupJsonFieldMap.put(lFieldGroupKey, lJsonFieldMetaList);
            // list and filter are left out of the JSON config's fieldGroups, but their meta lists
            // are still built above.
            if (!FIELDGROUP_LIST.equals(lFieldGroupKey) && !FIELDGROUP_FILTER.equals(lFieldGroupKey) && !lJsonFieldNameList.isEmpty())
                lFieldGroupMapForJson.put(lFieldGroupKey, lJsonFieldNameList);
        }

        this.databaseFields = Collections.unmodifiableList(lAllDatabaseFields);
        this.fields = Collections.unmodifiableList(lAllFields);
        this.jsonFields = Collections.unmodifiableList(lAllJsonFields);
        this.fieldMap = Collections.unmodifiableMap(lAllFieldsMap);
        this.primaryFieldsList = Collections.unmodifiableList(lPrimaryFieldsList);
        this.databaseFieldsMap = Collections.unmodifiableMap(lDatabaseFieldsMap);

        // Replacing the value of an existing key while iterating a ConcurrentHashMap key set does
        // not throw, so each list is wrapped in place.
        for (String lFieldGroup : lFieldGroupWiseFields.keySet()) {
            List<BeanFieldMeta> lList = lFieldGroupWiseFields.get(lFieldGroup);
            lFieldGroupWiseFields.put(lFieldGroup, Collections.unmodifiableList(lList));
        }
        this.fieldGroupWiseFields = Collections.unmodifiableMap(lFieldGroupWiseFields);

        for (String lFieldGroup : lFieldGroupWiseDatabaseFields.keySet()) {
            List<BeanFieldMeta> lList = lFieldGroupWiseDatabaseFields.get(lFieldGroup);
            lFieldGroupWiseDatabaseFields.put(lFieldGroup, Collections.unmodifiableList(lList));
        }
        this.fieldGroupWiseDatabaseFields = Collections.unmodifiableMap(lFieldGroupWiseDatabaseFields);

        // Only groups that also appear in the JSON config get their list wrapped; the JSON lists
        // of list and filter stay as built.
        for (String lFieldGroup : lFieldGroupMapForJson.keySet()) {
            List<BeanFieldMeta> lList = lFieldGroupJsonFieldMap.get(lFieldGroup);
            lFieldGroupJsonFieldMap.put(lFieldGroup, Collections.unmodifiableList(lList));
        }
        this.fieldGroupWiseJsonFields = Collections.unmodifiableMap(lFieldGroupJsonFieldMap);

        // The config map carries only name, the JSON fields' config maps and the JSON-visible
        // group names; tableName, columnPrefix and desc are not included.
        jsonConfigMap = new HashMap<>();
        jsonConfigMap.put(KEY_NAME, name);
        jsonConfigMap.put(KEY_FIELDS, lJsonFieldsList);
        jsonConfigMap.put(KEY_FIELDGROUPS, lFieldGroupMapForJson);
        JsonBuilder lJsonBuilder = new JsonBuilder(jsonConfigMap);
        // Compact JSON in live mode, pretty-printed otherwise; formatAsJson and formatListAsJson
        // follow the same rule.
        if (BeanMetaFactory.getInstance().isLiveMode())
            jsonConfig = lJsonBuilder.toString();
        else
            jsonConfig = lJsonBuilder.toPrettyString();
    }

    /**
     * Recursive. When a file has base, the base is parsed with this file's map as pOverrideMap, so
     * the child wins: name, tableName, columnPrefix and desc replace the base values, groups are
     * merged, and fields are merged by name. For example, child fields [{name:x,label:X2}] over
     * base fields [x,y] give [x with label X2, y]. On any error, the map as built so far is
     * returned, which may be null.
     */
    private Map<String, Object> parseMetaJson(String pMetaFile, Map<String, Object> pOverrideMap) {
        InputStream lInputStream = null;
        Map<String, Object> lMap = null;

        try {
            logger.info("Parsing Bean Meta file " + pMetaFile);
            // Absolute paths are read from the file system; anything else is loaded as a resource
            // through the context class loader.
            if (Paths.get(pMetaFile).isAbsolute())
                lInputStream = new FileInputStream(pMetaFile);
            else
                lInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(pMetaFile);
            JsonSlurper lJsonSlurper = new JsonSlurper();
            // A missing resource is only logged. Parsing null then throws, and the catch below
            // handles it.
            if (lInputStream == null)
                logger.info("Could not load meta file : " + pMetaFile);
            lMap = (Map<String, Object>) lJsonSlurper.parse(lInputStream);

            // The base can have its own base, so chains resolve from the root outward, and each
            // level applies its own overrides.
            if (lMap.get(KEY_BASE) != null) {
                String lBaseJson = (String) lMap.get(KEY_BASE);
                lMap = parseMetaJson(lBaseJson, lMap);
            }

            // Non-null only while resolving a base; top-level and ref parses pass null.
            if (pOverrideMap != null) {
                if (pOverrideMap.containsKey(KEY_NAME))
                    lMap.put(KEY_NAME, pOverrideMap.get(KEY_NAME));
                if (pOverrideMap.containsKey(KEY_TABLENAME))
                    lMap.put(KEY_TABLENAME, pOverrideMap.get(KEY_TABLENAME));
                if (pOverrideMap.containsKey(KEY_COLUMNPREFIX))
                    lMap.put(KEY_COLUMNPREFIX, pOverrideMap.get(KEY_COLUMNPREFIX));
                if (pOverrideMap.containsKey(KEY_DESC))
                    lMap.put(KEY_DESC, pOverrideMap.get(KEY_DESC));

                // Child groups replace base groups of the same name whole, while base-only groups
                // survive.
                Map<String, Object> lOverrideFieldGroups = (Map) pOverrideMap.get(KEY_FIELDGROUPS);
                if (lOverrideFieldGroups != null) {
                    Map<String, Object> lFieldGroups = (Map) lMap.get(KEY_FIELDGROUPS);
                    if (lFieldGroups == null)
                        lMap.put(KEY_FIELDGROUPS, lOverrideFieldGroups);
                    else
                        lFieldGroups.putAll(lOverrideFieldGroups);
                }

                List<Map<String, Object>> lOverrideFields = (List) pOverrideMap.get(KEY_FIELDS);
                if (lOverrideFields != null) {
                    List<Map<String, Object>> lFields = (List) lMap.get(KEY_FIELDS);
                    if (lFields != null) {
                        // Override entries without a name are skipped. putAll keeps base keys the
                        // child does not set, and unmatched child fields are appended after the
                        // base fields.
                        for (Map<String, Object> lOverrideMap : lOverrideFields) {
                            String lFieldName = (String) lOverrideMap.get(KEY_NAME);
                            if (lFieldName == null)
                                continue;
                            Map<String, Object> lMatchingMap = null;
                            for (Map<String, Object> lBaseFieldMap : lFields) {
                                if (lFieldName.equals((String) lBaseFieldMap.get(KEY_NAME))) {
                                    lMatchingMap = lBaseFieldMap;
                                    break;
                                }
                            }
                            if (lMatchingMap == null)
                                lFields.add(lOverrideMap);
                            else
                                lMatchingMap.putAll(lOverrideMap);
                        }
                    } else
                        lMap.put(KEY_FIELDS, lOverrideFields);
                }
            }

            // Expand "ref" entries in place with the fields of the referenced meta file
            List<Map<String, Object>> lFields = (List<Map<String, Object>>) lMap.get(KEY_FIELDS);
            // Runs at every recursion level, after base merging, so refs from either file are
            // expanded. Example: {ref:"addr.json", name:"home", label:"Home"} with a referenced
            // field {name:"city", label:"City"} becomes {name:"homeCity", label:"Home City"}.
            for (int lPtr = 0; lPtr < lFields.size(); lPtr++) {
                Map<String, Object> lField = lFields.get(lPtr);
                // Removing ref before anything else means the entry cannot trigger expansion
                // again. Any keys on the ref entry other than name and label are dropped when the
                // entry is removed.
                String lRef = (String) lField.remove("ref");
                if (StringUtils.isNotBlank(lRef)) {
                    String lNamePrefix = (String) lField.remove("name");
                    String lLabelPrefix = (String) lField.remove("label");
                    // The referenced file is parsed fully, including its own base and refs, before
                    // its fields are spliced in.
                    Map<String, Object> lRefMap = parseMetaJson(lRef, null);
                    List<Map<String, Object>> lRefFields = (List<Map<String, Object>>) lRefMap.get(KEY_FIELDS);
                    lFields.remove(lPtr);
                    for (int lRefPtr = 0, lRefCount = lRefFields.size(); lRefPtr < lRefCount; lRefPtr++) {
                        Map<String, Object> lRefField = lRefFields.get(lRefPtr);
                        String lRefFieldName = (String) lRefField.get("name");
                        String lRefFieldLabel = (String) lRefField.get("label");
                        // Camel-cases the combined name by upper-casing the referenced name's
                        // first letter; a blank prefix or name leaves the field name unchanged.
                        if (StringUtils.isNotBlank(lNamePrefix) && StringUtils.isNotBlank(lRefFieldName))
                            lRefField.put("name", lNamePrefix + lRefFieldName.substring(0, 1).toUpperCase() + lRefFieldName.substring(1));
                        if (StringUtils.isNotBlank(lLabelPrefix) && StringUtils.isNotBlank(lRefFieldLabel))
                            lRefField.put("label", lLabelPrefix + " " + lRefFieldLabel);
                        // Inserting at lPtr + lRefPtr keeps the referenced fields in their order
                        // at the position the ref entry held.
                        lFields.add(lPtr + lRefPtr, lRefField);
                    }
                    // re-examine the entry now at this position
                    lPtr--;
                }
            }

        } catch (Exception lException) {
            // Errors are logged with the file name and not rethrown, so callers receive whatever
            // lMap held at that point.
            logger.error("Error while parsing meta file " + pMetaFile, lException);
        } finally {
            // Closes the stream in all cases; exceptions from close are ignored.
            try {
                lInputStream.close();
            } catch (Exception ex) {
            }
        }
        return lMap;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnPrefix() {
        return columnPrefix;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Every kept field in meta order, as a read-only list.
     */
    public List<BeanFieldMeta> getFieldList() {
        return fields;
    }

    /**
     * Fields not marked nonDatabase, in meta order; fillBean(Object, ResultSet) reads exactly
     * these.
     */
    public List<BeanFieldMeta> getDatabaseFieldList() {
        return databaseFields;
    }

    /**
     * Fields not marked nonJson; this is the fallback mask for formatting and validation.
     */
    public List<BeanFieldMeta> getJsonFieldList() {
        return jsonFields;
    }

    /**
     * Primary fields in meta order; getPrimaryKey returns values in the same order.
     */
    public List<BeanFieldMeta> getPrimaryList() {
        return primaryFieldsList;
    }

    public BeanFieldMeta getCreatorField() {
        return creatorField;
    }

    public BeanFieldMeta getUpdatorField() {
        return updatorField;
    }

    public BeanFieldMeta getCreateDateTimeField() {
        return createDateTimeField;
    }

    public BeanFieldMeta getRecordVersionField() {
        return recordVersionField;
    }

    public BeanFieldMeta getUpdateDateTimeField() {
        return updateDateTimeField;
    }

    /**
     * Built once in the constructor, so it reflects the live-mode setting at construction time.
     */
    public String getJsonConfig() {
        return jsonConfig;
    }

    /**
     * Returns the internal HashMap itself.
     */
    public Map<String, Object> getJsonConfigMap() {
        return jsonConfigMap;
    }

    /**
     * Null for unknown groups and for groups whose database list was empty.
     */
    public List<BeanFieldMeta> getDatabaseFields(String pGroupName) {
        return fieldGroupWiseDatabaseFields.get(pGroupName);
    }

    /**
     * Keys are upper-cased column names.
     */
    public Map<String, BeanFieldMeta> getDatabaseFieldsMap() {
        return databaseFieldsMap;
    }

    public Map<String, BeanFieldMeta> getFieldMap() {
        return fieldMap;
    }

    /**
     * Null for unknown groups and for groups whose JSON list was empty.
     */
    public List<BeanFieldMeta> getJsonFields(String pGroupName) {
        return fieldGroupWiseJsonFields.get(pGroupName);
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * The text must parse to a JSON object, since the result is cast to Map; no group and no name
     * list means all JSON fields are checked.
     */
    public List<BeanFieldMeta.ValidationFailBean> validateAndParse(Object pBean, String pJson, List<BeanFieldMeta.ValidationFailBean> pMessages) {
        JsonSlurper lJsonSlurper = new JsonSlurper();
        Map<String, Object> lMap = (Map<String, Object>) lJsonSlurper.parseText(pJson);
        return validateAndParse(pBean, lMap, null, null, pMessages);
    }

    /**
     * Same as the above, but the field mask comes from the JSON list of pFieldGroup.
     */
    public List<BeanFieldMeta.ValidationFailBean> validateAndParse(Object pBean, String pJson, String pFieldGroup, List<BeanFieldMeta.ValidationFailBean> pMessages) {
        JsonSlurper lJsonSlurper = new JsonSlurper();
        Map<String, Object> lMap = (Map<String, Object>) lJsonSlurper.parseText(pJson);
        return validateAndParse(pBean, lMap, pFieldGroup, null, pMessages);
    }

    /**
     * The field mask is taken from the named fields in pFieldList, which may include fields that
     * are not JSON-visible.
     */
    public List<BeanFieldMeta.ValidationFailBean> validateAndParseUsingList(Object pBean, String pJson, List<String> pFieldList, List<BeanFieldMeta.ValidationFailBean> pMessages) {
        JsonSlurper lJsonSlurper = new JsonSlurper();
        Map<String, Object> lMap = (Map<String, Object>) lJsonSlurper.parseText(pJson);
        return validateAndParse(pBean, lMap, null, pFieldList, pMessages);
    }

    public List<BeanFieldMeta.ValidationFailBean> validateAndParse(Object pBean, Map<String, Object> pMap, List<BeanFieldMeta.ValidationFailBean> pMessages) {
        return validateAndParse(pBean, pMap, null, null, pMessages);
    }

    public List<BeanFieldMeta.ValidationFailBean> validateAndParse(Object pBean, Map<String, Object> pMap, String pFieldGroup, List<BeanFieldMeta.ValidationFailBean> pMessages) {
        return validateAndParse(pBean, pMap, pFieldGroup, null, pMessages);
    }

    public List<BeanFieldMeta.ValidationFailBean> validateAndParseUsingList(Object pBean, Map<String, Object> pMap, List<String> pFieldList, List<BeanFieldMeta.ValidationFailBean> pMessages) {
        return validateAndParse(pBean, pMap, null, pFieldList, pMessages);
    }

    /**
     * Each masked field receives the map value under its name, and a missing key gives null. The
     * message list is threaded through: each BeanFieldMeta call returns the list used by the next
     * one. A null pMessages starts a fresh list.
     */
    public List<BeanFieldMeta.ValidationFailBean> validateAndParse(Object pBean, Map<String, Object> pMap, String pFieldGroup, List<String> pFieldList, List<BeanFieldMeta.ValidationFailBean> pMessages) {
        List<BeanFieldMeta.ValidationFailBean> lMessages = pMessages == null ? new ArrayList<>() : pMessages;
        List<BeanFieldMeta> lFieldMask = getFieldMetaListForJson(pFieldGroup, pFieldList);

        for (BeanFieldMeta lBeanFieldMeta : lFieldMask) {
            lMessages = lBeanFieldMeta.validateAndParse(pBean, pMap.get(lBeanFieldMeta.getName()), pFieldGroup, lMessages);
        }

        return lMessages;
    }

    /**
     * Positional counterpart of formatAsArray. The value at index i goes to the i-th masked field.
     * For example, with mask [id, name, age] and data ["7","Ann"], age receives null; extra array
     * elements are ignored.
     */
    public List<BeanFieldMeta.ValidationFailBean> validateAndParse(Object pBean, Object[] pDataList, String pFieldGroup, List<String> pFieldList, List<BeanFieldMeta.ValidationFailBean> pMessages) {
        List<BeanFieldMeta.ValidationFailBean> lMessages = pMessages == null ? new ArrayList<>() : pMessages;
        List<BeanFieldMeta> lFieldMask = getFieldMetaListForJson(pFieldGroup, pFieldList);
        for (int lPtr = 0, lLen = lFieldMask.size(); lPtr < lLen; lPtr++) {
            BeanFieldMeta lBeanFieldMeta = lFieldMask.get(lPtr);
            Object lValue = lPtr < pDataList.length ? pDataList[lPtr] : null;
            lMessages = lBeanFieldMeta.validateAndParse(pBean, lValue, pFieldGroup, lMessages);
        }
        return lMessages;
    }

    /**
     * Values follow the mask order, so the array lines up with the positional validateAndParse for
     * the same group or list.
     */
    public Object[] formatAsArray(Object pBean) {
        return formatAsArray(pBean, null, null, false);
    }

    public Object[] formatAsArray(Object pBean, String pFieldGroup, List<String> pFieldList, boolean pDescriptive) {
        List<BeanFieldMeta> lFieldList = getFieldMetaListForJson(pFieldGroup, pFieldList);
        int lCount = lFieldList == null ? 0 : lFieldList.size();
        Object[] lData = new Object[lCount];
        for (int lPtr = 0; lPtr < lCount; lPtr++) {
            BeanFieldMeta lBeanFieldMeta = lFieldList.get(lPtr);
            lData[lPtr] = lBeanFieldMeta.getFormattedValue(pBean, pDescriptive);
        }
        return lData;
    }

    /**
     * The mask is resolved once, and each bean gets its own array in mask order.
     */
    public List<Object[]> formatBeansAsList(List pList, String pFieldGroup, List<String> pFieldList, boolean pDescriptive) {
        List<Object[]> lResults = new ArrayList<>();
        List<BeanFieldMeta> lFieldList = getFieldMetaListForJson(pFieldGroup, pFieldList);
        int lCount = lFieldList == null ? 0 : lFieldList.size();

        for (Object lBean : pList) {
            Object[] lData = new Object[lCount];
            for (int lPtr = 0; lPtr < lCount; lPtr++) {
                BeanFieldMeta lBeanFieldMeta = lFieldList.get(lPtr);
                lData[lPtr] = lBeanFieldMeta.getFormattedValue(lBean, pDescriptive);
            }
            lResults.add(lData);
        }

        return lResults;
    }

    public String formatBeansAsCsv(List pList, String pFieldGroup, List<String> pFieldList, boolean pDescriptive, boolean pIncludeHeader) {
        return formatBeansAsCsv(pList, pFieldGroup, pFieldList, pDescriptive, pIncludeHeader, null, false);
    }

    public String formatBeansAsCsv(List pList, String pFieldGroup, List<String> pFieldList, boolean pDescriptive, boolean pIncludeHeader, String[] pHeaderNames) {
        return formatBeansAsCsv(pList, pFieldGroup, pFieldList, pDescriptive, pIncludeHeader, pHeaderNames, false);
    }

    /**
     * When pSanitizeForExcel is set, String cells starting with =, +, - or @ get a leading
     * apostrophe. A spreadsheet then shows them as text instead of evaluating them as formulas.
     * Values are joined with commas; one with a comma, quote or line break is put in double quotes,
     * its quotes doubled.
     */
    public String formatBeansAsCsv(List pList, String pFieldGroup, List<String> pFieldList, boolean pDescriptive, boolean pIncludeHeader, String[] pHeaderNames,
                                   boolean pSanitizeForExcel) {
        StringBuilder lContents = new StringBuilder();
        // A single lData array is reused for the header and every row, and each cell is
        // overwritten before the row is joined.
        List<BeanFieldMeta> lFieldList = getFieldMetaListForJson(pFieldGroup, pFieldList);
        int lCount = lFieldList == null ? 0 : lFieldList.size();
        Object[] lData = new Object[lCount];
        if (pIncludeHeader) {
            for (int lPtr = 0; lPtr < lCount; lPtr++) {
                // Supplied header names replace labels position by position; columns beyond
                // pHeaderNames use the field label.
                if (pHeaderNames != null && lPtr < pHeaderNames.length) {
                    lData[lPtr] = pHeaderNames[lPtr];
                } else {
                    BeanFieldMeta lBeanFieldMeta = lFieldList.get(lPtr);
                    lData[lPtr] = lBeanFieldMeta.getLabel();
                }
            }
            lContents.append(StringUtils.join(lData, COMMA)).append(NEWLINE);
        }

        for (Object lBean : pList) {
            for (int lPtr = 0; lPtr < lCount; lPtr++) {
                BeanFieldMeta lBeanFieldMeta = lFieldList.get(lPtr);

                if (pSanitizeForExcel) {
                    lData[lPtr] = lBeanFieldMeta.getFormattedValue(lBean, pDescriptive);
                    // Only values whose class is exactly String are checked. Numbers and other
                    // types pass through unchanged, even if they print with a leading minus.
                    if (lData[lPtr] != null && lData[lPtr].getClass().equals(String.class) && PATTERN_SANITIZE_EXCEL.matcher(lData[lPtr].toString()).find()) {
                        lData[lPtr] = new StringBuilder("'").append(lData[lPtr].toString()).toString();
                    }
                } else {
                    lData[lPtr] = lBeanFieldMeta.getFormattedValue(lBean, pDescriptive);
                }
                // Escaping runs after the apostrophe is added, so a quoted cell keeps it inside
                // the quotes. A null stays null, which StringUtils.join writes as an empty cell.
                lData[lPtr] = lData[lPtr] == null ? null : StringEscapeUtils.escapeCsv(lData[lPtr].toString());

            }
            lContents.append(StringUtils.join(lData, COMMA)).append(NEWLINE);
        }

        // Drops the trailing CRLF; for example, a single row "a,b\r\n" becomes "a,b". Output that
        // is exactly one NEWLINE is left as it is.
        if (lContents.length() > NEWLINE.length()) {
            lContents.setLength(lContents.length() - NEWLINE.length());
        }

        return lContents.toString();
    }

    public String formatBeanAsDelimited(Object pBean, String pFieldGroup, List<String> pFieldList, boolean pDescriptive, String pDelimiter) {
        List<BeanFieldMeta> lFieldList = getFieldMetaListForJson(pFieldGroup, pFieldList);
        return formatBeanAsDelimited(pBean, lFieldList, pDescriptive, pDelimiter);
    }

    /**
     * Values are joined as formatted, without CSV quoting; a blank delimiter means comma, and null
     * values become empty strings.
     */
    public String formatBeanAsDelimited(Object pBean, List<BeanFieldMeta> pFieldList, boolean pDescriptive, String pDelimiter) {
        int lCount = pFieldList == null ? 0 : pFieldList.size();
        Object[] lData = new Object[lCount];
        for (int lPtr = 0; lPtr < lCount; lPtr++) {
            BeanFieldMeta lBeanFieldMeta = pFieldList.get(lPtr);
            lData[lPtr] = lBeanFieldMeta.getFormattedValue(pBean, pDescriptive);
        }
        return StringUtils.join(lData, StringUtils.isBlank(pDelimiter) ? COMMA : pDelimiter);
    }

    /**
     * Uses all JSON fields, plain values, and keeps nulls.
     */
    public String formatAsJson(Object pBean) {
        return formatAsJson(pBean, null, null, false, false);
    }

    public String formatAsJson(Object pBean, String pFieldGroup, List<String> pFieldList, boolean pDescriptive) {
        return formatAsJson(pBean, pFieldGroup, pFieldList, pDescriptive, false);
    }

    /**
     * Serializes the formatAsMap result, compact in live mode and pretty-printed otherwise.
     */
    public String formatAsJson(Object pBean, String pFieldGroup, List<String> pFieldList, boolean pDescriptive, boolean pSkipNulls) {
        JsonBuilder lJsonBuilder = new JsonBuilder(formatAsMap(pBean, pFieldGroup, pFieldList, pDescriptive, pSkipNulls));
        if (BeanMetaFactory.getInstance().isLiveMode())
            return lJsonBuilder.toString();
        else
            return lJsonBuilder.toPrettyString();
    }

    /**
     * Produces a JSON array with one object per bean; an empty list gives an empty array.
     */
    public String formatListAsJson(List pBeanList, String pFieldGroup, List<String> pFieldList, boolean pDescriptive, boolean pSkipNulls) {
        List<Map<String, Object>> lList = new ArrayList<>();
        for (Object lObject : pBeanList) {
            lList.add(formatAsMap(lObject, pFieldGroup, pFieldList, pDescriptive, pSkipNulls));
        }
        JsonBuilder lJsonBuilder = new JsonBuilder(lList);
        if (BeanMetaFactory.getInstance().isLiveMode())
            return lJsonBuilder.toString();
        else
            return lJsonBuilder.toPrettyString();
    }

    public Map<String, Object> formatAsMap(Object pBean) {
        return formatAsMap(pBean, null, null, false, false);
    }

    public Map<String, Object> formatAsMap(Object pBean, String pFieldGroup, List<String> pFieldList, boolean pDescriptive) {
        return formatAsMap(pBean, pFieldGroup, pFieldList, pDescriptive, false);
    }

    /**
     * The result is a HashMap keyed by field name, so key order does not follow the mask. With
     * pSkipNulls, null values are left out instead of being mapped to null.
     */
    public Map<String, Object> formatAsMap(Object pBean, String pFieldGroup, List<String> pFieldList, boolean pDescriptive, boolean pSkipNulls) {
        List<BeanFieldMeta> lFieldList = getFieldMetaListForJson(pFieldGroup, pFieldList);
        int lCount = lFieldList == null ? 0 : lFieldList.size();
        Map<String, Object> lMap = new HashMap<>();
        for (int lPtr = 0; lPtr < lCount; lPtr++) {
            BeanFieldMeta lBeanFieldMeta = lFieldList.get(lPtr);
            Object lValue = lBeanFieldMeta.getFormattedValue(pBean, pDescriptive);
            if (lValue != null || !pSkipNulls)
                lMap.put(lBeanFieldMeta.getName(), lValue);
        }
        return lMap;
    }

    /**
     * One value per primary field in meta order; the result is an empty list when the meta has no
     * primary field.
     */
    public List<Object> getPrimaryKey(Object pBean) {
        List<Object> lList = new ArrayList<>();
        for (BeanFieldMeta lBeanFieldMeta : primaryFieldsList) {
            lList.add(lBeanFieldMeta.getProperty(pBean));
        }
        return lList;
    }

    /**
     * Keeps the caller's order and silently drops names that have no field.
     */
    public List<BeanFieldMeta> getFieldListFromNames(List<String> pFieldList) {
        List<BeanFieldMeta> lFieldList = new ArrayList<>();
        for (String lName : pFieldList) {
            BeanFieldMeta lBeanFieldMeta = fieldMap.get(lName);
            if (lBeanFieldMeta != null)
                lFieldList.add(lBeanFieldMeta);
        }
        return lFieldList;
    }

    /**
     * A non-null name list always wins, even if empty, and then yields an empty mask rather than
     * the fallback. With a null list, an unknown group or a group with no entry falls back to all
     * fields.
     */
    public List<BeanFieldMeta> getFieldMetaList(String pFieldGroup, List<String> pFieldNameList) {
        List<BeanFieldMeta> lFieldMask = null;
        if (pFieldNameList != null)
            lFieldMask = getFieldListFromNames(pFieldNameList);
        else if (pFieldGroup != null)
            lFieldMask = fieldGroupWiseFields.get(pFieldGroup);
        if (lFieldMask == null)
            lFieldMask = fields;
        return lFieldMask;
    }

    /**
     * Same precedence over the JSON lists, falling back to jsonFields; an explicit name list is
     * not filtered by JSON visibility.
     */
    public List<BeanFieldMeta> getFieldMetaListForJson(String pFieldGroup, List<String> pFieldNameList) {
        List<BeanFieldMeta> lFieldMask = null;
        if (pFieldNameList != null)
            lFieldMask = getFieldListFromNames(pFieldNameList);
        else if (pFieldGroup != null)
            lFieldMask = fieldGroupWiseJsonFields.get(pFieldGroup);
        if (lFieldMask == null)
            lFieldMask = jsonFields;
        return lFieldMask;
    }

    /**
     * Same precedence over the database lists, falling back to databaseFields.
     */
    public List<BeanFieldMeta> getFieldMetaListForDatabase(String pFieldGroup, List<String> pFieldList) {
        List<BeanFieldMeta> lFieldMask = null;
        if (pFieldList != null)
            lFieldMask = getFieldListFromNames(pFieldList);
        else if (pFieldGroup != null)
            lFieldMask = fieldGroupWiseDatabaseFields.get(pFieldGroup);
        if (lFieldMask == null)
            lFieldMask = databaseFields;
        return lFieldMask;
    }

    /**
     * Labels in the same order as getFieldMetaList returns the fields.
     */
    public List<String> getFieldLabelList(String pFieldGroup, List<String> pFieldNameList) {
        List<BeanFieldMeta> lFieldMask = getFieldMetaList(pFieldGroup, pFieldNameList);
        List<String> lFieldLabelList = new ArrayList<>();
        for (BeanFieldMeta lBeanFieldMeta : lFieldMask) {
            lFieldLabelList.add(lBeanFieldMeta.getLabel());
        }
        return lFieldLabelList;
    }


    /**
     * Maps each result column, by position, to a field. It first tries the upper-cased column
     * name, then strips columnPrefix and lower-cases the next letter to match a field name. For
     * example, with prefix "USR_", column "USR_FirstName" maps to field "firstName". Columns with
     * no match stay null.
     */
    public BeanFieldMeta[] getResultSetFieldOrder(final ResultSet pResultSet) throws SQLException {
        ResultSetMetaData lResultSetMetaData = pResultSet.getMetaData();
        int lColumnCount = pResultSet.getMetaData().getColumnCount();
        BeanFieldMeta[] lFields = new BeanFieldMeta[lColumnCount];

        Map<String, BeanFieldMeta> lDatabaseFieldsMap = getDatabaseFieldsMap();
        Map<String, BeanFieldMeta> lFieldsMap = getFieldMap();
        for (int lPtr = 0; lPtr < lColumnCount; lPtr++) {
            String lDBColumnName = lResultSetMetaData.getColumnName(lPtr + 1);
            lFields[lPtr] = lDatabaseFieldsMap.get(lDBColumnName.toUpperCase());
            if (lFields[lPtr] == null && lDBColumnName.toUpperCase().startsWith(columnPrefix.toUpperCase())) {
                String lFieldName = lDBColumnName.substring(columnPrefix.length());
                lFieldName = lFieldName.substring(0, 1).toLowerCase() + lFieldName.substring(1);
                lFields[lPtr] = lFieldsMap.get(lFieldName);
            }
        }
        return lFields;
    }

    /**
     * Reads every database field by its column name. Any read error is swallowed and leaves the
     * value null, which is then written into the bean like a SQL NULL.
     */
    public void fillBean(Object pBean, ResultSet pResultSet) throws SQLException {
        List<BeanFieldMeta> lAllDatabaseFields = getDatabaseFieldList();
        for (BeanFieldMeta lBeanFieldMeta : lAllDatabaseFields) {
            Object lValue = null;
            try {
                String lColName = lBeanFieldMeta.getDbName();
                switch (lBeanFieldMeta.getDbDataType()) {
                    case STRING:
                        lValue = pResultSet.getString(lColName);
                        break;
                    case INTEGER:
                        long lLongValue = pResultSet.getLong(lColName);
                        // getLong returns 0 for SQL NULL, so wasNull is checked to keep the value
                        // null instead of 0.
                        if (!pResultSet.wasNull())
                            lValue = lLongValue;
                        break;
                    case DECIMAL:
                        lValue = pResultSet.getBigDecimal(lColName);
                        break;
                    case DATE:
                        lValue = pResultSet.getDate(lColName);
                        break;
                    case TIME:
                        lValue = pResultSet.getTime(lColName);
                        break;
                    case DATETIME:
                        lValue = pResultSet.getTimestamp(lColName);
                        break;
                }
            } catch (Exception lException) {

            }

            // Passes no group and no message list, and ignores the returned messages.
            lBeanFieldMeta.validateAndParse(pBean, lValue, null, null);
        }
    }

    /**
     * Reads by column index using an order from getResultSetFieldOrder, which is computed once per
     * result set and reused for each row. Null entries are skipped, and read errors are logged and
     * store null.
     */
    public void fillBean(Object pBean, ResultSet pResultSet, BeanFieldMeta[] pFieldOrder) throws SQLException {
        for (int lPtr = 0, lCount = pFieldOrder.length; lPtr < lCount; lPtr++) {
            BeanFieldMeta lBeanFieldMeta = pFieldOrder[lPtr];
            if (lBeanFieldMeta == null)
                continue;
            Object lValue = null;
            int lColIndex = lPtr + 1;
            try {
                switch (lBeanFieldMeta.getDbDataType()) {
                    case STRING:
                        lValue = pResultSet.getString(lColIndex);
                        break;
                    case INTEGER:
                        long lLongValue = pResultSet.getLong(lColIndex);
                        // As in the name-based fill, SQL NULL stays null instead of becoming 0.
                        if (!pResultSet.wasNull())
                            lValue = lLongValue;
                        break;
                    case DECIMAL:
                        lValue = pResultSet.getBigDecimal(lColIndex);
                        break;
                    case DATE:
                        lValue = pResultSet.getDate(lColIndex);
                        break;
                    case TIME:
                        lValue = pResultSet.getTime(lColIndex);
                        break;
                    case DATETIME:
                        lValue = pResultSet.getTimestamp(lColIndex);
                        break;
                }
            } catch (Exception lException) {
                logger.warn("Error while populating bean " + this.name + " from database for column index " + lColIndex);
            }

            lBeanFieldMeta.validateAndParse(pBean, lValue, null, null);
        }
    }

    public void copyBean(Object pSourceBean, Object pDestinationBean) {
        copyBean(pSourceBean, pDestinationBean, null, null);
    }

    /**
     * Copies through getProperty and setProperty over the general field mask (all fields by
     * default), not the JSON or database lists.
     */
    public void copyBean(Object pSourceBean, Object pDestinationBean, String pFieldGroup, List<String> pFieldList) {
        List<BeanFieldMeta> lFieldMask = getFieldMetaList(pFieldGroup, pFieldList);
        copyBean(pSourceBean, pDestinationBean, lFieldMask);
    }

    public void copyBean(Object pSourceBean, Object pDestinationBean, List<BeanFieldMeta> pFieldList) {
        for (BeanFieldMeta lBeanFieldMeta : pFieldList) {
            lBeanFieldMeta.setProperty(pDestinationBean, lBeanFieldMeta.getProperty(pSourceBean), null);
        }
    }

    public boolean equalBean(Object pBean1, Object pBean2) {
        return equalBean(pBean1, pBean2, null, null);
    }

    /**
     * Compares only PRIMARY and NORMAL fields, so audit and version fields never make beans
     * unequal. Returns false at the first mismatch, and true for an empty mask.
     */
    public boolean equalBean(Object pBean1, Object pBean2, String pFieldGroup, List<String> pFieldList) {
        List<BeanFieldMeta> lFieldMask = getFieldMetaList(pFieldGroup, pFieldList);
        for (BeanFieldMeta lBeanFieldMeta : lFieldMask) {
            if (lBeanFieldMeta.getFieldType() == BeanFieldMeta.FieldType.PRIMARY || lBeanFieldMeta.getFieldType() == BeanFieldMeta.FieldType.NORMAL) {
                if (!lBeanFieldMeta.equals(lBeanFieldMeta.getProperty(pBean1), lBeanFieldMeta.getProperty(pBean2), pFieldGroup)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void clearBean(Object pBean) {
        clearBean(pBean, null, null);
    }

    /**
     * Sets each masked property to null; with no group and no name list, every field is cleared.
     */
    public void clearBean(Object pBean, String pFieldGroup, List<String> pFieldList) {
        List<BeanFieldMeta> lFieldMask = getFieldMetaList(pFieldGroup, pFieldList);
        clearBean(pBean, lFieldMask);
    }

    public void clearBean(Object pBean, List<BeanFieldMeta> pFieldList) {
        for (BeanFieldMeta lBeanFieldMeta : pFieldList) {
            lBeanFieldMeta.setProperty(pBean, null, null);
        }
    }

    /**
     * True when every masked property reads as null, and also when the mask is empty; it stops at
     * the first non-null value.
     */
    public boolean isEmpty(Object pBean, String pFieldGroup, List<String> pFieldList) {
        List<BeanFieldMeta> lFieldMask = getFieldMetaList(pFieldGroup, pFieldList);
        Object lValue = null;
        for (BeanFieldMeta lBeanFieldMeta : lFieldMask) {
            lValue = lBeanFieldMeta.getProperty(pBean);
            if (lValue != null)
                return false;
        }
        return true;
    }

}
