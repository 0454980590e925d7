/*
 * Accepts uploaded files of configured types, saves them to disk or to a per-store database table,
 * and passes them record by record to a pluggable handler, tracking each upload as a database row.
 * Settings come from a classpath JSON file, loaded once when the single instance is built, and a
 * registry entry for the same key takes precedence. The servlet upload parses a multipart request
 * and hands off to the byte-array upload, which validates the extension, picks a storage location,
 * saves the file, inserts the tracking row, and then processes the records either inline or on a
 * new thread. processRecords drives the handler callbacks and completeProcessing settles
 * file-level transactions, calls onComplete and disposes the execution context. Lookup methods
 * return stored uploads only when the caller's user id and domain equal the stored ones.
 */
package com.meltara.commonn.bo;

import com.google.common.io.CharStreams;
import com.meltara.common.base.FileParameter;
import com.meltara.common.memdb.MemoryDBException;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.DatabaseConnection;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.bean.FileUploadBean;
import com.meltara.commonn.bean.FileUploadBean.Status;
import com.meltara.commonn.bean.FileUploadBean.StoreType;
import com.meltara.commonn.bo.IBaseFileUploader.TransactionMode;
import com.meltara.commonn.report.GenericDataUploader;
import com.meltara.commonn.user.AccessControlHelper;
import com.meltara.commonn.user.bean.IAppUserBean;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUploaderFactory {
    public static final Logger logger = LoggerFactory.getLogger(FileUploaderFactory.class);

    public static final String RECORDSTATUS_SUCCESS = "S";
    public static final String RECORDSTATUS_FAIL    = "F";
    public static final String RECORD_SEPARATOR     = "\r\n";

    /**
     * Classpath resource name, read through the current thread's context class loader by
     * loadGenericUploaderSettings.
     */
    private static final String SETTINGS_FILE = "UploadSettings.json";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile FileUploaderFactory theInstance;
    private Map<String, IBaseFileUploader> uploaderMap = new ConcurrentHashMap<String, IBaseFileUploader>();
    /**
     * Reads and writes the tracking rows, always on a connection the caller passes in.
     */
    private GenericDAO<FileUploadBean> fileUploadDAO = new GenericDAO<FileUploadBean>(FileUploadBean.class);
    /**
     * Starts as an empty immutable map and is replaced by an unmodifiable LinkedHashMap once
     * loading reaches that point.
     */
    private Map<String, UploadSettingBean> uploadSettingMap = Collections.emptyMap();
    /**
     * Compact JSON array of the raw settings objects whose handler is GenericDataUploader; it
     * stays null if loading throws before it is built.
     */
    private String genericUploadSettingJson;

    /**
     * Settings for one upload type, built from a JSON object in the settings file or from the
     * registry's values. After construction only the access manager can be changed.
     */
    public static class UploadSettingBean {
        /**
         * Matched by Type.valueOf, so the JSON "type" value must equal a constant exactly, case
         * included; any other non-blank value throws IllegalArgumentException.
         */
        public static enum Type  {
            Delimited, Excel
        };

        /**
         * JSON keys read from each settings object. KEY_ACCESSMANAGER is read by
         * loadGenericUploaderSettings rather than the constructor, because it names a class that
         * has to be instantiated.
         */
        private static final String KEY_KEY                 = "key";
        private static final String KEY_UPLOADPATH          = "uploadPath";
        private static final String KEY_EXTENSIONS          = "extensions";
        private static final String KEY_HANDLER             = "handler";
        private static final String KEY_DBSTORE             = "dbStore";
        private static final String KEY_DATEFORMAT          = "dateFormat";
        private static final String KEY_HEADERCOUNT         = "headerCount";
        private static final String KEY_BUILDRETURNFILE     = "buildReturnFile";
        private static final String KEY_FILESTORE           = "fileStore";
        private static final String KEY_STORECONNECTION     = "storeConnection";
        private static final String KEY_TRANSACTIONMODE     = "transactionMode";
        private static final String KEY_SECURE              = "secure";
        private static final String KEY_ACCESSMANAGER       = "accessManager";
        private static final String KEY_LABEL               = "label";
        private static final String KEY_TYPE                = "type";
        private static final String KEY_DELIMITER           = "delimiter";
        private static final String KEY_BEANMETAFILE        = "beanMetaFile";

        private String key;
        private String uploadPath;
        private String extensions;
        private String handler;
        private String dbStore;
        private String dateFormat;
        /**
         * Stays 0 when the key is absent, so every line is then treated as data.
         */
        private int headerCount;
        private boolean buildReturnFile;
        private String fileStore;
        private String storeConnection;
        private TransactionMode transactionMode;
        private boolean secure;
        /**
         * Set through the setter after construction, because loadGenericUploaderSettings creates
         * it by reflection.
         */
        private IUploadAccessManager uploadAccessManager;
        private String label;
        private Type type;
        private String delimiter;
        private String beanMetaFile;

        /**
         * Registry form. headerCount stays 0, buildReturnFile and secure stay false, and
         * transactionMode, type, label, delimiter, fileStore, storeConnection and beanMetaFile
         * stay null.
         */
        public UploadSettingBean(String pKey, String pUploadPath, String pExtensions,
                                 String pHandler, String pDbStore, String pDateFormat) {
            key = pKey;
            uploadPath = pUploadPath;
            extensions = pExtensions;
            handler = pHandler;
            dbStore = pDbStore;
            dateFormat = pDateFormat;
        }

        /**
         * Missing keys give null strings. Numeric and boolean keys go through toString, so a JSON
         * 2 and a JSON "2" both give headerCount 2. A non-numeric headerCount throws
         * NumberFormatException, and a non-string value under a string key throws
         * ClassCastException; loadGenericUploaderSettings catches these and drops the entry.
         */
        public UploadSettingBean(Map<String, Object> pJsonMap) {
            key                 = (String)pJsonMap.get(KEY_KEY);
            uploadPath          = (String)pJsonMap.get(KEY_UPLOADPATH);
            extensions          = (String)pJsonMap.get(KEY_EXTENSIONS);
            handler             = (String)pJsonMap.get(KEY_HANDLER);
            dbStore             = (String)pJsonMap.get(KEY_DBSTORE);
            dateFormat          = (String)pJsonMap.get(KEY_DATEFORMAT);
            headerCount         = pJsonMap.containsKey(KEY_HEADERCOUNT) ?
                                  Integer.parseInt(pJsonMap.get(KEY_HEADERCOUNT).toString()) : 0;
            buildReturnFile     = pJsonMap.containsKey(KEY_BUILDRETURNFILE) ?
                                  Boolean.parseBoolean(pJsonMap.get(KEY_BUILDRETURNFILE).toString()) : false;
            fileStore           = (String)pJsonMap.get(KEY_FILESTORE);
            storeConnection     = (String)pJsonMap.get(KEY_STORECONNECTION);
            String lStrTransactionMode   = (String)pJsonMap.get(KEY_TRANSACTIONMODE);
            // A blank or missing mode becomes null, which compares unequal to every
            // TransactionMode in the factory's mode checks. A non-blank value must equal a
            // constant name exactly.
            transactionMode     = StringUtils.isBlank(lStrTransactionMode) ? null :
                                  TransactionMode.valueOf(lStrTransactionMode);
            // parseBoolean returns true only for "true" in any letter case, so "yes" or 1 gives
            // false.
            secure              = pJsonMap.containsKey(KEY_SECURE) ?
                                  Boolean.parseBoolean(pJsonMap.get(KEY_SECURE).toString()) : false;
            label               = (String)pJsonMap.get(KEY_LABEL);
            String lStrType     = (String)pJsonMap.get(KEY_TYPE);
            type                = StringUtils.isBlank(lStrType) ? null : Type.valueOf(lStrType);
            delimiter           = (String)pJsonMap.get(KEY_DELIMITER);
            beanMetaFile        = (String)pJsonMap.get(KEY_BEANMETAFILE);
        }

        public String getKey() {
            return key;
        }
        public String getUploadPath() {
            return uploadPath;
        }
        public String getExtensions() {
            return extensions;
        }
        public String getHandler() {
            return handler;
        }
        public String getDbStore() {
            return dbStore;
        }
        public String getDateFormat() {
            return dateFormat;
        }
        public int getHeaderCount() {
            return headerCount;
        }
        public boolean isBuildReturnFile() {
            return buildReturnFile;
        }
        public String getFileStore() {
            return fileStore;
        }
        public String getStoreConnection() {
            return storeConnection;
        }
        public TransactionMode getTransactionMode() {
            return transactionMode;
        }
        public boolean isSecure() {
            return secure;
        }
        public IUploadAccessManager getUploadAccessManager() {
            return uploadAccessManager;
        }
        public void setUploadAccessManager(
                IUploadAccessManager pUploadAccessManager) {
            uploadAccessManager = pUploadAccessManager;
        }
        public String getLabel() {
            return label;
        }
        public Type getType() {
            return type;
        }
        public String getDelimiter() {
            return delimiter;
        }
        public String getBeanMetaFile() {
            return beanMetaFile;
        }

    }

    /**
     * The first unlocked check skips locking once the instance exists. The second check inside the
     * lock stops two threads that both saw null from each building an instance. The first caller
     * pays for reading and parsing the settings file.
     */
    public static FileUploaderFactory getInstance() {
        if (theInstance == null) {
            synchronized (FileUploaderFactory.class) {
                if (theInstance == null) {
                    theInstance = new FileUploaderFactory();
                }
            }
        }
        return theInstance;
    }

    private FileUploaderFactory() {
        // Settings load once per instance, so edits to the JSON file take effect only when a new
        // factory instance is created.
        loadGenericUploaderSettings();
    }

    /**
     * Loads the upload settings from the UploadSettings.json meta file within the classpath
     */
    private void loadGenericUploaderSettings() {
        // Reads the JSON array, builds one settings bean per object and fills both the settings
        // map and the generic-uploader JSON. A failing entry is logged and dropped, so one bad
        // object does not stop the others. When two objects share a key, the later one replaces
        // the earlier but keeps the earlier one's position in the LinkedHashMap.
        InputStream lInputStream = null;
        Map<String, UploadSettingBean> lSettingMap = new LinkedHashMap<String, UploadSettingBean>();
        List<Map<String, Object>> lGenericUploadList = new ArrayList<Map<String, Object>>();
        try {
            logger.info("Parsing Settings file " + SETTINGS_FILE);
            // Resolved through the context class loader, so the resource is looked up on the class
            // path visible to the thread that first calls getInstance.
            lInputStream = Thread.currentThread().getContextClassLoader()
                           .getResourceAsStream(SETTINGS_FILE);
            // Parse the JSON
            JsonSlurper lJsonSlurper = new JsonSlurper();
            if (lInputStream != null) {
                // The top level must be a JSON array of objects. Any other shape throws
                // ClassCastException, which the outer catch logs, leaving both fields at their
                // initial values.
                List<Map<String, Object>> lList = (List<Map<String, Object>>)lJsonSlurper.parse(lInputStream);
                for (Map<String, Object> lMap : lList) {
                    try {
                        UploadSettingBean lUploadSettingBean = new UploadSettingBean(lMap);
                        // The named class needs a public no-argument constructor and must
                        // implement IUploadAccessManager; otherwise the entry is dropped by the
                        // catch below.
                        String lAccessManager = (String) lMap.get(UploadSettingBean.KEY_ACCESSMANAGER);
                        if (StringUtils.isNotBlank(lAccessManager)) {
                            lUploadSettingBean.setUploadAccessManager((IUploadAccessManager)
                                                                      Class.forName(lAccessManager).newInstance());
                        }
                        lSettingMap.put(lUploadSettingBean.getKey(), lUploadSettingBean);
                        // Only entries whose handler is exactly GenericDataUploader's fully
                        // qualified name go into the generic JSON; subclasses named as handlers do
                        // not.
                        if (GenericDataUploader.class.getName().equals(lUploadSettingBean.getHandler())) {
                            lGenericUploadList.add(lMap);
                        }
                    } catch (Exception lException) {
                        logger.error("Error while loading upload settings for " +
                                     new JsonBuilder(lMap).toPrettyString(), lException);
                    }
                }
            } else {
                logger.info("Could not load meta file : " + SETTINGS_FILE);
            }
            // When the settings file is absent the map is empty, so every key not in the registry
            // fails lookup. If parsing itself throws, this line is never reached and the map stays
            // empty.
            uploadSettingMap = Collections.unmodifiableMap(lSettingMap);
            genericUploadSettingJson = new JsonBuilder(lGenericUploadList).toString();
        } catch (Exception lException) {
            logger.error("Error while loading upload settings json file", lException);
        }
    }

    /**
     * Uploaders annotated with @Singleton are cached after the first instantiation
     */
    public IBaseFileUploader getBaseFileUploader(String pKey, IAppUserBean pAppUserBean) throws CommonBusinessException {
        // The cache is read without a lock. On a miss the class lock is taken and the map is read
        // again, so concurrent first callers build at most one @Singleton handler.
        IBaseFileUploader lBaseFileUploader = uploaderMap.get(pKey);
        if (lBaseFileUploader == null) {
            synchronized (FileUploaderFactory.class) {
                lBaseFileUploader = uploaderMap.get(pKey);
                if (lBaseFileUploader == null) {
                    // Called before the try, so an unknown key reaches the caller as "Invalid file
                    // type." instead of being wrapped as an instantiation error.
                    UploadSettingBean lUploadSettingBean = getUploadSettingBean(pKey);
                    try {
                        lBaseFileUploader = (IBaseFileUploader)Class.
                                            forName(lUploadSettingBean.getHandler()).newInstance();
                        // Only GenericDataUploader instances receive their settings bean here;
                        // other handlers supply their own configuration through their interface
                        // methods.
                        if (lBaseFileUploader instanceof GenericDataUploader) {
                            ((GenericDataUploader)lBaseFileUploader).setGenericUploadSettingBean(lUploadSettingBean);
                        }
                        // Non-singleton handlers are not cached, so any state they hold lasts for
                        // a single call.
                        if (lBaseFileUploader.getClass().getAnnotation(Singleton.class) != null) {
                            uploaderMap.put(pKey, lBaseFileUploader);
                        }
                    } catch (Exception lException) {
                        logger.error("Error while getting uploader instance for " +
                                     pKey, lException);
                        throw new CommonBusinessException("Error while instantiating class for " + pKey);
                    }
                }
            }
        }
        // Runs on every call, cached handlers included. The permission name is the key plus
        // "-upload": key "orders" checks "orders-upload". The handler's own isSecure decides this,
        // not the settings bean's secure flag.
        if (lBaseFileUploader.isSecure() &&
            !AccessControlHelper.getInstance().hasAccess(pKey + "-upload", pAppUserBean)) {
            throw new CommonBusinessException("Access Denied.");
        }
        return lBaseFileUploader;
    }

    /**
     * A registry structure under "server.other.uploadconfig" for the key wins over the file
     * settings. Its bean carries only path, extensions, handler, store and date format, read with
     * the map keys shown, and every other field keeps its default.
     */
    public UploadSettingBean getUploadSettingBean(String pKey) throws CommonBusinessException {
        UploadSettingBean lUploadSettingBean = null;
        // Look up from Registry first
        HashMap lConfig = RegistryHelper.getInstance().getStructureUsingKey("server.other.uploadconfig", pKey);
        if (lConfig == null) {
            lUploadSettingBean = uploadSettingMap.get(pKey);
        } else {
            String lUploadPath = (String)lConfig.get("uploadpath");
            String lExtensions = (String)lConfig.get("extentions");
            String lHandler = (String)lConfig.get("handler");
            String lDbStore = (String)lConfig.get("dbstore");
            String lDateFormat = (String)lConfig.get("dateformat");
            lUploadSettingBean = new UploadSettingBean(pKey, lUploadPath, lExtensions,
                                                 lHandler, lDbStore, lDateFormat);
        }
        if (lUploadSettingBean == null) {
            // Reached when neither the registry nor the settings file knows the key.
            throw new CommonBusinessException("Invalid file type.");
        }
        return lUploadSettingBean;
    }

    public String getGenericUploadSettingJson() {
        return genericUploadSettingJson;
    }

    /**
     * Parses the whole multipart request with disk-backed items and copies each file part into
     * memory. Only the first file part is kept and later ones are dropped. When form fields share
     * a name, the last one wins. The missing-file check runs only after parsing and reading the
     * headers.
     */
    public FileUploadBean upload(HttpServletRequest pRequest, boolean pAsynch,
                                 String pFileType, IAppUserBean pAppUserBean) throws Exception {
        ServletFileUpload lUpload = new ServletFileUpload(new DiskFileItemFactory());
        List lItems = lUpload.parseRequest(pRequest);
        Iterator lItemIterator = lItems.iterator();
        FileParameter lFileParameter = null;
        Map<String, String> lFormParameters = new HashMap<String, String>();
        while (lItemIterator.hasNext()) {
            FileItem lItem = (FileItem)lItemIterator.next();
            if (lItem.isFormField()) {
                lFormParameters.put(lItem.getFieldName(), lItem.getString());
            } else if (lFileParameter == null) {
                lFileParameter = new FileParameter(lItem.getName(), lItem.getContentType(),
                                                   lItem.get());
            }
            // Frees any temporary disk storage for the item; the bytes were already copied into
            // FileParameter by get().
            lItem.delete();
        }
        // Get headers
        Map<String, List<String>> lHeaders = new HashMap<String, List<String>>();
        Enumeration<String> lEnumeration = pRequest.getHeaderNames();
        while (lEnumeration.hasMoreElements()) {
            String lName = lEnumeration.nextElement();
            Enumeration<String> lValue = pRequest.getHeaders(lName);
            List<String> lList = null;
            // Headers with no values are skipped, so every stored list is non-empty.
            if (lValue != null && !(lList = Collections.list(lValue)).isEmpty()) {
                // Names are lowercased, so callers must look headers up in lower case:
                // Content-Type is stored under content-type.
                lHeaders.put(lName.toLowerCase(), lList);
            }
        }
        if (lFileParameter == null) {
            throw new CommonBusinessException("Missing file");
        }
        return upload(lFileParameter.getFileNameWithoutPath(), lFileParameter.getContents(), lFormParameters,
                      lHeaders, pFileType, pAsynch, pAppUserBean, pRequest);
    }

    /**
     * Failures before the try, such as an unknown type, access denied or parseBinaryFile throwing,
     * reach the caller and leave no tracking row. After that point the tracking row is always
     * attempted, and an insert failure propagates after the synchronous completion step has run.
     */
    public FileUploadBean upload(String pFileName, byte[] pFileContents,Map<String, String> pFormParameters,
                                 Map<String, List<String>> pHeaders,  String pFileType,
                                 boolean pAsynch, IAppUserBean pAppUserBean,
                                 HttpServletRequest pRequest) throws Exception {
        IBaseFileUploader lBaseFileUploader = getBaseFileUploader(pFileType, pAppUserBean);
        FileUploadBean lFileUploadBean = new FileUploadBean();
        lFileUploadBean.setFileName(pFileName);
        if (lBaseFileUploader.isBinaryFile()) {
            lFileUploadBean.setFileBinaryContent(pFileContents);
        } else {
            // Text uploads are decoded with the platform default charset, because the String
            // constructor is given no charset.
            lFileUploadBean.setFileContents(new String(pFileContents));
        }
        // Anonymous uploads get user id 0 and domain "-", the same values findFileUploadBean
        // substitutes for a null user, so a later lookup with no user matches them.
        if (pAppUserBean != null) {
            lFileUploadBean.setAuId(pAppUserBean.getId());
            lFileUploadBean.setDomain(pAppUserBean.getDomain());
            lFileUploadBean.setAppUserBean(pAppUserBean);
        } else {
            lFileUploadBean.setAuId(0L);
            lFileUploadBean.setDomain("-");
            lFileUploadBean.setAppUserBean(null);
        }
        lFileUploadBean.setRequest(pRequest);
        lFileUploadBean.setType(pFileType);
        lFileUploadBean.setFileStore(lBaseFileUploader.getFileStore());
        // A non-blank file store from the handler sends content to a FileData_ table through
        // saveFile; otherwise it goes to disk under the configured upload path.
        if (StringUtils.isNotBlank(lFileUploadBean.getFileStore())) {
            lFileUploadBean.setStoreType(StoreType.Database);
        } else {
            lFileUploadBean.setStoreType(StoreType.File);
        }
        lFileUploadBean.setStatus(Status.Pending);
        lFileUploadBean.setFormParameters(Collections.unmodifiableMap(pFormParameters));
        lFileUploadBean.setHeaders(Collections.unmodifiableMap(pHeaders));
        // A @DatabaseConnection annotation on the handler class names the connection for its
        // execution context. Without it the context gets a null name.
        DatabaseConnection lDatabaseConnection = lBaseFileUploader.getClass().
                                                 getAnnotation(DatabaseConnection.class);
        String lConnectionName = lDatabaseConnection == null ? null : lDatabaseConnection.value();
        ExecutionContext lExecutionContext = new ExecutionContext(lConnectionName);
        lFileUploadBean.setExecutionContext(lExecutionContext);
        // Auto-commit is on only in AutoCommit mode. Row mode commits per record in
        // processRecords, File mode commits once in completeProcessing, and a null mode leaves
        // auto-commit off with neither.
        lExecutionContext.setAutoCommit(lBaseFileUploader.getTransactionMode() ==
                                        TransactionMode.AutoCommit);
        logger.debug("FileType: {}, FileName: {}", lFileUploadBean.getType(), lFileUploadBean.getFileName());
        String[] lRecords = null;
        List<String[]> lBinaryRecords = null;
        if (!lBaseFileUploader.isBinaryFile()) {
            // Split on "\n" only, so CRLF lines keep a trailing "\r", which processRecords trims.
            // This count is provisional: five lines with headerCount 1 give 4, blank lines
            // included. processRecords later replaces it with the data records it actually
            // handled.
            lRecords = CommonUtilities.splitString(lFileUploadBean.getFileContents(), "\n");
            lFileUploadBean.setRecordCount((long)(lRecords.length - lBaseFileUploader.getHeaderCount()));
        } else {
            lBinaryRecords = lBaseFileUploader.parseBinaryFile(lFileUploadBean);
            // A null list from the handler counts as zero records.
            lFileUploadBean.setRecordCount((long)(lBinaryRecords == null ? 0 : lBinaryRecords.size()));
        }
        try {
            // Settings are read again by type, only for the extension list and the upload path;
            // the store, header count and mode come from the handler.
            UploadSettingBean lUploadSettingBean = getUploadSettingBean(lFileUploadBean.getType());
            int lTempIndex = -1;
            // Check if uploaded file extension is allowed
            String lExtensionList = lUploadSettingBean.getExtensions();
            String lUploadPath = lUploadSettingBean.getUploadPath();
            String lExtension = null;
            // The extension is the text after the last dot: "report.final.CSV" gives "CSV",
            // "name." gives "" (rejected as blank when a list is configured), and a name with no
            // dot gives null.
            lTempIndex = lFileUploadBean.getFileName().lastIndexOf('.');
            if (lTempIndex > -1) {
                lTempIndex++;
                lExtension = lFileUploadBean.getFileName().substring(lTempIndex);
            }
            if (!StringUtils.isEmpty(lExtensionList)) {
                if (StringUtils.isEmpty(lExtension)) {
                    throw new CommonBusinessException("Disallowed blank file extension.");
                }
                // The extension must be one of the configured list's entries, ignoring case: with
                // "csv,xlsx", "CSV" passes and "xls" does not. An empty list allows any
                // extension.
                if (!ArrayUtils.contains(StringUtils.split(lExtensionList.toLowerCase(), ", "), lExtension.toLowerCase())) {
                    throw new CommonBusinessException("Disallowed file extension " + lExtension);
                }
            }
            if (lFileUploadBean.getStoreType() == StoreType.File) {
                if (StringUtils.isBlank(lUploadPath)) {
                    throw new CommonBusinessException("Upload Path not configured");
                }
                // Sub folder from the uploader, else the current date
                Date lDate = Calendar.getInstance().getTime();
                String lSubFolder = lBaseFileUploader.getFileSubPath(lFileUploadBean);
                // On Windows the inserted separator is two backslash characters; elsewhere it is
                // File.separator.
                boolean lIsWindows = File.separator.equals("\\");
                String lPathSeperator = lIsWindows ? "\\\\" : File.separator;
                if (StringUtils.isNotBlank(lSubFolder)) {
                    lUploadPath += (lPathSeperator + lSubFolder);
                } else {
                    // Without a handler sub path, the folder is the base path, a separator and
                    // eight digits in yyyyMMdd form taken from the current time.
                    lUploadPath += (lPathSeperator + new SimpleDateFormat("yyyyMMdd").format(lDate));
                }
                // For disk storage the file store field holds the target directory rather than a
                // store name.
                lFileUploadBean.setFileStore(lUploadPath);
                // File id from the current time plus a random suffix
                lFileUploadBean.setFileId(Long.valueOf(new SimpleDateFormat("HHmmssSSS").format(lDate) +
                                          (new Random()).nextInt(100)));
            }
            // Save the file before processing
            saveFile(lBaseFileUploader, false, lFileUploadBean);
            // Process the records now when synchronous
            if (!pAsynch) {
                // processRecords catches its own exceptions, so a synchronous processing failure
                // shows up in the bean's status and never reaches the catch below.
                processRecords(lBaseFileUploader, lRecords, lBinaryRecords, lFileUploadBean, false);
            }
        } catch (Exception lException) {
            logger.error("Error while uploading file type {}, name {}", lFileUploadBean.getType(), lFileUploadBean.getFileName(), lException);
            // Setting Failed here also keeps the asynchronous thread below from starting.
            lFileUploadBean.setStatus(Status.Failed);
            lFileUploadBean.setRemarks(lException.getMessage());
            // Restrict remarks to a maximum of 100 characters
            if (lException.getMessage() != null && lFileUploadBean.getRemarks().length() > 100) {
                lFileUploadBean.setRemarks(lFileUploadBean.getRemarks().substring(0, 100));
            }
        } finally {
            // Enter in database. Do this using fresh connection. No rollback on error.
            Connection lConnection = null;
            try {
                // A separate auto-commit connection lets the tracking row persist whatever later
                // happens to the execution context's transaction.
                lConnection = DBHelper.getInstance().getConnection();
                lConnection.setAutoCommit(true);
                fileUploadDAO.insert(lConnection, lFileUploadBean);
            } finally {
                // Errors on close are ignored so the completion step below still runs.
                try { if (lConnection != null) lConnection.close(); } catch (Exception lException) {}
                // Asynchronous uploads complete in the processing thread
                if (!pAsynch) {
                    // Synchronous uploads finish here, even when the tracking row failed.
                    completeProcessing(lBaseFileUploader, lFileUploadBean);
                }
            }
        }
        // The thread starts only while the upload is still Pending, that is, when validation and
        // saving succeeded. If the insert threw, this line is never reached. The caller gets the
        // bean while it is still Pending; the thread updates the row later.
        if (pAsynch && lFileUploadBean.getStatus() == Status.Pending) {
            // Copied into final locals so the anonymous Runnable can capture them.
            final String[] lFinalRecords = lRecords;
            final List<String[]> lFinalBinaryRecords = lBinaryRecords;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processRecords(lBaseFileUploader, lFinalRecords, lFinalBinaryRecords,
                                   lFileUploadBean, true);
                }
            }).start();
        }
        return lFileUploadBean;
    }

    /**
     * Returns the row only when the caller's domain and id both equal the stored ones. A null user
     * is treated as domain "-" and id 0, matching anonymous uploads. Missing rows and ownership
     * mismatches throw different messages.
     */
    public FileUploadBean findFileUploadBean(ExecutionContext pExecutionContext, Long pId,
                                             IAppUserBean pAppUserBean) throws Exception {
        FileUploadBean lFilterBean = new FileUploadBean();
        lFilterBean.setId(pId);
        FileUploadBean lFileUploadBean = fileUploadDAO.findByPrimaryKey(pExecutionContext.getConnection(), lFilterBean);
        if (lFileUploadBean == null) {
            throw new CommonBusinessException("Record Not Found.");
        }
        String lLoggedInUserDomain = pAppUserBean == null ? "-" : pAppUserBean.getDomain();
        Long lLoggedInUserId = pAppUserBean == null ? Long.valueOf(0L) : pAppUserBean.getId();
        if (!lLoggedInUserDomain.equals(lFileUploadBean.getDomain()) ||
            !lLoggedInUserId.equals(lFileUploadBean.getAuId())) {
            throw new CommonBusinessException("Access Denied.");
        }
        return lFileUploadBean;
    }

    public List<FileUploadBean> findFileUploadList(ExecutionContext pExecutionContext, FileUploadBean pFilterBean,
                                                   List<String> pColumnList, IAppUserBean pUserBean) throws Exception {
        // The caller's id and domain overwrite whatever the filter held, so the list is limited to
        // that user's uploads. A null user throws NullPointerException here.
        pFilterBean.setAuId(pUserBean.getId());
        pFilterBean.setDomain(pUserBean.getDomain());
        return fileUploadDAO.findList(pExecutionContext.getConnection(), pFilterBean, pColumnList);
    }

    public FileUploadBean getFileContents(ExecutionContext pExecutionContext, Long pId,
                                          IAppUserBean pAppUserBean, boolean pReturnFile) throws Exception {
        // The ownership check runs first, then the handler lookup, which repeats the secure access
        // check for the caller.
        FileUploadBean lFileUploadBean = findFileUploadBean(pExecutionContext, pId, pAppUserBean);
        IBaseFileUploader lBaseFileUploader = getBaseFileUploader(lFileUploadBean.getType(), pAppUserBean);
        // pReturnFile selects the handler's return file instead of the original upload.
        setFileContents(lBaseFileUploader, pReturnFile, lFileUploadBean);
        return lFileUploadBean;
    }

    /**
     * Feeds each record to the handler, counts successes and errors, sets the final status, builds
     * an optional return file and, when asynchronous, writes the outcome back and completes
     * processing. All exceptions are caught, so callers see failures only through the bean's
     * status and remarks.
     */
    private void processRecords(IBaseFileUploader pBaseFileUploader, String[] pRecords,
                                List<String[]> pBinaryRecords, FileUploadBean pFileUploadBean, boolean pAsynch) {
        int lCount = pRecords == null ? 0 : pRecords.length;
        boolean lBinary = false;
        // An empty or null text array switches to the binary list. A text upload with no lines
        // reaches here with a null list and processes zero records.
        if (lCount == 0) {
            lCount = pBinaryRecords == null ? 0 : pBinaryRecords.size();
            lBinary = true;
        }
        int lHeaderCount = pBaseFileUploader.getHeaderCount();
        long lSuccessCount = 0, lErrorCount = 0, lRecordCount = 0;
        // Row mode commits each data record, File mode commits the whole file at the end
        boolean lRowCommit = pBaseFileUploader.getTransactionMode() == TransactionMode.Row;
        boolean lFileCommit= pBaseFileUploader.getTransactionMode() == TransactionMode.File;
        try {
            // The buffer is created before onStart, so handlers can append return-file text from
            // any callback.
            if (pBaseFileUploader.buildReturnFile()) {
                pFileUploadBean.setResponseBuffer(new StringBuilder());
            }
            pBaseFileUploader.onStart(pFileUploadBean);
            for (int lPtr = 0; lPtr < lCount; lPtr++) {
                String lRecord = null;
                String[] lBinaryRecord = null;
                if (lBinary) {
                    lBinaryRecord = pBinaryRecords.get(lPtr);
                    // Skipped entries still advance lPtr, and the header test uses lPtr. With
                    // headerCount 1 and a leading blank line, the real header at index 1 is passed
                    // to onData as data.
                    if (lBinaryRecord == null || lBinaryRecord.length == 0) {
                        continue;
                    }
                } else {
                    // Trimming also strips the "\r" left by splitting CRLF text on "\n".
                    lRecord = pRecords[lPtr].trim();
                    if (StringUtils.isBlank(lRecord)) {
                        continue;
                    }
                }
                // Take care of Header records
                if (lPtr < lHeaderCount) {
                    if (lBinary) {
                        pBaseFileUploader.onHeader(lPtr, lBinaryRecord, pFileUploadBean);
                    } else {
                        pBaseFileUploader.onHeader(lPtr, lRecord, pFileUploadBean);
                    }
                } else {
                    boolean lStatus = false;
                    try {
                        if (lBinary) {
                            lStatus = pBaseFileUploader.onData(lPtr, lBinaryRecord, pFileUploadBean);
                        } else {
                            lStatus = pBaseFileUploader.onData(lPtr, lRecord, pFileUploadBean);
                        }
                    } catch (Exception lException) {
                        logger.error("Error while uploading file " + pFileUploadBean.getFileName(), lException);
                        // With file level commit, stop at the first failing record
                        if (lFileCommit) {
                            throw new Exception("Record No " + (lPtr + 1 - lHeaderCount) +
                                                ":" + lException.getMessage());
                        }

                    }
                    lRecordCount++;
                    if (lStatus) {
                        lSuccessCount++;
                    } else {
                        lErrorCount++;
                    }
                    // Only data records are committed or rolled back
                    if (lRowCommit) {
                        // Header records never commit. Only Row mode reaches this, so in
                        // AutoCommit mode a false result does not undo what the record wrote.
                        if (lStatus) {
                            pFileUploadBean.getExecutionContext().commit();
                        } else {
                            pFileUploadBean.getExecutionContext().rollback();
                        }
                    }
                }
            }
            // Reading done. Let's check the statuses
            if (pFileUploadBean.getStatus() == Status.Pending) {
                if (lErrorCount == 0) {
                    pFileUploadBean.setStatus(Status.Uploaded_Successfully);
                } else {
                    if (pBaseFileUploader.getTransactionMode() == TransactionMode.File) {
                        pFileUploadBean.setStatus(Status.Failed);
                    } else {
                        pFileUploadBean.setStatus(Status.Uploaded_With_Errors);
                    }
                }
            }
            // Called after the status is set, so the handler sees the outcome.
            pBaseFileUploader.onEndOfFile(pFileUploadBean);
            if (pBaseFileUploader.buildReturnFile()) {
                // Return file contents come from the response buffer, if any
                if (pFileUploadBean.getResponseBuffer() != null) {
                    pFileUploadBean.setReturnFileContents(pFileUploadBean.getResponseBuffer().toString());
                }
                if (pFileUploadBean.getReturnFileContents() == null &&
                    pFileUploadBean.getReturnFileBinaryContent() == null) {
                    // No contents, which means that there is no point in creating this file. Come out
                    return;
                }
                pFileUploadBean.setReturnFileName(pBaseFileUploader.getReturnFileName(pFileUploadBean));
                if (StringUtils.isBlank(pFileUploadBean.getReturnFileName())) {
                    // Default name example: upload "orders.csv" gives "RTN_orders.csv".
                    pFileUploadBean.setReturnFileName("RTN_" + pFileUploadBean.getFileName());
                }
                if (pFileUploadBean.getStoreType() == StoreType.File) {
                    // On disk the return file reuses the upload's id; with a database store,
                    // saveFile assigns it a new id.
                    pFileUploadBean.setReturnFileId(pFileUploadBean.getFileId());
                }
                saveFile(pBaseFileUploader, true, pFileUploadBean);
            }
        } catch (Exception lException) {
            logger.error("Error while processing records for file type {}, name {}",
                         pFileUploadBean.getType(), pFileUploadBean.getFileName(), lException);
            // Any failure here, including saving the return file, overrides the status reached by
            // the loop.
            pFileUploadBean.setStatus(Status.Failed);
            pFileUploadBean.setRemarks(lException.getMessage());
            // Restrict remarks to 100 characters
            if (lException.getMessage() != null && pFileUploadBean.getRemarks().length() > 100) {
                pFileUploadBean.setRemarks(pFileUploadBean.getRemarks().substring(0, 100));
            }
        } finally {
            // Replaces the provisional count from upload with the data records actually handled;
            // skipped blanks and headers are excluded. A success count set by the handler is kept.
            pFileUploadBean.setRecordCount(lRecordCount);
            if (pFileUploadBean.getSuccessCount() == null) {
                pFileUploadBean.setSuccessCount(lSuccessCount);
            }
            pFileUploadBean.setErrorCount(lErrorCount);
            // Replaces any remark from the catch above. A record whose onData throws in File mode
            // is not counted here, because the throw skips the counters; its remark stays unless
            // earlier records returned false.
            if (lErrorCount > 0 && pBaseFileUploader.getTransactionMode() == TransactionMode.File) {
                pFileUploadBean.setRemarks("File contains invalid records.");
            }
            logger.debug("File uploaded. Type {}, Name {}, Status {}, Total {}, Success {}, Error {}",
                         pFileUploadBean.getType(), pFileUploadBean.getFileName(), pFileUploadBean.getStatus(),
                         pFileUploadBean.getRecordCount(), pFileUploadBean.getSuccessCount(),
                         pFileUploadBean.getErrorCount());
            // Update the stored status when asynchronous
            if (pAsynch) {
                // Uses its own auto-commit connection. Failures are logged and swallowed so that
                // completeProcessing still runs.
                Connection lConnection = null;
                try {
                    lConnection = DBHelper.getInstance().getConnection();
                    lConnection.setAutoCommit(true);
                    fileUploadDAO.update(lConnection, pFileUploadBean, "update");
                } catch (Exception lException) {
                    logger.error("Error while updating fileupload status", lException);
                } finally {
                    try { if (lConnection != null) lConnection.close(); } catch (Exception lException) {}
                }
                // This is the asynchronous thread, so processing completes here
                completeProcessing(pBaseFileUploader, pFileUploadBean);
            }
        }
    }
    /**
     * Saves the uploaded or return file to the file system or to the file store table.
     * @param pBaseFileUploader
     * @param pFileUploadBean
     */
    private void saveFile(IBaseFileUploader pBaseFileUploader, boolean pReturnFile,
                          FileUploadBean pFileUploadBean) throws Exception {
        // Binary content wins over text. If both are null on disk, nothing is written but the
        // parent directories are still created.
        if (pFileUploadBean.getStoreType() == StoreType.File) {
            String lFilePath = pReturnFile ? pFileUploadBean.getReturnFilePath() : pFileUploadBean.getFilePath();
            File lFile = new File(lFilePath);
            lFile.getParentFile().mkdirs();
            byte[] lBinaryContent = pReturnFile ? pFileUploadBean.getReturnFileBinaryContent() : pFileUploadBean.getFileBinaryContent();
            String lContents = pReturnFile ? pFileUploadBean.getReturnFileContents() : pFileUploadBean.getFileContents();
            if (lBinaryContent != null) {
                FileUtils.writeByteArrayToFile(lFile, lBinaryContent);
            } else if (lContents != null) {
                // Written without a charset, so the platform default encoding applies.
                FileUtils.writeStringToFile(lFile, lContents);
            }
        } else {
            // Direct database insertion without DAO
            Long lFileId = DBHelper.getInstance().getUniqueNumber(null, pFileUploadBean.getFileStore());
            String lContents = null;
            byte[] lBinaryContent = null;
            if (pReturnFile) {
                // The new id goes into the return or upload id field, which setFileContents later
                // uses to read the row back.
                pFileUploadBean.setReturnFileId(lFileId);
                lContents = pFileUploadBean.getReturnFileContents();
                lBinaryContent = pFileUploadBean.getReturnFileBinaryContent();
            } else {
                pFileUploadBean.setFileId(lFileId);
                lContents = pFileUploadBean.getFileContents();
                lBinaryContent = pFileUploadBean.getFileBinaryContent();
            }
            String lSql = "INSERT INTO FileData_" + pFileUploadBean.getFileStore() + " VALUES (?,?,?)";
            Connection lConnection = null;
            PreparedStatement lStatement = null;
            try {
                // Use the uploader's store connection when set
                String lStoreConnection = pBaseFileUploader.getStoreConnection();
                // Without a store connection name the default connection is used.
                lConnection = lStoreConnection == null ? DBHelper.getInstance().getConnection() :
                              DBHelper.getInstance().getConnection(lStoreConnection);
                lConnection.setAutoCommit(true);
                lStatement = lConnection.prepareStatement(lSql);
                lStatement.setLong(1, lFileId);
                if (lBinaryContent != null) {
                    ByteArrayInputStream lInputStream = new ByteArrayInputStream(lBinaryContent);
                    lStatement.setBinaryStream(2, lInputStream, lBinaryContent.length);
                } else {
                    // Text goes in as a character stream, with its length counted in chars.
                    StringReader lReader = new StringReader(lContents);
                    lStatement.setCharacterStream(2, lReader, lContents.length());
                }
                lStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                lStatement.executeUpdate();
            } catch (Exception lEx) {
                // Rethrown so the caller's catch marks the upload Failed.
                logger.info("Error : " + lEx.getMessage());
                throw lEx;
            } finally {
                if (lStatement != null) lStatement.close();
                if (lConnection != null) lConnection.close();
            }
        }
    }

    /**
     * Reads back from the same disk path or FileData_ table that saveFile wrote. The handler's
     * isBinaryFile decides whether bytes or text are read. A missing database row, or text that is
     * blank, ends in "File missing"; a missing disk file throws from FileUtils instead.
     */
    private void setFileContents(IBaseFileUploader pBaseFileUploader, boolean pReturnFile,
                                 FileUploadBean pFileUploadBean) throws Exception {
        String lContents = null;
        byte[] lBinaryContents = null;
        if (pFileUploadBean.getStoreType() == StoreType.File) {
            File lFile = new File(pReturnFile ? pFileUploadBean.getReturnFilePath() : pFileUploadBean.getFilePath());
            if (pBaseFileUploader.isBinaryFile()) {
                lBinaryContents = FileUtils.readFileToByteArray(lFile);
            } else {
                lContents = FileUtils.readFileToString(lFile);
            }
        } else {
            Long lFileId = pReturnFile ? pFileUploadBean.getReturnFileId() : pFileUploadBean.getFileId();
            String lSql = "SELECT FDContent FROM FileData_" +
                          pFileUploadBean.getFileStore() + " WHERE FDId = ?";
            Connection lConnection = null;
            PreparedStatement lStatement = null;
            try {
                String lStoreConnection = pBaseFileUploader.getStoreConnection();
                lConnection = lStoreConnection == null ? DBHelper.getInstance().getConnection() :
                              DBHelper.getInstance().getConnection(lStoreConnection);
                lStatement = lConnection.prepareStatement(lSql);
                lStatement.setLong(1, lFileId);
                // Only the first matching row is used; closing the statement also closes its
                // result set.
                ResultSet lResultSet = lStatement.executeQuery();
                if (lResultSet.next()) {
                    if (pBaseFileUploader.isBinaryFile()) {
                        lBinaryContents = lResultSet.getBytes(1);
                    } else {
                        Reader lReader = lResultSet.getCharacterStream(1);
                        lContents = CharStreams.toString(lReader);
                    }
                }
            } finally {
                if (lStatement != null) lStatement.close();
                if (lConnection != null) lConnection.close();
            }
        }
        if (lBinaryContents != null) {
            if (pReturnFile) {
                pFileUploadBean.setReturnFileBinaryContent(lBinaryContents);
            } else {
                pFileUploadBean.setFileBinaryContent(lBinaryContents);
            }
        } else if (StringUtils.isNotBlank(lContents)) {
            if (pReturnFile) {
                pFileUploadBean.setReturnFileContents(lContents);
            } else {
                pFileUploadBean.setFileContents(lContents);
            }
        } else {
            throw new CommonBusinessException("File missing : " +
                  (pReturnFile ? pFileUploadBean.getReturnFileName() : pFileUploadBean.getFileName()));
        }
    }

    /**
     * In File mode, commits only on Uploaded_Successfully and rolls back for any other status.
     * onComplete runs after that, so the handler sees the settled transaction. If any step throws,
     * a rollback is attempted and the error is logged; dispose is not called on that path.
     */
    private void completeProcessing(IBaseFileUploader pBaseFileUploader, FileUploadBean pFileUploadBean) {
        // Commit or roll back file level transactions
        try {
            if (pBaseFileUploader.getTransactionMode() == TransactionMode.File) {
                if (pFileUploadBean.getStatus() == Status.Uploaded_Successfully) {
                    pFileUploadBean.getExecutionContext().commit();
                } else {
                    pFileUploadBean.getExecutionContext().rollback();
                }
            }
            pBaseFileUploader.onComplete(pFileUploadBean);
            if (pFileUploadBean.getExecutionContext() != null) {
                pFileUploadBean.getExecutionContext().dispose();
            }
        } catch (Exception lException) {
            try {
                // Rollback errors are printed and not rethrown, so the original error is still
                // logged below.
                pFileUploadBean.getExecutionContext().rollback();
            } catch (SQLException pSQLException) {
                pSQLException.printStackTrace();
            } catch (MemoryDBException pMemoryDBException) {
                pMemoryDBException.printStackTrace();
            }
            logger.error("Error while commiting/disposing ExecutionContext", lException);
        }
    }

}
