/*
 * Builds SQL text from a bean's field metadata and runs it through plain JDBC statements on a
 * connection that the caller owns and keeps open. Reads turn a filter bean or raw SELECT into
 * rows, and each row becomes a fresh instance filled through BeanMeta. Writes turn a bean into
 * INSERT, UPDATE or DELETE text and, while doing so, write generated numbers, versions and
 * timestamps back into that same bean. When the metadata has a record version field, it drives
 * optimistic locking: reads match only versions above zero, updates match the current version and
 * raise it, and deletes set it to zero instead of removing the row. Audit inserts go to the table
 * name plus "_A", with action, time and user columns added.
 */
package com.meltara.commonn;

import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.bean.BeanFieldMeta;
import com.meltara.commonn.bean.BeanMeta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericDAO<T> {

	/**
	 * Each action's one-letter code is what getInsertSqlForAudit writes into the Action audit
	 * column.
	 */
	public enum AuditAction {
		Insert("I"), Update("U"), Delete("D");
		private final String	code;

		private AuditAction(String pCode) {
			this.code = pCode;
		}

		public String getCode() {
			return this.code;
		}
	}

	/**
	 * toString yields the SQL operator text, so an Operator can be appended straight into a
	 * filter; NOTIN is the only one padded with spaces.
	 */
	public enum Operator {
		EQUALS("="), GREATERTHAN(">"), LESSTHAN("<"), GREATERTHANEQUALTO(">="), LESSTHANEQUALTO("<="), NOTEQUALS("!="), IN("IN"), NOTIN(" NOT IN "), LIKE("LIKE");

		private final String	operator;

		private Operator(String pOperator) {
			this.operator = pOperator;
		}

		@Override
		public String toString() {
			return this.operator;
		}
	}

	private static Logger			logger					= LoggerFactory.getLogger(GenericDAO.class);
	/**
	 * Thrown by every update overload when its statement affected no rows, that is, no row matched
	 * both the primary key and the bean's current version.
	 */
	public static final String		STALE_RECORD_UPDATION	= "Record being updated is missing or stale";
	/**
	 * Thrown by delete when its statement, hard or soft, affected no rows.
	 */
	public static final String		STALE_RECORD_DELETION	= "Record being deleted is missing or stale";
	/**
	 * Starts with a comma because it is appended right after the bean's column list; its order
	 * must match the three values getInsertSqlForAudit appends: action code, current time, user
	 * id.
	 */
	public static final String		AUDIT_COLUMNS			= ",Action,ActionTime,UserId";

	/**
	 * Field metadata that every SQL builder here consults for columns, primary keys, and the
	 * version and timestamp fields.
	 */
	private BeanMeta				beanMeta;
	private Class<T>				entityBeanType;
	/**
	 * Target table for all statements; audit inserts add the suffix "_A" to it.
	 */
	private String					tableName;

	public GenericDAO(Class<T> pEntityBeanType) {
		this(pEntityBeanType, null, null);
	}

	public GenericDAO(Class<T> pEntityBeanType, String pTableName) {
		this(pEntityBeanType, pTableName, null);
	}

	/**
	 * The metadata is resolved before the table name because a null pTableName falls back to the
	 * metadata's own table name.
	 */
	public GenericDAO(Class<T> pEntityBeanType, String pTableName, BeanMeta pBeanMeta) {
		this.entityBeanType = pEntityBeanType;
		this.beanMeta = pBeanMeta == null ? BeanMetaFactory.getInstance().getBeanMeta(this.entityBeanType) : pBeanMeta;
		this.tableName = pTableName == null ? this.beanMeta.getTableName() : pTableName;
	}

	public BeanMeta getBeanMeta() {
		return this.beanMeta;
	}

	public String getTableName() {
		return this.tableName;
	}

	public List<Object> getPrimaryKey(T pBean) {
		return this.beanMeta.getPrimaryKey(pBean);
	}

	/**
	 * Uses Class.newInstance, so T needs an accessible no-argument constructor; the same call
	 * creates each row bean in the find methods.
	 */
	public T newBean() throws InstantiationException, IllegalAccessException {
		return this.entityBeanType.newInstance();
	}

	/**
	 * Matches on primary key and version and returns the first row as a bean, or null when none
	 * matches.
	 */
	public T findByPrimaryKey(Connection pConnection, T pFilterBean) throws SQLException, InstantiationException, IllegalAccessException {
		return findBean(pConnection, getFindByPrimaryKeySql(pFilterBean));
	}

	/**
	 * Filters with the bean's database fields plus the live-record version condition, selects all
	 * columns and returns only the first match, or null.
	 */
	public T findBean(Connection pConnection, T pFilterBean) throws SQLException, InstantiationException, IllegalAccessException {
		return findBean(pConnection, getListSql(pFilterBean, (String) null));
	}

	/**
	 * A count of -1 means no row limit, since findListFromSql sets a maximum only for counts above
	 * zero.
	 */
	public List<T> findList(Connection pConnection, T pFilterBean) throws SQLException, InstantiationException, IllegalAccessException {
		return findListFromSql(pConnection, getListSql(pFilterBean, (String) null), -1);
	}

	/**
	 * pColumnList is placed verbatim after SELECT, so it must be column names, not bean field
	 * names; null selects every column.
	 */
	public List<T> findList(Connection pConnection, T pFilterBean, String pColumnList) throws SQLException, InstantiationException, IllegalAccessException {
		return findListFromSql(pConnection, getListSql(pFilterBean, pColumnList), -1);
	}

	/**
	 * Bean field names are translated to column names first; a null or empty list selects every
	 * column.
	 */
	public List<T> findList(Connection pConnection, T pFilterBean, List<String> pFieldList) throws SQLException, InstantiationException, IllegalAccessException {
		return findListFromSql(pConnection, getListSql(pFilterBean, pFieldList), -1);
	}

	public List<T> findList(Connection pConnection, T pFilterBean, String pColumnList, int pRecordCount) throws SQLException, InstantiationException, IllegalAccessException {
		return findListFromSql(pConnection, getListSql(pFilterBean, pColumnList), pRecordCount);
	}

	public List<T> findList(Connection pConnection, T pFilterBean, List<String> pFieldList, int pRecordCount) throws SQLException, InstantiationException, IllegalAccessException {
		return findListFromSql(pConnection, getListSql(pFilterBean, pFieldList), pRecordCount);
	}

	/**
	 * Runs any SELECT text and maps at most one row, as setMaxRows(1) caps the result; no row
	 * gives null.
	 */
	public T findBean(Connection pConnection, String pSql) throws SQLException, InstantiationException, IllegalAccessException {
		Statement lStatement = null;
		ResultSet lResultSet = null;
		T lBean = null;
		try {
			lStatement = pConnection.createStatement();
			lStatement.setMaxRows(1);
			logger.debug(pSql);
			lResultSet = lStatement.executeQuery(pSql);
			if (lResultSet.next()) {
				lBean = this.entityBeanType.newInstance();
				this.beanMeta.fillBean(lBean, lResultSet);
			}
		} finally {
			if (lResultSet != null) {
				lResultSet.close();
			}
			if (lStatement != null) {
				lStatement.close();
			}
		}
		return lBean;
	}

	/**
	 * Collects every mapped row into a new list, which is empty, not null, when the query returns
	 * nothing.
	 */
	public List<T> findListFromSql(Connection pConnection, String pSql, int pRecordCount) throws SQLException, InstantiationException, IllegalAccessException {
		Statement lStatement = null;
		ResultSet lResultSet = null;
		List<T> lList = new ArrayList<T>();
		try {
			lStatement = pConnection.createStatement();
			// A count of zero or below leaves the statement unlimited: 50 caps the list at 50
			// rows, while 0 or -1 returns them all.
			if (pRecordCount > 0) {
				lStatement.setMaxRows(pRecordCount);
			}
			logger.debug(pSql);
			lResultSet = lStatement.executeQuery(pSql);
			// Field order is worked out once, after the first row proves there is data, and the
			// do-while then reuses it for that row and every later one.
			if (lResultSet.next()) {
				// Create array of bean field definitions based on the order of column positions
				BeanFieldMeta[] lFieldDefinitions = this.beanMeta.getResultSetFieldOrder(lResultSet);
				do {
					T lBean = this.entityBeanType.newInstance();
					this.beanMeta.fillBean(lBean, lResultSet, lFieldDefinitions);
					lList.add(lBean);
				} while (lResultSet.next());
			}
		} finally {
			if (lResultSet != null) {
				lResultSet.close();
			}
			if (lStatement != null) {
				lStatement.close();
			}
		}
		return lList;
	}

	/**
	 * Hands each mapped row to the listener instead of building a list, so rows need not be held
	 * in memory together; a null listener returns before any statement is created.
	 */
	public void findListFromSql(Connection pConnection, String pSql, int pRecordCount, ResultSetListener<T> pListener) throws SQLException, InstantiationException, IllegalAccessException {
		if (pListener == null) {
			return;
		}
		Statement lStatement = null;
		ResultSet lResultSet = null;
		try {
			lStatement = pConnection.createStatement();
			if (pRecordCount > 0) {
				lStatement.setMaxRows(pRecordCount);
			}
			logger.debug(pSql);
			lResultSet = lStatement.executeQuery(pSql);
			int lIndex = 0;
			T lBean = null;
			if (lResultSet.next()) {
				// Create array of bean field definitions based on the order of column positions
				BeanFieldMeta[] lFieldDefinitions = this.beanMeta.getResultSetFieldOrder(lResultSet);
				do {
					lBean = this.entityBeanType.newInstance();
					this.beanMeta.fillBean(lBean, lResultSet, lFieldDefinitions);
					// The post-increment gives the first row index 0, the second 1, and so on.
					pListener.onData(lBean, lIndex++);
				} while (lResultSet.next());
			}
		} finally {
			if (lResultSet != null) {
				lResultSet.close();
			}
			if (lStatement != null) {
				lStatement.close();
			}
		}
	}

	/**
	 * Before the INSERT runs, getInsertParts may write an auto number, a version of 1 and a
	 * creation time into pBean, so the caller's bean reflects the stored row.
	 */
	public int insert(Connection pConnection, T pBean) throws SQLException {
		return executeUpdate(pConnection, getInsertSql(pBean, null, null));
	}

	/**
	 * Copies the bean's current values unchanged into the audit table, tagged with the action
	 * code, the current time and pUserId.
	 */
	public int insertAudit(Connection pConnection, T pBean, AuditAction pAuditAction, Long pUserId) throws SQLException {
		return executeUpdate(pConnection, getInsertSqlForAudit(pBean, pAuditAction, pUserId));
	}

	/**
	 * pFieldGroup is passed to BeanMeta to choose which fields are inserted.
	 */
	public int insert(Connection pConnection, T pBean, String pFieldGroup) throws SQLException {
		return executeUpdate(pConnection, getInsertSql(pBean, pFieldGroup, null));
	}

	public int insert(Connection pConnection, T pBean, List<String> pFieldList) throws SQLException {
		return executeUpdate(pConnection, getInsertSql(pBean, null, pFieldList));
	}

	/**
	 * getUpdateSql raises the bean's version in memory before the statement runs, so the bean
	 * keeps the raised value even when zero rows match and this throws.
	 */
	public int update(Connection pConnection, T pBean) throws SQLException {
		int lCount = executeUpdate(pConnection, getUpdateSql(pBean, null, null));
		if (lCount == 0) {
			throw new SQLException(STALE_RECORD_UPDATION);
		}
		return lCount;
	}

	public int update(Connection pConnection, T pBean, String pFieldGroup) throws SQLException {
		int lCount = executeUpdate(pConnection, getUpdateSql(pBean, pFieldGroup, null));
		if (lCount == 0) {
			throw new SQLException(STALE_RECORD_UPDATION);
		}
		return lCount;
	}

	/**
	 * The list goes to BeanMeta to pick the SET fields; the WHERE clause is built the same way for
	 * every overload.
	 */
	public int update(Connection pConnection, T pBean, List<String> pFieldList) throws SQLException {
		int lCount = executeUpdate(pConnection, getUpdateSql(pBean, null, pFieldList));
		if (lCount == 0) {
			throw new SQLException(STALE_RECORD_UPDATION);
		}
		return lCount;
	}

	/**
	 * With a version field this runs a soft-delete UPDATE, so a stale version also yields zero
	 * rows and the exception.
	 */
	public int delete(Connection pConnection, T pBean) throws SQLException {
		int lCount = executeUpdate(pConnection, getDeleteSql(pBean));
		if (lCount == 0) {
			throw new SQLException(STALE_RECORD_DELETION);
		}
		return lCount;
	}

	/**
	 * Returns the driver's affected-row count; the statement is closed in finally even when
	 * execution throws.
	 */
	public int executeUpdate(Connection pConnection, String pSql) throws SQLException {
		Statement lStatement = null;
		try {
			lStatement = pConnection.createStatement();
			logger.debug(pSql);
			return lStatement.executeUpdate(pSql);
		} finally {
			if (lStatement != null) {
				lStatement.close();
			}
		}
	}

	/**
	 * Filters on each primary key field, then on the version: a null version on the bean matches
	 * any live row (version above zero), a set one must match exactly. WHERE is appended
	 * unconditionally, so the metadata must yield at least one condition.
	 */
	public String getFindByPrimaryKeySql(Object pFilterBean) {
		StringBuilder lSql = null;
		StringBuilder lFilter = new StringBuilder();
		for (BeanFieldMeta lBeanFieldMeta : this.beanMeta.getPrimaryList()) {
			lBeanFieldMeta.appendAsSqlFilter(lFilter, pFilterBean, true, true);
		}
		BeanFieldMeta lRecordVersionField = this.beanMeta.getRecordVersionField();
		if (lRecordVersionField != null) {
			if (lRecordVersionField.getProperty(pFilterBean) == null) {
				lRecordVersionField.appendAsSqlFilterForValue(lFilter, 0L, Operator.GREATERTHAN);
			} else {
				lRecordVersionField.appendAsSqlFilter(lFilter, pFilterBean, true, true);
			}
		}
		lSql = new StringBuilder();
		lSql.append("SELECT * FROM ").append(this.tableName);
		lSql.append(" WHERE ").append(lFilter);
		return lSql.toString();
	}

	public String getListSql(Object pFilterBean, String pColumnList) {
		StringBuilder lSql = null;
		StringBuilder lFilter = new StringBuilder();
		appendAsSqlFilter(lFilter, pFilterBean, false);
		lSql = new StringBuilder();
		// Null means every column.
		if (pColumnList == null) {
			pColumnList = "*";
		}
		lSql.append("SELECT ").append(pColumnList).append(" FROM ").append(this.tableName);
		// With no filter conditions the query covers the whole table and no bare WHERE is emitted.
		if (lFilter.length() > 0) {
			lSql.append(" WHERE ").append(lFilter);
		}
		return lSql.toString();
	}

	public String getListSql(Object pFilterBean, List<String> pFieldList) {
		String lDBColumnNames = null;
		if (pFieldList != null && pFieldList.size() > 0) {
			lDBColumnNames = getDBColumnNameCsv(pFieldList);
		}
		return getListSql(pFilterBean, lDBColumnNames);
	}

	/**
	 * Null takes every database field; a non-database field is swapped for the real field named by
	 * getDatabaseField, and is dropped when that name is blank or unknown.
	 */
	public String getDBColumnNameCsv(List<String> pFieldList) {
		List<BeanFieldMeta> lFieldList = pFieldList == null ? this.beanMeta.getDatabaseFieldList() : this.beanMeta.getFieldListFromNames(pFieldList);
		StringBuilder lColumnList = new StringBuilder();
		for (BeanFieldMeta lBeanFieldMeta : lFieldList) {
			if (!lBeanFieldMeta.isNonDatabase()) {
				lColumnList.append(lBeanFieldMeta.getDbName()).append(",");
			} else if (StringUtils.isNotBlank(lBeanFieldMeta.getDatabaseField())) {
				BeanFieldMeta lActualBeanFieldMeta = this.beanMeta.getFieldMap().get(lBeanFieldMeta.getDatabaseField());
				if (lActualBeanFieldMeta != null) {
					lColumnList.append(lActualBeanFieldMeta.getDbName()).append(",");
				}
			}
		}
		// Removes the trailing comma: columns A and B leave "A,B," and length 4 becomes 3. If
		// nothing resolved, the length is 0 and setLength(-1) throws, so at least one field must
		// map to a column.
		lColumnList.setLength(lColumnList.length() - 1);
		return lColumnList.toString();
	}

	/**
	 * Same as the single-list form, but skips fields whose bean name, not column name, appears in
	 * pExcludeFieldList; null excludes nothing.
	 */
	public String getDBColumnNameCsv(List<String> pFieldList, List<String> pExcludeFieldList) {
		List<BeanFieldMeta> lFieldList = pFieldList == null ? this.beanMeta.getDatabaseFieldList() : this.beanMeta.getFieldListFromNames(pFieldList);
		List<String> lExcludeFieldList = pExcludeFieldList == null ? new ArrayList<String>() : pExcludeFieldList;
		StringBuilder lColumnList = new StringBuilder();
		for (BeanFieldMeta lBeanFieldMeta : lFieldList) {
			if (lExcludeFieldList.contains(lBeanFieldMeta.getName())) {
				continue;
			} else if (!lBeanFieldMeta.isNonDatabase()) {
				lColumnList.append(lBeanFieldMeta.getDbName()).append(",");
			} else if (StringUtils.isNotBlank(lBeanFieldMeta.getDatabaseField())) {
				BeanFieldMeta lActualBeanFieldMeta = this.beanMeta.getFieldMap().get(lBeanFieldMeta.getDatabaseField());
				if (lActualBeanFieldMeta != null) {
					lColumnList.append(lActualBeanFieldMeta.getDbName()).append(",");
				}
			}
		}
		lColumnList.setLength(lColumnList.length() - 1);
		return lColumnList.toString();
	}

	/**
	 * A null filter bean adds no field conditions, but the version condition is still appended, so
	 * every list query sees only rows with a version above zero when a version field exists.
	 */
	public void appendAsSqlFilter(StringBuilder pFilter, Object pFilterBean, boolean pIncludeNullFilter) {
		if (pFilterBean != null) {
			for (BeanFieldMeta lBeanFieldMeta : this.beanMeta.getDatabaseFieldList()) {
				lBeanFieldMeta.appendAsSqlFilter(pFilter, pFilterBean, false);
			}
		}
		BeanFieldMeta lRecordVersionField = this.beanMeta.getRecordVersionField();
		if (lRecordVersionField != null) {
			lRecordVersionField.appendAsSqlFilterForValue(pFilter, 0L, Operator.GREATERTHAN);
		}
	}

	public String getInsertSql(Object pBean) {
		return getInsertSql(pBean, null, null);
	}

	/**
	 * getInsertParts returns the columns at index 0 and the values at index 1, in matching order.
	 */
	public String getInsertSql(Object pBean, String pFieldGroup, List<String> pFieldList) {
		StringBuilder lSql = new StringBuilder();
		String lTableName = this.tableName;
		lSql.append("INSERT INTO ").append(lTableName).append(" (");
		String[] lInsertParts = getInsertParts(pBean, pFieldGroup, pFieldList, lTableName, false);
		lSql.append(lInsertParts[0]);
		lSql.append(") VALUES (").append(lInsertParts[1]).append(")");
		return lSql.toString();
	}

	/**
	 * pUserId is appended as an object, so null becomes the literal null in the SQL, while a null
	 * pAuditAction fails at getCode.
	 */
	public String getInsertSqlForAudit(T pBean, AuditAction pAuditAction, Long pUserId) {
		StringBuilder lSql = new StringBuilder();
		String lTableName = this.tableName + "_A";
		lSql.append("INSERT INTO ").append(lTableName).append(" (");
		String[] lInsertParts = getInsertParts(pBean, null, null, lTableName, true);
		lSql.append(lInsertParts[0]).append(AUDIT_COLUMNS);
		lSql.append(") VALUES (").append(lInsertParts[1]);
		lSql.append(",").append(DBHelper.getInstance().formatString(pAuditAction.getCode()));
		// The audit time is taken when the SQL text is built.
		lSql.append(",").append(DBHelper.getInstance().formatDate(new Timestamp(System.currentTimeMillis())));
		lSql.append(",").append(pUserId).append(")");
		return lSql.toString();
	}

	/**
	 * Builds parallel column and value lists from the fields BeanMeta selects for the group or
	 * list. Outside audit mode it writes generated values into the bean; in audit mode it reads
	 * the bean as is, so the audit row mirrors the source row.
	 */
	private String[] getInsertParts(Object pBean, String pFieldGroup, List<String> pFieldList, String pTableName, boolean pForAudit) {
		List<BeanFieldMeta> lFieldList = this.beanMeta.getFieldMetaListForDatabase(pFieldGroup, pFieldList);
		boolean lNotFirst = false;
		StringBuilder lColumnString = new StringBuilder();
		StringBuilder lValueString = new StringBuilder();
		BeanFieldMeta lRecordVersionField = this.beanMeta.getRecordVersionField();
		BeanFieldMeta lCreateDateTimeField = this.beanMeta.getCreateDateTimeField();
		for (BeanFieldMeta lBeanFieldMeta : lFieldList) {
			// A comma precedes every entry but the first, keeping both lists aligned.
			if (lNotFirst) {
				lColumnString.append(",");
				lValueString.append(",");
			} else {
				lNotFirst = true;
			}
			lColumnString.append(lBeanFieldMeta.getDbName());
			String lStrValue = null;
			if (lBeanFieldMeta != null) {
				Object lValue = lBeanFieldMeta.getProperty(pBean);
				if (!pForAudit) {
					if (lBeanFieldMeta.isAutoNum()) {
						try {
							// The unique number is keyed by table and field name, and is written
							// back into the bean so the caller learns the generated key.
							lValue = DBHelper.getInstance().getUniqueNumber(null, pTableName + "." + lBeanFieldMeta.getName());
							lBeanFieldMeta.setProperty(pBean, lValue, null);
						} catch (Exception lException) {
							// Any failure surfaces as an unchecked IllegalStateException, outside
							// the SQLException that insert declares.
							throw new IllegalStateException("Error while getting unique no for " + pTableName + "." + lBeanFieldMeta.getName(), lException);
						}
					}
					if (lBeanFieldMeta == lRecordVersionField) {
						// Every new row starts at version 1, which the version filters in the read
						// methods treat as live.
						lValue = 1L;
						lBeanFieldMeta.setProperty(pBean, lValue, null);
					} else if (lBeanFieldMeta == lCreateDateTimeField) {
						lValue = new Timestamp(System.currentTimeMillis());
						lBeanFieldMeta.setProperty(pBean, lValue, null);
					}
				}
				// A null value becomes the SQL literal null.
				if (lValue != null) {
					lStrValue = lBeanFieldMeta.getValueForSql(lValue);
				}
			}
			lValueString.append(lStrValue == null ? "null" : lStrValue);
		}
		return new String[] {lColumnString.toString(), lValueString.toString()};
	}

	public String getUpdateSql(Object pBean) {
		return getUpdateSql(pBean, null, null);
	}

	/**
	 * Builds the WHERE filter first from the primary key and the bean's current version, then the
	 * SET loop raises that version: with version 3 the filter matches 3 and SET writes 4, leaving
	 * 4 in the bean. Reversing these steps would match against the new version.
	 */
	public String getUpdateSql(Object pBean, String pFieldGroup, List<String> pFieldList) {
		StringBuilder lSql = null;
		List<BeanFieldMeta> lFieldList = this.beanMeta.getFieldMetaListForDatabase(pFieldGroup, pFieldList);
		lSql = new StringBuilder();
		lSql.append("UPDATE ").append(this.tableName).append(" SET ");
		boolean lNotFirst = false;
		BeanFieldMeta lRecordVersionField = this.beanMeta.getRecordVersionField();
		BeanFieldMeta lUpdateDateTimeField = this.beanMeta.getUpdateDateTimeField();
		StringBuilder lFilter = new StringBuilder();
		for (BeanFieldMeta lBeanFieldMeta : this.beanMeta.getPrimaryList()) {
			lBeanFieldMeta.appendAsSqlFilter(lFilter, pBean, true);
		}
		if (lRecordVersionField != null) {
			lRecordVersionField.appendAsSqlFilter(lFilter, pBean, true);
		}
		for (BeanFieldMeta lBeanFieldMeta : lFieldList) {
			if (lNotFirst) {
				lSql.append(",");
			} else {
				lNotFirst = true;
			}
			String lStrValue = null;
			if (lBeanFieldMeta != null) {
				Object lValue = lBeanFieldMeta.getProperty(pBean);
				if (lBeanFieldMeta == lRecordVersionField) {
					// Unboxing a null version throws NullPointerException, so a bean being updated
					// must carry a version when the metadata has one.
					lValue = (Long) lValue + 1L;
					lBeanFieldMeta.setProperty(pBean, lValue, null);
				} else if (lBeanFieldMeta == lUpdateDateTimeField) {
					lValue = new Timestamp(System.currentTimeMillis());
					lBeanFieldMeta.setProperty(pBean, lValue, null);
				}
				if (lValue != null) {
					lStrValue = lBeanFieldMeta.getValueForSql(lValue);
				}
			}
			lSql.append(lBeanFieldMeta.getDbName()).append("=").append(lStrValue == null ? "null" : lStrValue);
		}
		// Without primary key or version conditions no WHERE is added and the statement applies to
		// every row.
		if (lFilter.length() > 0) {
			lSql.append(" WHERE ").append(lFilter);
		}
		return lSql.toString();
	}

	/**
	 * Without a version field this is a hard DELETE by primary key; with one it is an UPDATE that
	 * sets the version to 0, which every read filter excludes, and also records the updater and
	 * update time when those fields exist.
	 */
	public String getDeleteSql(Object pBean) {
		StringBuilder lFilter = new StringBuilder();
		for (BeanFieldMeta lBeanFieldMeta : this.beanMeta.getPrimaryList()) {
			lBeanFieldMeta.appendAsSqlFilter(lFilter, pBean, true);
		}
		StringBuilder lSql = new StringBuilder();
		BeanFieldMeta lRecordVersionField = this.beanMeta.getRecordVersionField();
		BeanFieldMeta lUpdatorField = this.beanMeta.getUpdatorField();
		BeanFieldMeta lUpdateDateTimeField = this.beanMeta.getUpdateDateTimeField();
		if (lRecordVersionField == null) {
			lSql.append("DELETE FROM ").append(this.tableName);
		} else {
			// The current version joins the filter, so a bean whose version is stale matches no
			// row and delete throws.
			lRecordVersionField.appendAsSqlFilter(lFilter, pBean, true);
			lSql.append("UPDATE ").append(this.tableName).append(" SET ").append(lRecordVersionField.getDbName()).append(" = 0");
			if (lUpdatorField != null) {
				Object lUpdator = lUpdatorField.getProperty(pBean);
				if (lUpdator != null) {
					// The updater column is set only when the bean holds a non-null value for it.
					lSql.append(", ").append(lUpdatorField.getDbName()).append(" = ").append(lUpdatorField.getValueForSql(lUpdator));
				}
			}
			if (lUpdateDateTimeField != null) {
				// The deletion time is stored in the bean first and then read back for the SQL, so
				// the bean carries the same timestamp as the row.
				lUpdateDateTimeField.setProperty(pBean, new Timestamp(System.currentTimeMillis()), null);
				Object lUpdateDateTime = lUpdateDateTimeField.getProperty(pBean);
				if (lUpdateDateTime != null) {
					lSql.append(", ").append(lUpdateDateTimeField.getDbName()).append(" = ").append(lUpdateDateTimeField.getValueForSql(lUpdateDateTime));
				}
			}
		}
		if (lFilter.length() > 0) {
			lSql.append(" WHERE ").append(lFilter);
		}
		return lSql.toString();
	}

}
