/*
 * Serves file upload and download over REST in two styles. Path-based endpoints check a file
 * against the upload settings for its type (allowed extensions, safe path, optional date
 * subfolder), store it through FileUploadHelper and read it back by name. Record-based endpoints
 * hand the request and the logged-in user to FileUploaderFactory and render the resulting
 * FileUploadBean through BeanMeta. The list endpoint turns a JSON filter into SQL over the upload
 * records of the calling user. Per-request data is kept in locals, and the two instance fields are
 * shared by every request.
 */
package com.meltara.commonn.rest;

import com.meltara.common.base.FileParameter;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.AuthenticationHandler;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.Secured;
import com.meltara.commonn.bean.BeanMeta;
import com.meltara.commonn.bean.FileUploadBean;
import com.meltara.commonn.bo.FileUploadHelper;
import com.meltara.commonn.bo.FileUploaderFactory;
import com.meltara.commonn.user.bean.IAppUserBean;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves all requests, so the fields below are shared across threads and must stay
 * free of per-request state.
 */
@Singleton
@Path("/")
public class FileUploadResource {
	public final static Logger logger = LoggerFactory.getLogger(FileUploadResource.class);

	/**
	 * Name of the multipart field that must carry the file; uploadFile fails with "Missing file"
	 * when no part of this name is present.
	 */
	public final static String PARAM_FILE = "filecontent";
	public final static String FILENAME_SEPERATOR = "_";

	/**
	 * Built once per resource instance; used to render beans as JSON or maps and to parse the list
	 * filter body into a bean.
	 */
	private BeanMeta fileUploadBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(FileUploadBean.class);
	private GenericDAO<FileUploadBean> fileUploadDAO = new GenericDAO<FileUploadBean>(FileUploadBean.class);

	@POST
	@Path("/upload/{fileType}")
	@Consumes("multipart/form-data")
	@Produces(MediaType.APPLICATION_JSON)
	public String uploadFile(@Context HttpServletRequest pRequest, @PathParam("fileType") String pFileType) throws Exception {
		// The whole multipart body is parsed before any check: form fields map to strings, file
		// parts to FileParameter.
		Map<String, Object> lParameterMap = getMultiplartRequestParameters(pRequest);
		FileParameter lFileParameter = (FileParameter) lParameterMap.get(PARAM_FILE);
		if (lFileParameter == null) {
			throw new CommonBusinessException("Missing file");
		}

		// Per-type settings supply the base path, allowed extensions, DB store value and subfolder
		// date pattern used by the steps below.
		FileUploaderFactory.UploadSettingBean lUploadSettingBean = FileUploaderFactory.getInstance().getUploadSettingBean(pFileType);
		int lTempIndex = -1;

		String lUploadPath = lUploadSettingBean.getUploadPath();
		String lExtensionList = lUploadSettingBean.getExtensions();
		String lDBStore = lUploadSettingBean.getDbStore();
		String lFolderDateFormat = lUploadSettingBean.getDateFormat();
		String lSubFolder = null;
		// The subfolder is the current time formatted with the configured pattern, so uploads made
		// in the same period land in the same folder; with no pattern files go directly under the
		// base path.
		if (StringUtils.isNotBlank(lFolderDateFormat)) {
			lSubFolder = new SimpleDateFormat(lFolderDateFormat).format(Calendar.getInstance().getTime());
		}

		String lFileName = lFileParameter.getFileNameWithoutPath();
		String lFileNameOnly = "";
		String lExtension = "";
		// An empty setting is normalised to "" so the path check always receives a non-null base.
		if (StringUtils.isEmpty(lUploadPath)) {
			lUploadPath = "";
		}

		// Checks the client-supplied name against the base path before anything is written.
		if (!FileUploadHelper.isSafePath(lUploadPath, lFileName)) {
			throw new CommonBusinessException("Not Allowed");
		}

		// Splits at the last dot: "report.v2.PDF" gives extension "PDF"; a name with no dot leaves
		// the extension empty.
		lTempIndex = lFileName.lastIndexOf('.');
		if (lTempIndex > -1) {
			lExtension = lFileName.substring(lTempIndex + 1);
			lFileNameOnly = lFileName.substring(0, lTempIndex);
		}

		// Extensions are enforced only when the type lists some; the list is split on commas and
		// spaces and compared in lower case, so "pdf, PNG" accepts "x.png" and rejects "x.gif",
		// and a name without an extension is refused.
		if (!StringUtils.isEmpty(lExtensionList)) {
			if (StringUtils.isEmpty(lExtension)) {
				throw new CommonBusinessException("Disallowed blank file extension.");
			}

			if (!ArrayUtils.contains(StringUtils.split(lExtensionList.toLowerCase(), ", "), lExtension.toLowerCase())) {
				throw new CommonBusinessException("Disallowed file extension " + lExtension);
			}
		}

		// The subfolder is appended below the base path; saveFile returns the stored name, which
		// is what the caller receives.
		lFileName = FileUploadHelper.saveFile(lFileName, lFileParameter.getContents(), lUploadPath == null ? lUploadPath
				: lUploadPath + (StringUtils.isNotBlank(lSubFolder) ? File.separator + lSubFolder : ""), lDBStore);

		Map<String, Object> lResult = new HashMap<String, Object>();
		// The reply carries the subfolder prefix, e.g. "sub" + separator + stored name, so the
		// value can be passed back as fileName to the download endpoints, which resolve it against
		// the same base path.
		lResult.put("fileName", (StringUtils.isNotBlank(lSubFolder) ? lSubFolder + File.separator : "") + lFileName);

		return new JsonBuilder(lResult).toString();
	}

