/*
 * Defines pluggable access rules: checking whether a user may manage a role, narrowing a role
 * listing to a user, listing user types, and spotting platform administrators.
 */
package com.meltara.commonn.user;

import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.user.bean.IAppUserBean;
import com.meltara.commonn.user.bean.RoleMasterBean;

public interface IAccessRuleDefiner {
    
    void checkRoleManageAccess(RoleMasterBean pRoleMasterBean, IAppUserBean pUserBean) throws CommonBusinessException; 
    
    void appendFilterForRoleList(RoleMasterBean pRoleMaster, IAppUserBean pUserBean); 

    String[][] getUserTypes(ExecutionContext pExecutionContext) throws Exception; 

    boolean isPlatformAdmin(IAppUserBean pUserBean); 
}
