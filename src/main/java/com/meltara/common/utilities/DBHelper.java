package com.meltara.common.utilities;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source of JDBC connections (PostgreSQL) configured from common.properties, with the SQL literal helpers and the
 * unique numbers the hand-built SQL uses.
 */
public class DBHelper
{
	private static final Logger logger = LoggerFactory.getLogger(DBHelper.class);
	private static DBHelper theInstance;
	private Properties properties;

//*************************************************************************************************************************************************************************

	private DBHelper()
	{
		properties = new Properties();
		try(InputStream lStream = DBHelper.class.getResourceAsStream("/common.properties"))
		{
			if(lStream != null) properties.load(lStream);
		}
		catch(Exception lException)
		{
			logger.error("Unable to read common.properties", lException);
		}
	}

//*************************************************************************************************************************************************************************

	public static synchronized DBHelper getInstance()
	{
		if(theInstance == null) theInstance = new DBHelper();
		return theInstance;
	}

//*************************************************************************************************************************************************************************

	public String getProperty(String pKey)
	{
		return System.getProperty(pKey, properties.getProperty(pKey));
	}

//*************************************************************************************************************************************************************************

	public Connection getConnection() throws SQLException
	{
		return getConnection("");
	}

//*************************************************************************************************************************************************************************

	public Connection getConnection(String pConnectionName) throws SQLException
	{
		String lPrefix = pConnectionName == null || pConnectionName.isEmpty() ? "db." : "db." + pConnectionName + ".";
		String lUrl = getProperty(lPrefix + "url");
		if(lUrl == null) throw new SQLException("No database connection named '" + pConnectionName + "'");
		Connection lConnection = DriverManager.getConnection(lUrl, getProperty(lPrefix + "user"), getProperty(lPrefix + "password"));
		lConnection.setAutoCommit(true);
		return lConnection;
	}

//*************************************************************************************************************************************************************************

	public String formatString(String pValue)
	{
		if(pValue == null) return "NULL";
		return "'" + pValue.replace("\u0000", "").replace("'", "''") + "'";
	}

//*************************************************************************************************************************************************************************

	public String formatDate(Date pDate)
	{
		if(pDate == null) return "NULL";
		if(pDate instanceof Time) return "TIME '" + new SimpleDateFormat("HH:mm:ss").format(pDate) + "'";
		return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(pDate) + "'";
	}

//*************************************************************************************************************************************************************************

	public String truncDate(String pColumnName)
	{
		return "CAST(" + pColumnName + " AS DATE)";
	}

//*************************************************************************************************************************************************************************

	public Long getUniqueNumber(Connection pConnection, String pSequenceKey) throws SQLException
	{
		String lKey = pSequenceKey.toLowerCase();
		try(Connection lConnection = pConnection == null ? getConnection() : null)
		{
			Connection lUseConnection = pConnection == null ? lConnection : pConnection;
			try(PreparedStatement lStatement = lUseConnection.prepareStatement("INSERT INTO uniquenumbers (UNKey, UNValue) VALUES (?, 1) ON CONFLICT (UNKey) DO UPDATE SET UNValue = uniquenumbers.UNValue + 1 RETURNING UNValue"))
			{
				lStatement.setString(1, lKey);
				try(ResultSet lResultSet = lStatement.executeQuery())
				{
					lResultSet.next();
					return lResultSet.getLong(1);
				}
			}
		}
	}
}