	@GET
	@Path("/upload/{fileType}/{fileName}")
	public Response getFile(@Context HttpServletRequest pRequest, @PathParam("fileType") String pFileType,
			@PathParam("fileName") String pFileName) throws Exception {
		return getFileFromStore(pRequest, pFileType, pFileName);
	}

	/**
	 * Same download as getFile, but the name arrives as a query parameter, which can carry values
	 * a single path segment cannot, such as names with a subfolder prefix.
	 */
	@GET
	@Path("/upload/{fileType}")
	public Response getFileQp(@Context HttpServletRequest pRequest, @PathParam("fileType") String pFileType,
			@QueryParam("fileName") String pFileName) throws Exception {
		return getFileFromStore(pRequest, pFileType, pFileName);
	}

	private Response getFileFromStore(HttpServletRequest pRequest, String pFileType, String pFileName) throws Exception {
		FileUploaderFactory.UploadSettingBean lUploadSettingBean = FileUploaderFactory.getInstance().getUploadSettingBean(pFileType);

		String lUploadPath = lUploadSettingBean.getUploadPath();
		String lDBStore = lUploadSettingBean.getDbStore();
		boolean lSecureFlag = lUploadSettingBean.isSecure();

		// Access rules apply only to types marked secure: the caller must be logged in and, if an
		// access manager is configured, it must grant this file name to that user; other types
		// skip both checks.
		if (lSecureFlag) {
			IAppUserBean lLoggedInUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
			if (lLoggedInUserBean == null) {
				throw new CommonBusinessException("Access Denied.");
			}
			if (lUploadSettingBean.getUploadAccessManager() != null
					&& !lUploadSettingBean.getUploadAccessManager().hasAccess(lUploadSettingBean, pFileName, lLoggedInUserBean)) {
				throw new CommonBusinessException("Access Denied.");
			}
		}

		// Same path check as on upload, applied to the requested name.
		if (!FileUploadHelper.isSafePath(StringUtils.isEmpty(lUploadPath) ? "" : lUploadPath, pFileName)) {
			throw new CommonBusinessException("Not Allowed");
		}

		// The file is read fully into memory here; the streaming output below only writes this
		// array.
		final byte[] lContent = FileUploadHelper.readFile(pFileName, lUploadPath, lDBStore);

		StreamingOutput lStreamingOutput = new StreamingOutput() {

			@Override
			public void write(OutputStream output) throws IOException, WebApplicationException {
				output.write(lContent);
				output.flush();
			}
		};

		// Content type is guessed from the extension of the requested name.
		String lContentType = URLConnection.guessContentTypeFromName(pFileName);

		return Response.ok(lStreamingOutput, lContentType)
				.header("content-disposition", "attachment; filename = \"" + pFileName + "\"")
				.build();
	}

	private Map<String, Object> getMultiplartRequestParameters(HttpServletRequest pRequest) throws FileUploadException {
		Map<String, Object> lMap = new HashMap<String, Object>();

		// Default disk factory settings decide whether each part is held in memory or in a
		// temporary file.
		ServletFileUpload lUpload = new ServletFileUpload(new DiskFileItemFactory());

		List lItems = lUpload.parseRequest(pRequest);
		Iterator lItemIterator = lItems.iterator();

		while (lItemIterator.hasNext()) {
			FileItem lItem = (FileItem) lItemIterator.next();
			String lParameterName = lItem.getFieldName();
			if (lItem.isFormField()) {
				// If a field name repeats, the later value replaces the earlier one in the map.
				lMap.put(lParameterName, lItem.getString());
			} else {
				lMap.put(lParameterName, new FileParameter(lItem.getName(), lItem.getContentType(), lItem.get()));
			}
			// Runs after the contents were copied out with getString or get, so any temporary
			// storage for the part can be removed.
			lItem.delete();
		}

		return lMap;
	}

	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/upload")
	public void page(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse) throws Exception {
		pRequest.getRequestDispatcher("/WEB-INF/cmnupl.jsp").forward(pRequest, pResponse);
	}

	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/uploadgenlist")
	public void pageGenericList(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse) throws Exception {
		pRequest.getRequestDispatcher("/WEB-INF/genupllist.jsp").forward(pRequest, pResponse);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/upload/data/{id}")
	public String getDataFile(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest,
			@PathParam("id") Long pId) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);

		// The logged-in user, possibly null, is passed as is; the factory decides what that user
		// may read.
		FileUploadBean lFileUploadBean = FileUploaderFactory.getInstance().findFileUploadBean(pExecutionContext, pId, lUserBean);

