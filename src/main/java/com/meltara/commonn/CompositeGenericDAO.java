/*
 * Maps SQL rows onto a composite bean whose non-excluded fields are each a table-backed child
 * bean. The constructor reads the composite type's declared fields once and keeps three parallel
 * arrays, indexed alike: field name, field type and that type's BeanMeta. Queries run on a
 * Connection owned by the caller. For each row a new composite is built, and for every group a new
 * child is created, filled from that same row by its BeanMeta and set on the composite through
 * PropertyUtils. getListSql builds a multi-table SELECT from the filter bean and an optional join
 * clause, and findListFromSql either collects the beans or streams them to a listener.
 */
package com.meltara.commonn;

import com.meltara.commonn.bean.BeanFieldMeta;
import com.meltara.commonn.bean.BeanMeta;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeGenericDAO<T>
{
	private static Logger logger = LoggerFactory.getLogger(CompositeGenericDAO.class);
	/**
	 * Indexed in step with names and entityBeanTypes; entry i describes the table behind the
	 * composite field names[i].
	 */
	private BeanMeta[] fieldGroupDefinitionBeans;
	private Class<T> entityBeanType;
	private String[] names;
	private Class[] entityBeanTypes;
	
//*************************************************************************************************************************************************************************
	
	public CompositeGenericDAO(Class<T> pEntityBeanType)
	{
		entityBeanType = pEntityBeanType;
		
		Field lField;
		Excluded lExcluded;
		// getDeclaredFields returns only fields declared on this class, not inherited ones, in no
		// guaranteed order, and that order fixes the group order used for the FROM list and for
		// filling.
		Field[] lFields = pEntityBeanType.getDeclaredFields();
		List<Field> lFinalFields = new ArrayList<Field>();
		for(Field lDeclaredField : lFields)
		{
			lExcluded = lDeclaredField.getAnnotation(Excluded.class);
			// Fields marked with Excluded get no slot in the arrays, so they are never queried,
			// filled or set.
			if(lExcluded == null) lFinalFields.add(lDeclaredField);
		}
		
		int lCount = lFinalFields.size();
		entityBeanTypes = new Class[lCount];
		fieldGroupDefinitionBeans = new BeanMeta[lCount];
		names = new String[lCount];
		
		for(int lPtr = 0; lPtr < lCount; lPtr++)
		{
			lField = lFinalFields.get(lPtr);
			names[lPtr] = lField.getName();
			entityBeanTypes[lPtr] = lField.getType();
			// Each field type needs a BeanMeta from BeanMetaFactory and, for the finders, a no-arg
			// constructor, since newInstance is called on it for every row.
			fieldGroupDefinitionBeans[lPtr] = BeanMetaFactory.getInstance().getBeanMeta(entityBeanTypes[lPtr]);
		}
	}
	
//*************************************************************************************************************************************************************************	
	
	public T findBean(Connection pConnection, String pSql) throws SQLException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException 
	{
		// Runs pSql and maps only its first row; returns null when no row comes back, and leaves
		// pConnection open for the caller.
		Statement lStatement = null;
		ResultSet lResultSet = null;
		T lBean = null;
		try
		{
			lStatement = pConnection.createStatement();
			logger.debug(pSql);
			lResultSet = lStatement.executeQuery(pSql);
			if(lResultSet.next())
			{
				lBean = entityBeanType.newInstance();
				
				int lCount = entityBeanTypes.length;
				Object lChildBean;
				for(int lPtr = 0; lPtr < lCount; lPtr++)
				{
					lChildBean = entityBeanTypes[lPtr].newInstance();
					// All groups are filled from the same row, so the query must return every
					// group's columns together; no column order is precomputed here, unlike the
					// list finders.
					fieldGroupDefinitionBeans[lPtr].fillBean(lChildBean, lResultSet);
					// PropertyUtils throws NoSuchMethodException if the composite has no setter
					// for names[lPtr].
					PropertyUtils.setProperty(lBean, names[lPtr], lChildBean);
				}
			}
		}
		finally
		{
			// The result set is closed before its statement; the connection is not closed.
			if(lResultSet != null) lResultSet.close();
			if(lStatement != null) lStatement.close();
		}
		return lBean;
	}
	
//*************************************************************************************************************************************************************************
	
	public List<T> findList(Connection pConnection, T pFilterBean, String pColumnList, String pJoinClause) throws SQLException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		// -1 means no row limit, because findListFromSql only sets a maximum when the count is
		// positive.
		return findListFromSql(pConnection, getListSql(pFilterBean, pColumnList, pJoinClause), -1);
	}
	
//*************************************************************************************************************************************************************************
	
	public List<T> findList(Connection pConnection, T pFilterBean, String pColumnList, int pRecordCount, String pJoinClause) throws SQLException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		return findListFromSql(pConnection, getListSql(pFilterBean, pColumnList, pJoinClause), pRecordCount);
	}
	
