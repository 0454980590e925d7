package com.meltara.commonn.bo;

import com.google.common.io.ByteStreams;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.CommonBusinessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves and reads uploaded files, either under a directory or in a FileData_<store> table.
 */
public class FileUploadHelper {
	
	public static final Logger logger = LoggerFactory.getLogger(FileUploadHelper.class);
	private static SecureRandom secureRandom = new SecureRandom();
	
	public static String getUniqueFileName(String pFileName) {
		
		// This negated value is never used; the returned prefix comes from a second nextLong call
		// and may be negative.
		long lRandom = secureRandom.nextLong();
		if(lRandom < 0) {
			lRandom = 0 - lRandom;
		}
		return secureRandom.nextLong() + "." + pFileName ;
	}
	
	/**
	 * Resolves both paths to canonical form and compares them as they are. The appended
	 * separator stops a sibling such as base2 from matching base. A blank base is the working folder.
	 */
	public static boolean isSafePath(String pBasePath, String pFileNameWithoutPath){
		
		File lFile = new File(new File(pBasePath).getAbsoluteFile(), pFileNameWithoutPath);
		try {
			// The resolved file must lie inside the base directory
			return (lFile.getCanonicalPath().startsWith(new File(pBasePath).getCanonicalPath() + File.separator));
		} catch (IOException pException) {
			logger.error("", pException);
			return false;
		}
	}
	
	/**
	 * The upload path takes priority over the file store. With neither set, an exception is
	 * thrown. Returns the generated name that was stored.
	 */
	public static String saveFile(String pFileName, byte[] pContents, String pUploadPath, String pFileStore) throws Exception {
		
		// STEP 1 : Get a unique file name with the extension - to be used for saving.
		String lFileName = getUniqueFileName(pFileName);
		// STEP 2 : Save the contents of the file on the server
			// STEP 2.A. : if the upload path is provided, store it on the path
			if (StringUtils.isNotBlank(pUploadPath)) {
				FileOutputStream lFileOutputStream = null;
				try {

					if (!isSafePath(pUploadPath, lFileName)) {
						throw new Exception("Invalid file name");
					}
					lFileOutputStream = FileUtils.openOutputStream(new File(pUploadPath, lFileName));
					lFileOutputStream.write(pContents);
				}
				catch (Exception lException) {
					logger.error("", lException);
					throw new CommonBusinessException("Error while saving file on server");
				}
				finally {
					if (lFileOutputStream != null) {
						lFileOutputStream.close();
					}
				}
			}
			// STEP 2.B. : if the file store is provided then save to the corresponding DB
			else if (StringUtils.isNotBlank(pFileStore)) {
	
				Connection lConnection = null;
				PreparedStatement lStatement = null;
				// The store name is joined into the table name in the SQL text, while the values
				// are bound as parameters.
				String lSql = "INSERT INTO FileData_" + pFileStore + " VALUES (?,?,?)";
				try {
					lConnection = DBHelper.getInstance().getConnection();
					// Auto-commit makes the insert persist without an explicit commit.
					lConnection.setAutoCommit(true);
					lStatement = lConnection.prepareStatement(lSql);
					lStatement.setString(1, lFileName);
					// The three columns are bound by position: name, content, time. This order
					// must match the table's column order.
					lStatement.setBinaryStream(2, new ByteArrayInputStream(pContents));
					lStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
					lStatement.executeUpdate();
				}
				catch (Exception pException) {
					logger.error("", pException);
					throw new CommonBusinessException("Error while saving file");
				}
				finally {
					if (lStatement != null) {
						lStatement.close();
					}
					if (lConnection != null) {
						lConnection.close();
					}
				}
	
			}
		// Neither an upload path nor a file store is configured
		else {
			throw new CommonBusinessException("Missing configuration for the file");
		}
		
		// STEP 3 : Return the file name which is saved in the server.
		return lFileName;
	}
	
	/**
	 * Uses the same priority as saveFile: the upload path first, then the file store.
	 */
	public static byte[] readFile(String pFileName, String pUploadPath, String pFileStore) throws Exception {
			// if the upload path is provided, read the file from the path
			if (StringUtils.isNotBlank(pUploadPath)) {
				try {
					
					if(!isSafePath(pUploadPath, pFileName)){
						throw new Exception("Possible traversal attack");
					}
					File lFile = new File(pUploadPath, pFileName);
					
					Path lPath = lFile.toPath();
					return Files.readAllBytes(lPath);
				}
				catch (Exception lException) {
					logger.error("", lException);
					throw new CommonBusinessException("Error while reading file");
				}
			}
			// if the file store is provided then read the file from the corresponding DB
			else if (StringUtils.isNotBlank(pFileStore)) {
				Connection lConnection = null;
				PreparedStatement lStatement = null;
				// pFileName is the stored name that saveFile returned.
				String lSql = "SELECT FDContent FROM FileData_" + pFileStore + " WHERE FDId = ?";
				try {
					lConnection = DBHelper.getInstance().getConnection();
					lStatement = lConnection.prepareStatement(lSql);
					lStatement.setString(1, pFileName);
					ResultSet lResultSet = lStatement.executeQuery();
					if (!lResultSet.next()) {
						throw new CommonBusinessException("File not found");
					}
					return ByteStreams.toByteArray(lResultSet.getBinaryStream(1));
				}
				catch (Exception pException) {
					logger.error("", pException);
					// Rethrows "File not found" as it is, so the specific message is not replaced
					// by the generic one.
					if (pException instanceof CommonBusinessException) {
						throw pException;
					}
					throw new CommonBusinessException("Error while getting file");
				}
				finally {
					if (lStatement != null) {
						lStatement.close();
					}
					if (lConnection != null) {
						lConnection.close();
					}
				}
			}
		// Neither an upload path nor a file store is configured
		else {
			throw new CommonBusinessException("Missing configuration for the file");
		}
	}

}
