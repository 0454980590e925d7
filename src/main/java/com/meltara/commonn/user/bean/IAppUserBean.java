/*
 * Describes a user record kept as an in-memory table row. It covers login identity, two password
 * slots with their update times, status and failed login count, recovery secrets, OTP targets, a
 * token key, role ids and user types. Nested enums supply the codes for status, OTP delivery and
 * preference keys, and getPreference reads one preference by key. Identity and name fields are
 * read-only here, while password, status and secret fields also have setters.
 */
package com.meltara.commonn.user.bean;

import com.meltara.common.memdb.IMemoryTableRow;
import com.meltara.commonn.CommonAppConstants;
import com.meltara.commonn.IKeyValEnumInterface;

import java.sql.Timestamp;
import java.util.List;

public interface IAppUserBean extends IMemoryTableRow {
    public static final String FIELDGROUP_SECURITY = "security"; 
    public static final String FIELDGROUP_PASSWORD = "password"; 
    public static final String FIELDGROUP_STATUS = "status"; 
    
    
    
    public static final String DOMAIN_GLOBAL = "GLOBAL"; 
    
    public static final String ENTITY_NAME = "Users"; 
    
    public static final String REFCODE_SECURITY_QUESTION = "SECURITY_QUESTION"; 
    
    /**
     * Each status carries a one-letter code returned by getCode, e.g. Suspended gives "S".
     */
    public enum Status implements IKeyValEnumInterface<String> {
        Active("A"), 
        Suspended("S"), 
        Disabled("D"); 
        
        private final String code; 
        
        Status(String pCode) {
            code = pCode; 
        }

        @Override
        public String getCode() {
            return code;
        }
    }
    
    
    /**
     * Each method has both a code and a display description, e.g. Sms gives "S" from getCode and
     * "SMS" from getdesc.
     */
    public enum OtpSendMethod implements IKeyValEnumInterface<String> {
        Email("E", "Email"), 
        Sms("S", "SMS"), 
        Both("B", "Both"); 
        
        private final String code; 
        private final String desc; 
        
        OtpSendMethod(String pCode, String pDesc) {
            code = pCode; 
            desc = pDesc; 
        }
        
        @Override
        public String getCode() {
            return code;
        }

        public String getdesc() {
            return desc;
        }
    }
    
    
    /**
     * These are the keys accepted by getPreference. The OtpSendMethod constant here is a key with
     * code "otpmtd", separate from the OtpSendMethod enum of the same name.
     */
    public enum PreferenceKey implements IKeyValEnumInterface<String>{
        APIUser("api"), 
        TwoFATypeQuestionAndAnswer("2fatype_qna"), 
        TwoFATypeOtp("2fatype_otp"), 
        TwoFATypeToken("2fatype_token"), 
        OtpSendMethod("otpmtd"); 
        
        private final String code; 
        
        PreferenceKey(String pCode) {
            code = pCode; 
        }
        
        @Override
        public String getCode() {
            return code;
        }
    }
    
    
    /**
     * Column names and positions for row lookups, in the way RoleMasterBean uses its own f_Id and
     * idx_Id in getColumnValue.
     */
    public static final String f_Id = "AUId"; 
    public static final String f_Domain_LoginId = "AUDomainLoginId"; 
    
    public static final int idx_Id = 0; 
    public static final int idx_Domain = 1; 
    public static final int idx_LoginId = 2; 
    Long getId(); 
    String getDomain(); 
    
    
    
    String getLoginId(); 
    
    
    /**
     * Two password slots, each paired with its own update time below.
     */
    String getPassword1(); 
    void setPassword1(String pPassword1); 
    
    
    
    String getPassword2(); 
    void setPassword2(String pPassword2); 
    
    Timestamp getPasswordUpdatedAt1(); 
    void setPasswordUpdatedAt1(Timestamp pPasswordUpdatedAt1); 
    
    Timestamp getPasswordUpdatedAt2(); 
    void setPasswordUpdatedAt2(Timestamp pPasswordUpdatedAt2); 
    
    Status getStatus(); 
    void setStatus(Status pStatus); 
    
    Long getFailedLoginCount(); 
    void setFailedLoginCount(Long pFailedLoginCount); 
    
    String getReason(); 
    void setReason(String pReason); 
    
    CommonAppConstants.YesNo getForcePasswordChange(); 
    void setForcePasswordChange(CommonAppConstants.YesNo pForcePasswordChange); 
    
    String getEmail(); 
    String getMobile(); 

    String getSecretText(); 
    void setSecretText(String pSecretText); 
    String getSecretImage(); 
    void setSecretImage(String pSecretImage); 
    
    List<String> getSecretQuestions(); 
    public void setSecretQuestions(List<String> pSecretQuestions); 
    
    public List<String> getSecretAnswers(); 
    public void setSecretAnswers(List<String> pSecretAnswers); 
    
    
    String getOtpEmail(); 
    void setOtpEmail(String pOtpEmail); 
    String getOtpMobile(); 
    void setOtpMobile(String pOtpMobile); 
    
    String getRsaTokenKey(); 
    void setRsaTokenKey(String pRsaTokenKey); 
    
    List<Long> getRmIdList(); 
    
    List<String> getUserTypes(); 
    
    
    String getFirstName(); 
    String getMiddleName(); 
    String getLastName(); 
    
    /**
     * Returns Object, so the caller casts to whatever type the given key holds.
     */
    Object getPreference(PreferenceKey pPrefKey); 
}