		return fileUploadBeanMeta.formatAsJson(lFileUploadBean, "view", null, true);
	}

	@POST
	@Path("/upload/data/{fileType}")
	@Consumes("multipart/form-data")
	@Produces(MediaType.APPLICATION_JSON)
	public String uploadDataFile(@Context HttpServletRequest pRequest, @PathParam("fileType") String pFileType) throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		// The factory handles the multipart request and returns the resulting record, which is
		// rendered with the "view" layout.
		FileUploadBean lFileUploadBean = FileUploaderFactory.getInstance().upload(pRequest, true, pFileType, lUserBean);

		return fileUploadBeanMeta.formatAsJson(lFileUploadBean, "view", null, true);
	}

	@GET
	@Path("/upload/file/{id}")
	public Response getFileContents(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest,
			@PathParam("id") Long pId) throws Exception {
		return getContents(pExecutionContext, pRequest, pId, false);
	}

	@GET
	@Path("/upload/return/{id}")
	public Response getReturnFileContents(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest,
			@PathParam("id") Long pId) throws Exception {
		return getContents(pExecutionContext, pRequest, pId, true);
	}

	/**
	 * pReturnFile picks the return file of a record instead of its original upload; both routes
	 * above share this code.
	 */
	private Response getContents(ExecutionContext pExecutionContext, HttpServletRequest pRequest, Long pId, boolean pReturnFile)
			throws Exception {
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		FileUploadBean lFileUploadBean = FileUploaderFactory.getInstance().getFileContents(pExecutionContext, pId, lUserBean,
				pReturnFile);

		String lFileName = pReturnFile ? lFileUploadBean.getReturnFileName() : lFileUploadBean.getFileName();
		String lContents = pReturnFile ? lFileUploadBean.getReturnFileContents() : lFileUploadBean.getFileContents();
		byte[] lBinaryContent = pReturnFile ? lFileUploadBean.getReturnFileBinaryContent() : lFileUploadBean.getFileBinaryContent();

		// Non-blank text contents win over binary, converted with the platform default charset;
		// contents of only spaces fall back to the binary array.
		final byte[] lBytes = StringUtils.isNotBlank(lContents) ? lContents.getBytes() : lBinaryContent;

		// Neither text nor binary present means the record has no stored data, reported with the
		// file name.
		if (lBytes == null) {
			throw new CommonBusinessException("File not found : " + lFileName);
		}

		StreamingOutput lStreamingOutput = new StreamingOutput() {
			@Override
			public void write(OutputStream output) throws IOException, WebApplicationException {
				output.write(lBytes);
				output.flush();
			}
		};

		return Response.ok(lStreamingOutput).header("content-disposition", "attachment; filename=\"" + lFileName + "\"").build();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Secured
	@Path("/upload/all")
	public String list(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pFilter)
			throws Exception {
		// Requires a logged-in user, since its id and domain are read unconditionally below.
		IAppUserBean lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		JsonSlurper lJsonSlurper = new JsonSlurper();
		Map<String, Object> lMap = (Map<String, Object>) lJsonSlurper.parseText(pFilter);

		FileUploadBean lFilterBean = new FileUploadBean();
		fileUploadBeanMeta.validateAndParse(lFilterBean, lMap, null, null);
		// User id and domain are set after parsing, so they replace any values the body supplied
		// before the bean becomes SQL conditions.
		lFilterBean.setAuId(lUserBean.getId());
		lFilterBean.setDomain(lUserBean.getDomain());

		List<String> lFields = (List<String>) lMap.get("columnNames");

		StringBuilder lFilter = new StringBuilder();
		// Builds the WHERE conditions from the non-empty filter bean fields.
		fileUploadDAO.appendAsSqlFilter(lFilter, lFilterBean, false);

		StringBuilder lSql = new StringBuilder();
		lSql.append("SELECT * FROM ").append("FILEUPLOADS");

		if (lFilter.length() > 0) {
			lSql.append(" WHERE ");
			lSql.append(lFilter);
		}

		// Date bounds are added after the bean conditions and formatted by DBHelper for the
		// database.
		if (lFilterBean.getFromDate() != null) {
			lSql.append(" and FURECORDCREATETIME >= ").append(DBHelper.getInstance().formatDate(lFilterBean.getFromDate()));
		}

		if (lFilterBean.getToDate() != null) {
			lSql.append(" and FURECORDCREATETIME <= ").append(DBHelper.getInstance().formatDate(lFilterBean.getToDate()));
		}

		// Newest records come first.
		lSql.append(" ORDER BY FURECORDCREATETIME DESC");

		List<FileUploadBean> lFileUploadList = fileUploadDAO.findListFromSql(pExecutionContext.getConnection(), lSql.toString(), 0);

		List<Map<String, Object>> lResults = new ArrayList<Map<String, Object>>();

		for (FileUploadBean lFileUploadBean : lFileUploadList) {
			// Each row is rendered with the "list" layout before the whole list is serialised to
			// JSON.
			lResults.add(fileUploadBeanMeta.formatAsMap(lFileUploadBean, "list", null, true));
		}

		return new JsonBuilder(lResults).toString();
	}

}
