/*
 * Stores message records in the MessageData table through a generic DAO and queues selected
 * records for delivery. findBean is the shared lookup, so a missing row raises "Record Not Found."
 * in updates, deletes and sends alike. save and delete turn off auto-commit and commit at the end.
 * sendNotification runs in auto-commit, so each record's status change is kept even if a later one
 * fails.
 */
package com.meltara.commonn.messaging.bo;

import com.meltara.common.messaging.EmailSender;
import com.meltara.common.messaging.SMSSender;
import com.meltara.common.messaging.bean.MessageDataBean;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.user.bean.IAppUserBean;

import groovy.json.JsonSlurper;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDataBO {
	public static final Logger logger = LoggerFactory.getLogger(MessageDataBO.class);
	
	public static final String FIELDGROUP_UPDATE_STATUS = "updatestatus";
	
	public static final String PARAM_IDLIST = "mdIds";

	
	private GenericDAO<MessageDataBean> messageDataDAO = new GenericDAO<MessageDataBean>(MessageDataBean.class);	

	/**
	 * Looks up by the primary key carried on the filter bean and turns a null result into a
	 * business exception, so callers never receive null.
	 */
	public MessageDataBean findBean(ExecutionContext pExecutionContext, MessageDataBean pFilterBean) throws Exception {
		MessageDataBean lMessageDataBean = messageDataDAO.findByPrimaryKey(pExecutionContext.getConnection(), pFilterBean);
		if(lMessageDataBean == null){
			throw new CommonBusinessException("Record Not Found.");
		}
		
		return lMessageDataBean;
	}
	
	public List<MessageDataBean> findList(ExecutionContext pExecutionContext, MessageDataBean pFilterBean, List<String> pColumnList, IAppUserBean pUserBean) throws Exception {
		StringBuilder lFilter = new StringBuilder();
		messageDataDAO.appendAsSqlFilter(lFilter, pFilterBean, false);

		StringBuilder lSql = new StringBuilder();
		lSql.append("SELECT * FROM MessageData");
		// 1=1 lets each optional condition below start with AND, whatever the filter holds.
		lSql.append(" WHERE 1=1 ");
		if (lFilter.length() > 0) {
			lSql.append(" AND ").append(lFilter);
		}
		
		if(pFilterBean != null && pFilterBean.getFromDate() != null){
			lSql.append(" AND MDRecordTime >= ").append(DBHelper.getInstance().formatDate(pFilterBean.getFromDate()));
		}

		if(pFilterBean != null && pFilterBean.getToDate() != null){
			// The to-date bound is exclusive and moved one day later, so records from later in
			// that day are kept: a to-date of day D gives MDRecordTime below D plus one day.
			lSql.append(" AND MDRecordTime < ").append(DBHelper.getInstance().formatDate(DateUtils.addDays(pFilterBean.getToDate(), 1)));
		}

		lSql.append(" ORDER BY MDId DESC");
		
		return messageDataDAO.findListFromSql(pExecutionContext.getConnection(), lSql.toString(), 0);
	}
	
	public void save(ExecutionContext pExecutionContext, MessageDataBean pMessageDataBean, IAppUserBean pUserBean, boolean pNew) throws Exception {
		// With manual commit the write only becomes permanent at commitAndDispose, so an exception
		// before it leaves nothing committed.
		pExecutionContext.setAutoCommit(false);
		Connection lConnection = pExecutionContext.getConnection();

		MessageDataBean lOldMessageDataBean = null;
		if(pNew){
			pMessageDataBean.setRecordCreator(pUserBean.getId());
			
			messageDataDAO.insert(lConnection, pMessageDataBean);
		}
		else{
			// Loads the stored row first, so updating a missing id fails with "Record Not Found."
			// before any write.
			lOldMessageDataBean = findBean(pExecutionContext, pMessageDataBean);
			pMessageDataBean.setRecordUpdator(pUserBean.getId());
			
			if(messageDataDAO.update(lConnection, pMessageDataBean, "update")==0){
				throw new CommonBusinessException("Record Not Found.");
			}
		}

		pExecutionContext.commitAndDispose();
	}
	
	public void delete(ExecutionContext pExecutionContext, MessageDataBean pFilterBean, IAppUserBean pUserBean) throws Exception {
		pExecutionContext.setAutoCommit(false);
		Connection lConnection = pExecutionContext.getConnection();

		// Fetches the full row, throwing if the id is absent, and stamps the user on it before the
		// DAO delete.
		MessageDataBean lMessageDataBean = findBean(pExecutionContext, pFilterBean);
		lMessageDataBean.setRecordUpdator(pUserBean.getId());
			
		messageDataDAO.delete(lConnection, lMessageDataBean);
		
		pExecutionContext.commitAndDispose();
	}
	


	
	public String sendNotification(List<String> pIds, ExecutionContext pExecutionContext, MessageDataBean pMessageDataBean, IAppUserBean pUserBean) throws Exception {
		if(pIds == null || pIds.isEmpty()){
			throw new CommonBusinessException("Messages not selected");
		}
		
		// Auto-commit makes each status update permanent at once, so a later failing id never
		// undoes earlier sends.
		pExecutionContext.setAutoCommit(true);
		Connection lConnection = pExecutionContext.getConnection();
		
		for(String lId : pIds){
			try{
				// The caller's bean is reused as the lookup key with its id overwritten per entry;
				// a non-numeric id throws here and that entry is skipped.
				pMessageDataBean.setId(Long.valueOf(lId));

				MessageDataBean lMessageDataBean = findBean(pExecutionContext, pMessageDataBean);
				String lTemplate = lMessageDataBean.getTemplate();
				String lMessageData = lMessageDataBean.getData(); 
				// Rows lacking a template or data are passed over with their status unchanged.
				if(!StringUtils.isBlank(lTemplate) && !StringUtils.isBlank(lMessageData)){
					Map<String, Object> lDataHash = null;
					JsonSlurper lJsonSlurper = new JsonSlurper();
					lDataHash = (Map<String, Object>)lJsonSlurper.parseText(lMessageData);
					
					if(MessageDataBean.TYPE_EMAIL.equals(lMessageDataBean.getType())){
						EmailSender.getInstance().addMessage(lTemplate, lDataHash);
					}
					else if(MessageDataBean.TYPE_SMS.equals(lMessageDataBean.getType())){
						SMSSender.getInstance().addMessage(lTemplate, lDataHash);
					}
					else{
						// Types other than email or SMS skip the status and count update below.
						continue;
					}
					
					// After queuing, the row is marked sent, its count raised (2 becomes 3),
					// stamped with the user and current time and written with the updatestatus
					// field group.
					lMessageDataBean.setStatus(MessageDataBean.STATUS_SENT);
					lMessageDataBean.setCount(lMessageDataBean.getCount() + 1);
					lMessageDataBean.setRecordUpdator(pUserBean.getId());
					lMessageDataBean.setRecordTime(new Timestamp(System.currentTimeMillis()));
					if(this.messageDataDAO.update(lConnection, lMessageDataBean, FIELDGROUP_UPDATE_STATUS)==0){
						throw new CommonBusinessException("Record Not Found.");
					}
				}
			}catch(Exception pException){
				// Any failure for one id is logged at debug level and the loop moves on to the
				// next id.
				logger.debug("ERR", pException);
			}
		}

		
		// Only dispose is needed because auto-commit already saved each update.
		pExecutionContext.dispose();
		return "{}";
	}
}
