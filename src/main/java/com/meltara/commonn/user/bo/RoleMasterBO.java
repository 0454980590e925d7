/*
 * Reads, saves and deletes role records through a GenericDAO typed to RoleMasterBean, and writes
 * an audit row beside each change. save and delete turn off auto-commit, then make the change and
 * its audit entry on one connection, then call commitAndDispose. findBean loads the existing
 * record inside both of them.
 */
package com.meltara.commonn.user.bo;

import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.user.bean.IAppUserBean;
import com.meltara.commonn.user.bean.RoleMasterBean;

import java.sql.Connection;
import java.util.List;

public class RoleMasterBO {

	private GenericDAO<RoleMasterBean> roleMasterDAO = new GenericDAO<>(RoleMasterBean.class);

	public RoleMasterBean findBean(ExecutionContext pExecutionContext,
			RoleMasterBean pFilterBean) throws Exception {
		RoleMasterBean lRoleMasterBean = roleMasterDAO.findByPrimaryKey(
				pExecutionContext.getConnection(), pFilterBean);
		// A missing row becomes a business exception, so callers never receive null.
		if (lRoleMasterBean == null) {
			throw new CommonBusinessException("Record Not Found.");
		}
		return lRoleMasterBean;
	}

	public List<RoleMasterBean> findList(ExecutionContext pExecutionContext,
			RoleMasterBean pFilterBean, List<String> pColumnList,
			IAppUserBean pUserBean) throws Exception {
		return roleMasterDAO.findList(pExecutionContext.getConnection(),
				pFilterBean, pColumnList);
	}

	public void save(ExecutionContext pExecutionContext,
			RoleMasterBean pRoleMasterBean, IAppUserBean pUserBean, boolean pNew)
			throws Exception {
		// Auto-commit is turned off before any write so the change and its audit row are committed
		// together at the end; an exception thrown midway never reaches commitAndDispose.
		pExecutionContext.setAutoCommit(false);
		Connection lConnection = pExecutionContext.getConnection();
		RoleMasterBean lOldRoleMasterBean = null;
		if (pNew) {
			pRoleMasterBean.setRecordCreator(pUserBean.getId());
			roleMasterDAO.insert(lConnection, pRoleMasterBean);
			roleMasterDAO.insertAudit(lConnection, pRoleMasterBean,
					GenericDAO.AuditAction.Insert, pUserBean.getId());
		} else {
			// The stored state is read before updating, and that old state, not the incoming bean,
			// is what goes into the Update audit row.
			lOldRoleMasterBean = findBean(pExecutionContext, pRoleMasterBean);
			pRoleMasterBean.setRecordUpdator(pUserBean.getId());
			// A zero row count from update is treated the same as a missing record.
			if (roleMasterDAO.update(lConnection, pRoleMasterBean) == 0) {
				throw new CommonBusinessException("Record Not Found.");
			}
			roleMasterDAO.insertAudit(lConnection, lOldRoleMasterBean,
					GenericDAO.AuditAction.Update, pUserBean.getId());
		}
		pExecutionContext.commitAndDispose();
	}

	public void delete(ExecutionContext pExecutionContext,
			RoleMasterBean pFilterBean, IAppUserBean pUserBean) throws Exception {
		pExecutionContext.setAutoCommit(false);
		Connection lConnection = pExecutionContext.getConnection();
		RoleMasterBean lRoleMasterBean = findBean(pExecutionContext,
				pFilterBean);
		lRoleMasterBean.setRecordUpdator(pUserBean.getId());
		roleMasterDAO.delete(lConnection, lRoleMasterBean);
		roleMasterDAO.insertAudit(lConnection, lRoleMasterBean,
				GenericDAO.AuditAction.Delete, pUserBean.getId());

		pExecutionContext.commitAndDispose();
	}
}