//*************************************************************************************************************************************************************************
	
	private String getListSql(T pFilterBean, String pColumnList, String pJoinClause) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		StringBuilder lFilter = new StringBuilder();
		int lCount = fieldGroupDefinitionBeans.length;
		StringBuilder lSql = new StringBuilder();
		
		// A null column list selects every column.
		if(pColumnList == null)	pColumnList = "*";		
		lSql.append("SELECT ").append(pColumnList).append(" FROM ");
		Object lChildBean;
		for(int lPtr = 0; lPtr < lCount; lPtr++)
		{
			// With groups mapped to tables A and B, a null column list, null children and no join
			// clause, the result is SELECT * FROM A, B with no WHERE.
			if(lPtr > 0) lSql.append(", ");
			lSql.append(fieldGroupDefinitionBeans[lPtr].getTableName());
			// A null child in the filter bean adds nothing for its table. A non-null one has each
			// of its table's database fields passed to appendAsSqlFilter together with the child.
			lChildBean = PropertyUtils.getProperty(pFilterBean, names[lPtr]);
			if(lChildBean != null)
			{
				for(BeanFieldMeta lBeanFieldMeta : fieldGroupDefinitionBeans[lPtr].getDatabaseFieldList())
				{
					lBeanFieldMeta.appendAsSqlFilter(lFilter, lChildBean, false);
				}
				
				//Need to check if this is even needed .. 
				if(fieldGroupDefinitionBeans[lPtr].getRecordVersionField() != null)
					fieldGroupDefinitionBeans[lPtr].getRecordVersionField().appendAsSqlFilterForValue(lFilter, 0l, GenericDAO.Operator.GREATERTHAN);
			}
		}
		
		if(StringUtils.isNotEmpty(pJoinClause))
		{
			// The join clause goes in unchanged, prefixed with AND only when earlier conditions
			// exist.
			lFilter.append((lFilter.length() > 0 ? " AND " : "")).append(pJoinClause);
		}
		// WHERE is emitted only when the filter is non-empty.
		if(lFilter.length() > 0) lSql.append(" WHERE ").append(lFilter);
		return lSql.toString();
	}
	
//*************************************************************************************************************************************************************************
	
	public List<T> findListFromSql(Connection pConnection, String pSql, int pRecordCount) throws SQLException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		Statement lStatement = null;
		ResultSet lResultSet = null;
		List<T> lList = new ArrayList<T>();
		int lCount = entityBeanTypes.length;
		try
		{
			lStatement = pConnection.createStatement();
			// A count of zero or less leaves the statement without a row limit.
			if(pRecordCount > 0) lStatement.setMaxRows(pRecordCount);
			logger.debug(pSql);
			lResultSet = lStatement.executeQuery(pSql);
			if(lResultSet.next())
			{
				// Each group's column order is resolved once from the first row's result set and
				// reused for every row, hence the do-while after the first next().
				BeanFieldMeta[][] lFieldDefinitions = new BeanFieldMeta[lCount][];
				for(int lPtr = 0; lPtr < lCount; lPtr++)
				{
					lFieldDefinitions[lPtr] = fieldGroupDefinitionBeans[lPtr].getResultSetFieldOrder(lResultSet);
				}
				
				Object lChildBean;
				T lBean;
				do
				{
					// Every row gets fresh composite and child instances, so list entries share no
					// objects.
					lBean = entityBeanType.newInstance();
					for(int lPtr = 0; lPtr < lCount; lPtr++)
					{
						lChildBean = entityBeanTypes[lPtr].newInstance();
						fieldGroupDefinitionBeans[lPtr].fillBean(lChildBean, lResultSet, lFieldDefinitions[lPtr]);
						PropertyUtils.setProperty(lBean, names[lPtr], lChildBean);
					}
					lList.add(lBean);
				} while(lResultSet.next());
			}
		}
		finally
		{
			if(lResultSet != null) lResultSet.close();
			if(lStatement != null) lStatement.close();
		}
		// Returns an empty list, not null, when no row matches.
		return lList;
	}
	
//*************************************************************************************************************************************************************************
	
	public void findListFromSql(Connection pConnection, String pSql, int pRecordCount, ResultSetListener<T> pListener) throws SQLException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		// A null listener returns before any statement is created, so the query never runs.
		if(pListener == null) return;
		
		Statement lStatement = null;
		ResultSet lResultSet = null;
		int lCount = entityBeanTypes.length;
		try
		{
			lStatement = pConnection.createStatement();
			if(pRecordCount > 0) lStatement.setMaxRows(pRecordCount);
			logger.debug(pSql);
			lResultSet = lStatement.executeQuery(pSql);
			// Zero-based position of each delivered row, passed to onData alongside the bean.
			int lIndex = 0;
			Object lChildBean;
			T lBean = null;
			if(lResultSet.next())
			{
				BeanFieldMeta[][] lFieldDefinitions = new BeanFieldMeta[lCount][];
				for(int lPtr = 0; lPtr < lCount; lPtr++)
				{
					lFieldDefinitions[lPtr] = fieldGroupDefinitionBeans[lPtr].getResultSetFieldOrder(lResultSet);
				}
				
				do
				{
					lBean = entityBeanType.newInstance();
					for(int lPtr = 0; lPtr < lCount; lPtr++)
					{
						lChildBean = entityBeanTypes[lPtr].newInstance();
						fieldGroupDefinitionBeans[lPtr].fillBean(lChildBean, lResultSet, lFieldDefinitions[lPtr]);
						PropertyUtils.setProperty(lBean, names[lPtr], lChildBean);
					}
					// Beans are handed over one at a time and not kept. An exception from onData
					// ends the loop, and the result set and statement are still closed.
					pListener.onData(lBean, lIndex++);
				} while(lResultSet.next());
			}
		}
		finally
		{
			if(lResultSet != null) lResultSet.close();
			if(lStatement != null) lStatement.close();
		}
	}
}
