/*
 * Authenticates users and keeps their login sessions through one shared handler built by
 * createInstance. The constructor reads password, captcha, cookie and second-factor settings from
 * the registry, then loads stored Success sessions into a distributed memory table named
 * LoginSession. Later lookups search that table by a key taken from headers, query parameters or
 * cookies. A browser's login state (salt, captcha, failed count, chosen questions, OTP) lives in a
 * LoginContextBean in the HTTP session: getUserLoginDetails prepares it, login checks the password
 * and second factor and stores the outcome, and loginAndReturnMap shapes the reply. Recovery,
 * password policy, security settings and request OTPs reuse the same user source and DAOs.
 */
package com.meltara.commonn;

import com.meltara.common.base.DefaultAuthenticator2FA;
import com.meltara.common.base.ITokenBasedOtpAuthenticator;
import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBException;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.messaging.EmailSender;
import com.meltara.common.messaging.SMSSender;
import com.meltara.common.registry.RefMasterHelper;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.common.user.bean.LoginContextBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.bean.BeanFieldMeta;
import com.meltara.commonn.bean.LoginBean;
import com.meltara.commonn.bean.LoginSessionBean;
import com.meltara.commonn.bean.PasswordChangeLogBean;
import com.meltara.commonn.bean.VerificationKeyBean;
import com.meltara.commonn.bean.VerificationOtpBean;
import com.meltara.commonn.user.AccessControlHelper;
import com.meltara.commonn.user.bean.IAppUserBean;

import groovy.json.JsonSlurper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.container.ContainerRequestContext;

import nl.captcha.Captcha;
import nl.captcha.backgrounds.TransparentBackgroundProducer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Normally reached through createInstance and getInstance. The constructor is public so that a
 * subclass can be passed to the three-argument createInstance, which looks for a constructor
 * taking exactly (IUserDataSource, Connection).
 */
public class AuthenticationHandler {

	private static final Logger logger = LoggerFactory.getLogger(AuthenticationHandler.class);
	
	/**
	 * Yes. {@value}
	 */
	public static final String YES = "Y";
	/**
	 * No. {@value}
	 */
	public static final String NO = "N";
	/**
	 * First time login. {@value}
	 */
	public static final Long MODE_LOGIN = 0L;
	/**
	 * Get 2FA details after first factor authentication. {@value}
	 */
	public static final Long MODE_GET2FA = 1L;
	/**
	 * Forgot Password. {@value}
	 */
	public static final Long MODE_FORGOTPASSWORD = 2L;
	/**
	 * Forgot 2FA Questions. {@value}
	 */
	public static final Long MODE_FORGOT2FA = 3L;
	/**
	 * Http Session Attribute for Captcha. {@value}
	 */
	public static final String ATTRIB_CAPTCHA = "Captcha";
	/**
	 * HTTP session attribute holding the LoginContextBean. getLoginContextBean creates or replaces
	 * it, and destroyLoginContextBean removes it before invalidating the session.
	 */
	public static final String ATTRIB_LOGINCONTEXT = "loginContext";
	/**
	 * Captcha required flag Key in login response. {@value}
	 */
	public static final String KEY_CAPTCHA = "captcha";
	/**
	 * Salt Key Key in login success response. {@value}
	 */
	public static final String KEY_SALT = "salt";
	/**
	 * Question Key Key in login success response. {@value}
	 */
	public static final String KEY_QUESTIONS = "questions";
	/**
	 * Question Code Key Key in login success response. {@value}
	 */
	public static final String KEY_QUESTIONCODE = "questionCode";
	/**
	 * Question Key in login success response. {@value}
	 */
	public static final String KEY_QUESTION = "question";
	/**
	 * Question Settings Missing in login success response. {@value}
	 */
	public static final String KEY_2FASETTINGMISSING = "quesMissing";
	/**
	 * Login Status Key in login success response. {@value}
	 */
	public static final String KEY_STATUS = "status";
	/**
	 * Login Reason Key in login success response. {@value}
	 */
	public static final String KEY_REASON = "reason";
	/**
	 * Login Server Time Key in login success response. {@value}
	 */
	public static final String KEY_SERVERTIME = "serverTime";
	/**
	 * Login Last Login Key in login success response. {@value}
	 */
	public static final String KEY_LASTLOGIN = "lastLogin";
	/**
	 * Login Domain Key in login success response. {@value}
	 */
	public static final String KEY_DOMAIN = "domain";
	/**
	 * Login LoginId Key in login success response. {@value}
	 */
	public static final String KEY_LOGIN = "login";
	/**
	 * Login First Name Key in login success response. {@value}
	 */
	public static final String KEY_FIRSTNAME = "firstName";
	/**
	 * Login Middle Name Key in login success response. {@value}
	 */
	public static final String KEY_MIDDLENAME = "middleName";
	/**
	 * Login Last Name Key in login success response. {@value}
	 */
	public static final String KEY_LASTNAME = "lastName";
	/**
	 * Login Menu Key in login success response. {@value}
	 */
	public static final String KEY_MENU = "menu";
	/**
	 * Login Security Key Map Key in login success response. {@value}
	 */
	public static final String KEY_SECKEYS = "secKeys";
	/**
	 * Login Resource Group Key Map Key in login success response. {@value}
	 */
	public static final String KEY_RESOURCEGROUP = "resourceGroup";
	/**
	 * User Security Settings Database Id. {@value}
	 */
	public static final String KEY_ID = "id";
	/**
	 * Enable Server Verification for user security settings. {@value}
	 */
	public static final String KEY_ENABLESERVERVERIFICATION = "enableServerVerification";
	/**
	 * Security Settings Secret Text for server verification. {@value}
	 */
	public static final String KEY_SECRETTEXT = "secretText";
	/**
	 * Security Settings Secret Image for server verification. {@value}
	 */
	public static final String KEY_SECRETIMAGE = "secretImage";
	/**
	 * Enable 2FA Questions for user security settings. {@value}
	 */
	public static final String KEY_ENABLE2FAQUESTIONS = "enable2FAQuestions";
	/**
	 * Security Settings secret text questions for data based verification. {@value}
	 */
	public static final String KEY_SECRETQUESTIONS = "secretQuestions";
	/**
	 * Security Settings secret text answers for data based verification. {@value}
	 */
	public static final String KEY_SECRETANSWERS = "secretAnswers";
	/**
	 * Enable OTP setting for user security settings. {@value}
	 */
	public static final String KEY_ENABLE2FAOTP = "enable2FAOtp";
	/**
	 * Security Settings OTP email list. {@value}
	 */
	public static final String KEY_OTPEMAIL = "otpEmail";
	/**
	 * Security Settings OTP mobile list. {@value}
	 */
	public static final String KEY_OTPMOBILE = "otpMobile";
	/**
	 * Enable Token setting for user security settings. {@value}
	 */
	public static final String KEY_ENABLE2FATOKEN = "enable2FAToken";
	/**
	 * Security Settings RSA Token Key. {@value}
	 */
	public static final String KEY_RSATOKENKEY = "rsaTokenKey";
	/**
	 * Maximum Failed Login Attempts Allowed. {@value}
	 */
	public static final String REGISTRY_MAX_FAILED_ATTEMPS = "server.login.maxfailedattempts";
	/**
	 * Days for password to expire. {@value}
	 */
	public static final String REGISTRY_PASSWORD_EXPIRY_PERIOD = "server.login.passwordexpiryperiod";
	/**
	 * Days before password expiry to start issuing warning. {@value}
	 */
	public static final String REGISTRY_PASSWORD_EXPIRY_WARN_PERIOD = "server.login.passwordexpirywarnperiod";
	/**
	 * Minimum Password Length. {@value}
	 */
	public static final String REGISTRY_PASSWORD_MIN_LENGTH = "server.login.passwordminlength";
	/**
	 * Maximum Password Length. {@value}
	 */
	public static final String REGISTRY_PASSWORD_MAX_LENGTH = "server.login.passwordmaxlength";
	/**
	 * Password Character Set. {@value}
	 */
	public static final String REGISTRY_PASSWORD_CHAR_SET = "server.login.passwordcharset";
	/**
	 * Password Super Set. {@value}
	 */
	public static final String REGISTRY_PASSWORD_CHAR_SUPERSET = "server.login.passwordsupercharset";
	/**
	 * Remember Previous Passwords to prevent reusing. {@value}
	 */
	public static final String REGISTRY_PASSWORD_REMEMBER_COUNT = "server.login.rememberpasswords";
	/**
	 * No of 2FA question minimum, maximum and server verification flag. {@value}
	 */
	public static final String REGISTRY_QUESTIONCOUNTS = "server.login.questioncounts";
	/**
	 * Whether to enable 2FA questions on login. {@value}
	 */
	public static final String REGISTRY_2FA_QUESTIONS = "server.login.2faquestions";
	/**
	 * Whether to enable 2FA questions on for password recovery. {@value}
	 */
	public static final String REGISTRY_PASSWORDRECOVERY_QUESTIONS = "server.login.passwordrecoveryquestions";
	/**
	 * Whether to enable 2FA. {@value}
	 */
	public static final String ATTRIBUTE_ENABLE = "enable";
	/**
	 * Whether to make questions mandatory. {@value}
	 */
	public static final String ATTRIBUTE_MANDATORY = "mandatory";
	/**
	 * Minimum number of questions. {@value}
	 */
	public static final String ATTRIBUTE_MINCOUNT = "mincount";
	/**
	 * Maximum no of questions. {@value}
	 */
	public static final String ATTRIBUTE_MAXCOUNT = "maxcount";
	/**
	 * Number of questions to be prompted on login. {@value}
	 */
	public static final String ATTRIBUTE_PROMPTCOUNT = "promptcount";
	/**
	 * Whether to enable server side verification. {@value}
	 */
	public static final String ATTRIBUTE_ENABLESERVERVERIFICATION = "enableserververification";
	/**
	 * OTP settings. {@value}
	 */
	public static final String REGISTRY_2FA_OTP = "server.login.2faotp";
	/**
	 * Length of the OTP. {@value}
	 */
	public static final String ATTRIBUTE_OTPLENGTH = "otplength";
	/**
	 * Expiry in minutes for the OTP. {@value}
	 */
	public static final String ATTRIBUTE_OTPEXPIRYMINUTES = "otpexpiryminutes";
	/**
	 * Whether to send OTP through email. {@value}
	 */
	public static final String ATTRIBUTE_OTPEMAIL = "otpemail";
	/**
	 * Whether to send OTP through sms. {@value}
	 */
	public static final String ATTRIBUTE_OTPSMS = "otpsms";
	/**
	 * Sleep time in minutes for resending OTP. {@value}
	 */
	public static final String ATTRIBUTE_OTPRESENDSLEEPMINUTES = "otpresendsleepminutes";
	/**
	 * Maximum number of times OTP can be resent. {@value}
	 */
	public static final String ATTRIBUTE_OTPRESENDMAXCOUNT = "otpresendmaxcount";
	/**
	 * Token settings. {@value}
	 */
	public static final String REGISTRY_2FA_TOKEN= "server.login.2fatoken";
	/**
	 * Expiry in seconds for the Token. {@value}
	 */
	public static final String ATTRIBUTE_OTPEXPIRYSECONDS = "otpexpiryseconds";
	/**
	 * Algorithm used to generate the Password. {@value}
	 */
	public static final String ATTRIBUTE_OTPALGORITHM = "otpalgorithm";
	/**
	 * Issuer from Token. {@value}
	 */
	public static final String ATTRIBUTE_ISSUER = "otpissuer";
	/**
	 * Token 2fa Generator. {@value}
	 */
	public static final String ATTRIBUTE_AUTHCLASS = "otpauthimpl";
	/**
	 * Login Invalid Message: default: Invalid Login Id/Password {@value}
	 */
	public static final String REGISTRY_USERID_INVALID_MESSAGE = "server.login.logininvalid";
	/**
	 * Password Invalid Message: default: Invalid Login Id/Password {@value}
	 */
	public static final String REGISTRY_PASSWORD_INVALID_MESSAGE = "server.login.passwordinvalid";
	/**
	 * Old Login Id Invalid Message: default: Invalid Old Login Id/Password {@value}
	 */
	public static final String REGISTRY_OLD_USERID_INVALID_MESSAGE = "server.login.oldlogininvalid";
	/**
	 * Old Password Invalid Message: default: Invalid Old Login Id/Password {@value}
	 */
	public static final String REGISTRY_OLD_PASSWORD_INVALID_MESSAGE = "server.login.oldpasswordinvalid";
	/**
	 * Max login attempt message: default: User has been disabled due to incorrect login attempts {@value}
	 */
	public static final String REGISTRY_MAXATTEMPTS_MESSAGE = "server.login.maxfailedattemptsmessage";
	/**
	 * User disabled message: default: User has been disabled {@value}
	 */
	public static final String REGISTRY_USER_DISABLED_MESSAGE = "server.login.userdisabled";
	/**
	 * Message appended to text for password policy violation. {@value}
	 */
	public static final String REGISTRY_PASSWORDPOLICY_MESSAGE = "server.login.passwordpolicymessage";
	/**
	 * Memory loader. {@value}
	 */
	public static final String REGISTRY_MEMORYDBLOADER = "server.login.memoryloader";
	/**
	 * Whether to enable captcha. {@value}
	 */
	public static final String REGISTRY_ENABLECAPTCHA = "server.login.enablecaptcha";
	/**
	 * No of failed login attempts allowed before requiring captcha. {@value}
	 */
	public static final String REGISTRY_NOCAPTCHA_COUNT = "server.login.nocaptchacount";
	/**
	 * session timemout. {@value}
	 */
	public static final String REGISTRY_SESSION_TIMEOUT = "server.login.sessiontimeoutinseconds";
	/**
	 * Whether to use cookie. {@value}
	 */
	public static final String REGISTRY_USECOOKIE = "server.login.usecookie";
	/**
	 * Whether to set cookie as secure. {@value}
	 */
	public static final String REGISTRY_SECURECOOKIE = "server.login.securecookie";
	/**
	 * Whether to set cookie as http. {@value}
	 */
	public static final String REGISTRY_HTTPCOOKIE = "server.login.httpcookie";
	/**
	 * Whether to remember user. {@value}
	 */
	public static final String PARAM_REMEMBERUSER = "remember";
	/**
	 * Registry key read into enableGenericMessage; only the exact value Y turns it on.
	 */
	public static final String REGISTRY_GENERIC_MESSAGE = "server.login.genericmessage";

	/**
	 * Verification URL key type. {@value}
	 */
	public static final String VERKEY_FORGOTPASSWORD = "PASSWORD";
	/**
	 * Verification URL for Forgot 2FA Questions {@value}
	 */
	public static final String VERKEY_FORGOT2FA = "FORG2FA";
	/**
	 * Forgot 2FA Questions Resource Group {@value}
	 */
	public static final String RESOURCEGROUP_SECURITY = "SECURITY";
	/**
	 * OTP Question Code {@value}
	 */
	public static final String OTP_QUESTION_CODE = "QCODEOTP";
	/**
	 * OTP Verification template {@value}
	 */
	public static final String DEFAULT_OTP_VERIFICATION_TEMPLATE_PREFIX = "VerificationOtp";
	/**
	 * OTP Login Verification template {@value}
	 */
	public static final String TWO_FA_OTP_VERIFICATION_TEMPLATE = "2FALoginOTP";
	/**
	 * Token Question Code {@value}
	 */
	public static final String TOKEN_QUESTION_CODE = "QCODETOKEN";
	/**
	 * OTP Expiry Time in milliseconds: default is 20 minutes. {@value}
	 */
	public static final String REGISTRY_OTP_EXPIRY = "server.other.otpexpiry";
	/**
	 * MessageDigest type: default is MD5. {@value}
	 */
	public static final String MESSAGEDIGEST_MD5 = "MD5";
	/**
	 * Lifetime in milliseconds that generateOTP adds to the current time for request OTPs. The
	 * default 1200000 ms is 20 minutes (1200000 / 60000).
	 */
	private long defaultOtpExpiry;
	
	/**
	 * Single shared handler, assigned inside a class-level lock by either createInstance variant.
	 * getInstance returns null until one of them has run once.
	 */
	private static AuthenticationHandler theInstance;
	/**
	 * Generates token URIs and checks token answers. loadConfigs sets it to an instance of the
	 * registry-named class, or to DefaultAuthenticator2FA when no class is named. If the named
	 * class cannot be loaded on the first load, it stays null; validateAnswers then rejects token
	 * answers and generateTokenUri returns null.
	 */
	private ITokenBasedOtpAuthenticator tokenAuthenticator;
	/**
	 * Number of wrong codes verifyOTP tolerates per stored OTP. With 3, wrong entries seen at
	 * retry counts 0, 1 and 2 raise the count to 3 and return OtpRequiredException so the client
	 * may retry. The fourth wrong entry finds 3 and gets a plain "Invalid OTP" without being
	 * counted.
	 */
	private int maxRetryCount = 3;	

	/**
	 * Source and store of user beans, and receiver of session events through handleSession. Every
	 * lookup of a user by domain and login, and every user update, goes through it.
	 */
	private IUserDataSource userDataSource;

	/**
	 * Table access for login sessions, password history, emailed verification keys and request
	 * OTPs. The constructor creates all four before it reads the stored sessions.
	 */
	private GenericDAO<LoginSessionBean> loginSessionDAO;
	private GenericDAO<PasswordChangeLogBean> passwordChangeLogDAO;
	private GenericDAO<VerificationKeyBean> verificationKeyDAO;
	private GenericDAO<VerificationOtpBean> verificationOtpDAO;
	
	/**
	 * Password policy read by loadConfigs. getRandomPassword clamps its length into
	 * [passwordMinLength, passwordMaxLength], and validatePassword rejects passwords outside that
	 * inclusive range.
	 */
	private int passwordMinLength;
	private int passwordMaxLength;
	private int maxFailedLoginAttempts;
	/**
	 * How many of the newest history rows validatePassword compares a new password against, passed
	 * to the query as its row limit.
	 */
	private int rememberPasswords;
	/**
	 * Days after the last password change at which login reports PasswordExpired. The warning
	 * starts passwordExpiryWarnPeriod days earlier; with 14 and 3 it starts on day 11.
	 */
	private int passwordExpiryPeriod;
	private int passwordExpiryWarnPeriod;
	/**
	 * Extra allowed characters. When non-blank, validatePassword rejects any password character
	 * that is found neither here nor in any passwordCharSet group.
	 */
	private String passwordSuperSet;
	/**
	 * Character groups. validatePassword needs at least one character from each non-null group,
	 * and getRandomPassword draws from the groups in turn.
	 */
	private String passwordCharSet[];
	
	/**
	 * Failure messages. Each has a fixed fallback text when the registry has no value, except
	 * passwordPolicyMessage, which when set replaces every specific text in validatePassword.
	 */
	private String invalidLoginIdMessage;
	private String invalidPasswordMessage;
	private String invalidOldLoginIdMessage;
	private String invalidOldPasswordMessage;
	private String maxPassAttemptsMessage;
	private String userDisabledMessage;
	private String passwordPolicyMessage;
	
	/**
	 * Create One and only one instance of AuthenticationHandler.
	 * @param pUserDataSource
	 * @param pConnection
	 * @return Instance of AuthenticationHandler.
	 * @throws Exception
	 */
	public static AuthenticationHandler createInstance(IUserDataSource pUserDataSource, Connection pConnection)
			throws Exception {
		// Checked again inside the lock so that two threads which both saw null build only one
		// handler. Later calls ignore their arguments and return the existing instance.
		if (theInstance == null) {
			synchronized (AuthenticationHandler.class) {
				if (theInstance == null) {
					theInstance = new AuthenticationHandler(
							pUserDataSource, pConnection);
				}
			}
		}
		return theInstance;
	}
	
	/**
	 * Create One and only one instance of AuthenticationHandler.
	 * @param pUserDataSource
	 * @param pConnection
	 * @param pClass Override AuthenticationHandler.
	 * @return Instance of AuthenticationHandler.
	 * @throws Exception
	 */
	public static AuthenticationHandler createInstance(IUserDataSource pUserDataSource, Connection pConnection, Class pClass)
			throws Exception {
		if (theInstance == null) {
			synchronized (AuthenticationHandler.class) {
				if (theInstance == null) {
					// pClass must be this class or a subclass with a public (IUserDataSource,
					// Connection) constructor; otherwise reflection or the cast throws, and no
					// instance is stored.
					theInstance = (AuthenticationHandler)pClass.getDeclaredConstructor(IUserDataSource.class, Connection.class)
							.newInstance(pUserDataSource, pConnection);
				}
			}
		}
		return theInstance;
	}

	/**
	 * Get Instance of AuthenticationHandler.
	 * @return theInstance
	 */
	public static AuthenticationHandler getInstance() {
		// Null until a createInstance call has succeeded.
		return theInstance;
	}
	
	/**
	 * Captcha and cookie switches, each true only when its registry value is exactly Y.
	 */
	private boolean enableCaptcha = false;
	private boolean useCookie = false;
	private boolean secureCookie = false;
	private boolean httpCookie = false;
	/**
	 * Failed logins within one HTTP session before login sets the captcha flag. With the default
	 * 0, the very first failure already makes the next request need a captcha, because 1 >= 0.
	 */
	private int noCaptchaCount;
	private boolean enableGenericMessage = false;
	/**
	 * Seconds, default 1800 (30 * 60). Applied to restored and new login sessions, and used as the
	 * HTTP session inactivity limit in getCaptcha and getLoginContextBean.
	 */
	private int sessionTimeout;
	//2FA Security Questions.
	private int minQuestionCount;
	/**
	 * Bounds from the question counts registry structure, with defaults 0 and 999 when the
	 * structure or the attribute is absent.
	 */
	private int maxQuestionCount;
	/**
	 * Defaults to true, unlike the other switches. When on, getUserLoginDetails returns the user's
	 * secret text and image in login mode, and the settings methods expose and accept them.
	 */
	private boolean enableServerVerification;
	/**
	 * Question settings for login. A user's Yes preference can enable questions even when
	 * enable2FA is false (see get2FAFlags); mandatory2FA restricts logins with too few stored
	 * questions, and promptCount2FA (default 1) is how many are asked.
	 */
	private boolean enable2FA;
	private boolean mandatory2FA;
	private int promptCount2FA;
	//OTP.
	private boolean enableOtp;
	/**
	 * OTP settings: code length (default 4 digits), lifetime (15 minutes), minimum gap between
	 * sends (2 minutes) and maximum sends (5) per login context, plus the global email and SMS
	 * channel switches.
	 */
	private boolean mandatoryOtp;
	private boolean otpEmail;
	private boolean otpSms;
	private int otpLength;
	private int otpExpiryMinutes;
	private int otpResendSleepMinutes;
	private int otpResendMaxCount;
	//Token
	private int tokenLength;
	/**
	 * Token settings read from the token registry structure, with defaults of 6 for length and 30
	 * seconds for expiry.
	 */
	private int tokenExpirySeconds;
	private boolean enableToken;
	private boolean mandatoryToken;
	/**
	 * Defaults HmacSHA1 and "-" when the registry structure has no value.
	 */
	private String tokenAlgorithm;
	private String issuer;
	/**
	 * Class name of the token authenticator. Blank selects DefaultAuthenticator2FA in loadConfigs.
	 */
	private String authImplClass;
	//Forgot Password Questions.
	private boolean enableFP;
	/**
	 * Recovery question settings. get2FAFlags and appendQuestions use them in place of enable2FA,
	 * mandatory2FA and promptCount2FA when called with pForFP true.
	 */
	private boolean mandatoryFP;
	private int promptCountFP;
	/**
	 * One SecureRandom shared by salts, verification keys, request OTP keys, OTP codes and
	 * generated passwords.
	 */
	private SecureRandom random;

	/**
	 * Create an instance of Authentication handler.
	 * @param pUserDataSource
	 * @param pConnection
	 * @throws Exception
	 */
	public AuthenticationHandler(IUserDataSource pUserDataSource,
			Connection pConnection) throws Exception {
		this.userDataSource = pUserDataSource;
		// Configuration is read first because sessionTimeout is applied below to every session
		// restored from the database.
		loadConfigs();

		this.random = new SecureRandom();

		this.loginSessionDAO = new GenericDAO<>(LoginSessionBean.class);
		this.passwordChangeLogDAO = new GenericDAO<>(PasswordChangeLogBean.class);
		this.verificationKeyDAO = new GenericDAO<>(VerificationKeyBean.class);
		this.verificationOtpDAO = new GenericDAO<>(VerificationOtpBean.class);

		MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();

		// Load Login Sessions.
		MemoryTable lLoginSessionTable = new MemoryTable("LoginSession",
				LoginSessionBean.class);

		// Only rows stored with the Success status are loaded, so closed or failed sessions are
		// never placed in the memory table and their keys do not resolve.
		String lSql = new StringBuilder(
				"SELECT * FROM loginsessions WHERE LSStatus = ")
				.append(DBHelper.getInstance().formatString(
						LoginSessionBean.Status.Success.getCode())).toString();
		List<LoginSessionBean> lList = this.loginSessionDAO.findListFromSql(
				pConnection, lSql, -1);
		// Each restored session gets the current sessionTimeout, whatever timeout was in effect
		// when it was created.
		for (LoginSessionBean lLoginSessionBean : lList) {
			lLoginSessionBean.setSessionTimeoutSeconds(this.sessionTimeout);
		}
		// Id and session key are unique indexes; the user-id index is not unique, so it can match
		// several rows. login reads and deletes a user's rows through LSAuId, logout deletes
		// through LSId, and getLoginSessionBean looks up through LSSessionKey.
		lLoginSessionTable.addIndex("LSId", true, new int[] { LoginSessionBean.idx_Id });
		lLoginSessionTable.addIndex("LSAuId", false,	new int[] { LoginSessionBean.idx_AuId });
		lLoginSessionTable.addIndex("LSSessionKey", true, new int[] { LoginSessionBean.idx_SessionKey });
		lLoginSessionTable.addRows(lList);
		// Registered under the name LoginSession, which every later getTable, selectRowForUpdate,
		// deleteRow and addRow call uses.
		lMemoryDBManager.addDistributedTable(lLoginSessionTable, true);
	}

	/**
	 * Load Configs.
	 */
	public void loadConfigs() {
		// Read Registry Configurations.
		RegistryHelper lRegistryHelper = RegistryHelper.getInstance();

		// Can be called again to re-read settings, since it overwrites every field it sets.
		// Boolean switches here are on only for the exact string Y; any other value or a missing
		// key leaves them off.
		this.enableCaptcha = YES.equals(lRegistryHelper
				.getString(REGISTRY_ENABLECAPTCHA));
		this.useCookie = YES.equals(lRegistryHelper
				.getString(REGISTRY_USECOOKIE));
		this.secureCookie = YES.equals(lRegistryHelper
				.getString(REGISTRY_SECURECOOKIE));
		this.httpCookie = YES.equals(lRegistryHelper
				.getString(REGISTRY_HTTPCOOKIE));
		// Each numeric setting falls back to the value after the colon when the registry has no
		// value, and otherwise truncates the Long to int.
		this.noCaptchaCount  = lRegistryHelper.getLong(REGISTRY_NOCAPTCHA_COUNT) == null ? 0 : lRegistryHelper.getLong(REGISTRY_NOCAPTCHA_COUNT).intValue();
		// Default 30 * 60 = 1800 seconds.
		this.sessionTimeout = lRegistryHelper
				.getLong(REGISTRY_SESSION_TIMEOUT) == null ? 30 * 60 : lRegistryHelper
				.getLong(REGISTRY_SESSION_TIMEOUT).intValue();
		// Password ageing defaults: expire after 14 days and warn during the last 3.
		this.passwordExpiryPeriod = lRegistryHelper
				.getLong(REGISTRY_PASSWORD_EXPIRY_PERIOD) == null ? 14
				: lRegistryHelper.getLong(REGISTRY_PASSWORD_EXPIRY_PERIOD)
						.intValue();
		this.passwordExpiryWarnPeriod = lRegistryHelper
				.getLong(REGISTRY_PASSWORD_EXPIRY_WARN_PERIOD) == null ? 3
				: lRegistryHelper.getLong(REGISTRY_PASSWORD_EXPIRY_WARN_PERIOD)
						.intValue();
		// Length defaults are 6 to 12 characters, and the last 6 passwords are remembered.
		this.passwordMinLength = lRegistryHelper
				.getLong(REGISTRY_PASSWORD_MIN_LENGTH) == null ? 6
				: lRegistryHelper.getLong(REGISTRY_PASSWORD_MIN_LENGTH)
						.intValue();
		this.passwordMaxLength = lRegistryHelper
				.getLong(REGISTRY_PASSWORD_MAX_LENGTH) == null ? 12
				: lRegistryHelper.getLong(REGISTRY_PASSWORD_MAX_LENGTH)
						.intValue();
		this.rememberPasswords = lRegistryHelper
				.getLong(REGISTRY_PASSWORD_REMEMBER_COUNT) == null ? 6
				: lRegistryHelper.getLong(REGISTRY_PASSWORD_REMEMBER_COUNT)
						.intValue();

		// Default of 3 failed logins before the user is suspended.
		this.maxFailedLoginAttempts = lRegistryHelper
				.getLong(REGISTRY_MAX_FAILED_ATTEMPS) == null ? 3
				: lRegistryHelper.getLong(REGISTRY_MAX_FAILED_ATTEMPS)
						.intValue();

		// Structure values are cast directly, so numbers must arrive as Long and flags as Boolean;
		// a value of another type makes loadConfigs throw ClassCastException.
		HashMap lQuestionCounts = lRegistryHelper
				.getStructure(REGISTRY_QUESTIONCOUNTS);
		Object lValue = lQuestionCounts == null ? null : lQuestionCounts
				.get(ATTRIBUTE_MINCOUNT);
		this.minQuestionCount = lValue == null ? 0 : ((Long) lValue).intValue();
		lValue = lQuestionCounts == null ? null : lQuestionCounts
				.get(ATTRIBUTE_MAXCOUNT);
		this.maxQuestionCount = lValue == null ? 999 : ((Long) lValue)
				.intValue();
		lValue = lQuestionCounts == null ? null : lQuestionCounts
				.get(ATTRIBUTE_ENABLESERVERVERIFICATION);
		// Server verification stays on when the attribute is missing.
		this.enableServerVerification = lValue == null ? true
				: ((Boolean) lValue).booleanValue();

		// Login question settings: disabled and optional by default, asking 1 question.
		HashMap lQuestions = lRegistryHelper
				.getStructure(REGISTRY_2FA_QUESTIONS);
		lValue = lQuestions == null ? null : lQuestions.get(ATTRIBUTE_ENABLE);
		this.enable2FA = lValue == null ? false : ((Boolean) lValue)
				.booleanValue();
		lValue = lQuestions == null ? null : lQuestions
				.get(ATTRIBUTE_MANDATORY);
		this.mandatory2FA = lValue == null ? false : ((Boolean) lValue)
				.booleanValue();
		lValue = lQuestions == null ? null : lQuestions
				.get(ATTRIBUTE_PROMPTCOUNT);
		this.promptCount2FA = lValue == null ? 1 : ((Long) lValue).intValue();

		// OTP structure; each missing attribute keeps the default listed with the fields.
		HashMap l2faOtpSettings = lRegistryHelper.getStructure(REGISTRY_2FA_OTP);
		lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPLENGTH);
		this.otpLength = lValue == null ? 4 : ((Long) lValue).intValue();
		lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPEXPIRYMINUTES);
		this.otpExpiryMinutes = lValue == null ? 15 : ((Long) lValue).intValue();
		lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPRESENDSLEEPMINUTES);
		this.otpResendSleepMinutes = lValue == null ? 2 : ((Long) lValue).intValue();
		lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPRESENDMAXCOUNT);
		this.otpResendMaxCount = lValue == null ? 5 : ((Long) lValue).intValue();
		lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_ENABLE);
		this.enableOtp = lValue == null ? false : ((Boolean) lValue).booleanValue();
		lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_MANDATORY);
		this.mandatoryOtp = lValue == null ? false : ((Boolean) lValue).booleanValue();
		lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPEMAIL);
		this.otpEmail = lValue == null ? false : ((Boolean) lValue).booleanValue();
		lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPSMS);
		this.otpSms = lValue == null ? false : ((Boolean) lValue).booleanValue();

		// Token structure. Its length uses the same otplength attribute name as the OTP structure,
		// but it is read from the token entry.
		HashMap l2faTokenSettings = lRegistryHelper.getStructure(REGISTRY_2FA_TOKEN);
		lValue = l2faTokenSettings == null ? null : l2faTokenSettings.get(ATTRIBUTE_OTPLENGTH);
		this.tokenLength = lValue == null ? 6 : ((Long) lValue).intValue();
		lValue = l2faTokenSettings == null ? null : l2faTokenSettings.get(ATTRIBUTE_OTPEXPIRYSECONDS);
		this.tokenExpirySeconds = lValue == null ? 30 : ((Long) lValue).intValue();
		lValue = l2faTokenSettings == null ? null : l2faTokenSettings.get(ATTRIBUTE_ENABLE);
		this.enableToken = lValue == null ? false : ((Boolean) lValue).booleanValue();
		lValue = l2faTokenSettings == null ? null : l2faTokenSettings.get(ATTRIBUTE_MANDATORY);
		this.mandatoryToken = lValue == null ? false : ((Boolean) lValue).booleanValue();
		lValue = l2faTokenSettings == null ? null : l2faTokenSettings.get(ATTRIBUTE_OTPALGORITHM);
		this.tokenAlgorithm = lValue == null ? "HmacSHA1" : (String)lValue;
		lValue = l2faTokenSettings == null ? null : l2faTokenSettings.get(ATTRIBUTE_ISSUER);
		this.issuer = lValue == null ? "-" : (String)lValue;
		lValue = l2faTokenSettings == null ? null : l2faTokenSettings.get(ATTRIBUTE_AUTHCLASS);
		this.authImplClass = lValue == null ? "" : (String)lValue;
        // A named class must have a no-argument constructor and implement
        // ITokenBasedOtpAuthenticator. Load failures are logged, and tokenAuthenticator keeps
        // whatever value it had.
        if (StringUtils.isNotBlank(authImplClass)) {
           try {
                Class lClass = Class.forName(authImplClass);
                this.tokenAuthenticator = (ITokenBasedOtpAuthenticator) lClass.newInstance();
		    } catch (ClassNotFoundException exception) {
                logger.error("FATAL", exception);
		    } catch (IllegalAccessException exception) {
                logger.error("FATAL", exception);
            } catch (InstantiationException exception) {
                logger.error("FATAL", exception);
            }
        } else {
            this.tokenAuthenticator = new DefaultAuthenticator2FA();
        }
		// The recovery structure reuses the lQuestions variable and the same enable, mandatory and
		// promptcount attribute names as the login questions.
		lQuestions = lRegistryHelper
				.getStructure(REGISTRY_PASSWORDRECOVERY_QUESTIONS);
		lValue = lQuestions == null ? null : lQuestions.get(ATTRIBUTE_ENABLE);
		this.enableFP = lValue == null ? false : ((Boolean) lValue)
				.booleanValue();
		lValue = lQuestions == null ? null : lQuestions
				.get(ATTRIBUTE_MANDATORY);
		this.mandatoryFP = lValue == null ? false : ((Boolean) lValue)
				.booleanValue();
		lValue = lQuestions == null ? null : lQuestions
				.get(ATTRIBUTE_PROMPTCOUNT);
		this.promptCountFP = lValue == null ? 1 : ((Long) lValue).intValue();

		// Superset is a single string, while the character set is a list of groups; either may be
		// null.
		this.passwordSuperSet = lRegistryHelper
				.getString(REGISTRY_PASSWORD_CHAR_SUPERSET);
		this.passwordCharSet = lRegistryHelper
				.getStringList(REGISTRY_PASSWORD_CHAR_SET);

		// Each message falls back to a fixed text; the login-id and password messages share the
		// same text, so the reply does not reveal which of the two was wrong.
		this.invalidLoginIdMessage = lRegistryHelper
				.getString(REGISTRY_USERID_INVALID_MESSAGE);
		if (this.invalidLoginIdMessage == null) {
			this.invalidLoginIdMessage = "Invalid Login Id/Password";
		}
		this.invalidPasswordMessage = lRegistryHelper
				.getString(REGISTRY_PASSWORD_INVALID_MESSAGE);
		if (this.invalidPasswordMessage == null) {
			this.invalidPasswordMessage = "Invalid Login Id/Password";
		}
		this.invalidOldLoginIdMessage = lRegistryHelper
				.getString(REGISTRY_OLD_USERID_INVALID_MESSAGE);
		if (this.invalidOldLoginIdMessage == null) {
			this.invalidOldLoginIdMessage = "Invalid Old Login Id/Password";
		}
		this.invalidOldPasswordMessage = lRegistryHelper
				.getString(REGISTRY_OLD_PASSWORD_INVALID_MESSAGE);
		if (this.invalidOldPasswordMessage == null) {
			this.invalidOldPasswordMessage = "Invalid Old Login Id/Password";
		}
		this.maxPassAttemptsMessage = lRegistryHelper
				.getString(REGISTRY_MAXATTEMPTS_MESSAGE);
		if (this.maxPassAttemptsMessage == null) {
			this.maxPassAttemptsMessage = "User has been disabled due to incorrect login attempts";
		}
		this.userDisabledMessage = lRegistryHelper
				.getString(REGISTRY_USER_DISABLED_MESSAGE);
		if (this.userDisabledMessage == null) {
			this.userDisabledMessage = "User has been disabled.";
		}
		// No fallback here. When absent, validatePassword keeps its specific messages.
		this.passwordPolicyMessage = lRegistryHelper
				.getString(REGISTRY_PASSWORDPOLICY_MESSAGE);
		this.enableGenericMessage = YES.equals(lRegistryHelper.getString(REGISTRY_GENERIC_MESSAGE));
		// Default 1200000 ms, that is 20 minutes.
		lValue = lRegistryHelper.getLong(REGISTRY_OTP_EXPIRY);
		this.defaultOtpExpiry = lValue == null ? 1200000L : ((Long)lValue).intValue();

	}

	/**
	 * Get login session bean for given request.
	 * @param pRequestCtx ContainerRequestContext.
	 * @return LoginSessionBean
	 * @throws Exception
	 */
	public LoginSessionBean getLoginSessionBean(ContainerRequestContext pRequestCtx) throws Exception {
		// Key lookup order: the loginKey header, then the first loginKey query parameter, then the
		// LoginKey cookie; the first non-blank value wins.
		String lLoginKey = pRequestCtx.getHeaderString("loginKey");
		if (StringUtils.isBlank(lLoginKey) && pRequestCtx.getUriInfo().getQueryParameters() != null) {
			List<String> lValueList = pRequestCtx.getUriInfo().getQueryParameters().get("loginKey");
			if (lValueList != null && lValueList.size() > 0) {
				lLoginKey = lValueList.get(0);
			}
		}
		if (StringUtils.isBlank(lLoginKey)) {
			Map<String, javax.ws.rs.core.Cookie> lMap = pRequestCtx.getCookies();
			if (lMap != null) {
				javax.ws.rs.core.Cookie lCookie = lMap.get("LoginKey");
				if (lCookie != null) {
					lLoginKey = lCookie.getValue();
				}
			}
		}
		// With a key, the memory table decides the session; without one, header credentials are
		// tried for a one-off session, which may also be null.
		if (StringUtils.isNotBlank(lLoginKey)) {
			return getLoginSessionBean(lLoginKey);
		}
		return getInstantLoginSessionBean(pRequestCtx);
	}

	/**
	 * Get login session bean for given request.
	 * @param pRequest HttpServletRequest.
	 * @return LoginSessionBean
	 * @throws Exception
	 */
	public LoginSessionBean getLoginSessionBean(HttpServletRequest pRequest)
			throws Exception {
		// Same order as the JAX-RS variant. getParameter covers both query string and form
		// parameters.
		String lLoginKey = pRequest.getHeader("loginKey");
		if (StringUtils.isBlank(lLoginKey)) {
			lLoginKey = pRequest.getParameter("loginKey");
		}
		if (StringUtils.isBlank(lLoginKey)) {
			Cookie[] lCookies = pRequest.getCookies();
			// getCookies returns null when the request has no cookies, hence the zero count.
			int lCookieCnt = (lCookies == null) ? 0 : lCookies.length;
			for (int lPtr = 0; lPtr < lCookieCnt; lPtr++) {
				if (lCookies[lPtr].getName().equals("LoginKey")) {
					lLoginKey = lCookies[lPtr].getValue();
					break;
				}
			}
		}
		if (StringUtils.isNotBlank(lLoginKey)) {
			return getLoginSessionBean(lLoginKey);
		}
		return getInstantLoginSessionBean(pRequest);
	}

	/**
	 * Get login session bean for given request with login key.
	 * @param pLoginKey
	 * @return LoginSessionBean
	 * @throws MemoryDBException
	 */
	public LoginSessionBean getLoginSessionBean(String pLoginKey)
			throws MemoryDBException {
		// A null key returns null without touching the memory table.
		if (pLoginKey == null) {
			return null;
		}
		MemoryTable lLoginSessionTable = MemoryDBManager.getInstance().getTable(
				"LoginSession");
		// The unique LSSessionKey index maps a key to at most one session row.
		return (LoginSessionBean) lLoginSessionTable.selectSingleRow(
				"LSSessionKey", new String[] { pLoginKey });
	}

	/**
	 * Get instant Login session bean from Context Request.
	 * @param pRequestCtx ContainerRequestContext
	 * @return LoginSessionBean
	 * @throws Exception
	 */
	public LoginSessionBean getInstantLoginSessionBean(ContainerRequestContext pRequestCtx)
			throws Exception {
		// Credentials come only from headers; a non-blank encPassword takes precedence over
		// password in the four-argument overload.
		String lDomain = pRequestCtx.getHeaderString("domain");
		String lLogin = pRequestCtx.getHeaderString("login");
		String lPassword = pRequestCtx.getHeaderString("password");
		String lEncPassword = pRequestCtx.getHeaderString("encPassword");
		return getInstantLoginSessionBean(lDomain, lLogin, lPassword, lEncPassword);
	}

	/**
	 * Get instant Login session bean from Http Request.
	 * @param pRequest HttpServletRequest
	 * @return LoginSessionBean
	 * @throws Exception
	 */
	public LoginSessionBean getInstantLoginSessionBean(HttpServletRequest pRequest)
			throws Exception {
		String lDomain = pRequest.getHeader("domain");
		String lLogin = pRequest.getHeader("login");
		String lPassword = pRequest.getHeader("password");
		String lEncPassword = pRequest.getHeader("encPassword");
		return getInstantLoginSessionBean(lDomain, lLogin, lPassword, lEncPassword);
	}
	
	/**
	 * Get instant Login session bean from login credentials.
	 * @param pDomain
	 * @param pLogin
	 * @param pPassword
	 * @param pEncPassword
	 * @return LoginSessionBean
	 * @throws Exception
	 */
	public LoginSessionBean getInstantLoginSessionBean(String pDomain, String pLogin, String pPassword, String pEncPassword)
			throws Exception {
		LoginSessionBean lLoginSessionBean = null;
		
		// Both domain and login must be non-blank; otherwise null is returned without any check.
		if (!StringUtils.isBlank(pDomain)
				&& !StringUtils.isBlank(pLogin)) {
			IAppUserBean lUserBean = this.userDataSource.getUserBean(null, pDomain, pLogin);
			if (lUserBean == null) {
				throw new CommonBusinessException(this.invalidLoginIdMessage);
			}
			// Always checks the first password without a salt; see checkPassword for the forms of
			// input that match.
			boolean lCheckPassword = checkPassword(lUserBean, StringUtils.isBlank(pEncPassword) ? pPassword : pEncPassword, 1, null);
	
			if (!lCheckPassword) {
				throw new CommonBusinessException(
						this.invalidPasswordMessage);
			}
			// The bean is built only in memory and is never stored. Its key is "^" followed by the
			// user id, so it never matches a UUID key issued by login.
			lLoginSessionBean = new LoginSessionBean();
			lLoginSessionBean.setAuId(lUserBean.getId());
			lLoginSessionBean.setStatus(LoginSessionBean.Status.Success);
			lLoginSessionBean.setSessionKey(new StringBuilder("^")
					.append(lUserBean.getId()).toString());
		}
		return lLoginSessionBean;
	}

	/**
	 * Get Logged in UserBean for given request.
	 * @param pRequest HttpServletRequest
	 * @return IAppUserBean
	 * @throws MemoryDBException
	 */
	public IAppUserBean getLoggedInUserBean(HttpServletRequest pRequest)
			throws MemoryDBException {
		LoginSessionBean lLoginSessionBean = null;
		// Any lookup failure, including wrong header credentials, is caught here and gives a null
		// user.
		try {
			lLoginSessionBean = getLoginSessionBean(pRequest);
		} catch (Exception exc) {
		}
		return getLoggedInUserBean(lLoginSessionBean);
	}

	/**
	 * Get Logged in UserBean for given LoginSessionBean.
	 * @param pLoginSessionBean LoginSessionBean.
	 * @return IAppUserBean
	 * @throws MemoryDBException
	 */
	public IAppUserBean getLoggedInUserBean(LoginSessionBean pLoginSessionBean)
			throws MemoryDBException {
		IAppUserBean lUserBean = null;
		if (pLoginSessionBean != null) {
			try {
				// Looks the user up by the session's user id; an exception is printed and yields
				// null.
				lUserBean = this.userDataSource.getUserBean(null,
						pLoginSessionBean.getAuId());
			} catch (Exception lException) {
				lException.printStackTrace();
			}
		}
		return lUserBean;
	}

	/**
	 * Get Login Key for given request.
	 * @param pRequest HttpServletRequest
	 * @return Session Key of logged in user of the request.
	 */
	public String getLoginKey(HttpServletRequest pRequest) {
		// Returns the resolved session's key; for header credentials this is the "^" key of the
		// in-memory bean.
		LoginSessionBean lLoginSessionBean = null;
		try {
			lLoginSessionBean = getLoginSessionBean(pRequest);
		} catch (Exception exc) {
		}
		return lLoginSessionBean == null ? null : lLoginSessionBean
				.getSessionKey();
	}

	/**
	 * Get Implementation of IUserDataSource
	 * @return IUserDataSource
	 */
	public IUserDataSource getUserDataSource() {
		return this.userDataSource;
	}

	/**
	 * Login for given User.
	 * @param pExecutionContext ExecutionContext
	 * @param pRequest HttpServletRequest
	 * @param pLoginBean LoginBean
	 * @param pLoginContextBean LoginContextBean
	 * @param pLoginResult Resultant Response
	 * @return (LoginSessionBean[] 0- Current LoginSessionBean, 1- Last LoginSession)
	 */
	public LoginSessionBean[] login(ExecutionContext pExecutionContext, HttpServletRequest pRequest, LoginBean pLoginBean, LoginContextBean pLoginContextBean, Map<String, Object> pLoginResult) {
		// Flow: captcha, user lookup and status, password plus either a 2FA decision (factor 1) or
		// answer checking (factor 2), optional password change, expiry checks, and finally a new
		// UUID key. Every failure ends in the catch block, and the finally block persists the
		// outcome.
		LoginSessionBean lLoginSessionBean = new LoginSessionBean();
		LoginSessionBean lLastLoginSessionBean = null;
		lLoginSessionBean.setMode(pLoginBean.getMode());
		lLoginSessionBean.setRequest(pRequest);
		String lSaltKey = null;
		String lCaptcha = null;
		// Failures counted per HTTP session through the login context, kept separate from the
		// user's stored failed count.
		int lFailedCountSession = 0;
		boolean lUserSuspended = false;
		PasswordChangeLogBean lPasswordChangeLogBean = null;
		IAppUserBean lUserBean = null;
		// Index 1 selects the first password; any other number selects the second.
		int lPasswordIndex = pLoginBean.getPasswordIndex() == null ? 1 : pLoginBean.getPasswordIndex().intValue();
		// A non-empty first new password turns this call into a password change made during login.
		boolean lChangePassword = StringUtils.isNotEmpty(pLoginBean.getNewPassword1());
		try {
			if (pLoginContextBean != null) {
				lSaltKey = pLoginContextBean.getSalt();
				lFailedCountSession = pLoginContextBean.getFailedCount();
				lCaptcha = pLoginContextBean.getCaptchaText();
			}
			// A captcha is checked only when the context holds captcha text, which
			// getLoginContextBean copies from the HTTP session only while the captcha flag is set.
			if (lCaptcha != null && !lCaptcha.equals(pLoginBean.getCaptcha())) {
				throw new CommonBusinessException("Mismatch in Captcha characters.");
			}
			lUserBean = this.userDataSource.getUserBean(pExecutionContext, pLoginBean.getDomain(), pLoginBean.getLogin());
			if (lUserBean == null) {
				throw new CommonBusinessException(this.invalidLoginIdMessage);
			}
			lLoginSessionBean.setAuId(lUserBean.getId());
			// Any status other than Active fails before the password is checked, with the user's
			// stored reason appended when present.
			if (lUserBean.getStatus() != IAppUserBean.Status.Active) {
				throw new CommonBusinessException(this.userDisabledMessage + " " + (lUserBean.getReason() == null ? "" : lUserBean.getReason()));
			}
			// With a salt in the login context, the client must send the salted form described in
			// checkPassword. A non-blank encPassword wins over password.
			boolean lCheckPassword = checkPassword(lUserBean, StringUtils.isBlank(pLoginBean.getEncPassword()) ? pLoginBean.getPassword() : pLoginBean.getEncPassword(),
					lPasswordIndex, lSaltKey);
			String l2FAFailMessage = null;
			boolean l2FAPending = false;
			// Factor defaults to 1. The first request checks the password and learns whether a
			// second factor is pending; a factor 2 request resends the password and carries the
			// answers.
			int lFactor = pLoginBean.getFactor() == null ? 1 : pLoginBean.getFactor().intValue();
			// Users with the APIUser preference set to Yes skip every second factor, so a correct
			// password goes straight to the expiry checks.
			if (lCheckPassword && !CommonAppConstants.Yes.Yes.equals(lUserBean.getPreference(IAppUserBean.PreferenceKey.APIUser))) {
				if (lFactor == 1) {
					// Factor 1 only decides whether 2FA is pending; the questions and OTP are
					// prepared further down by appendQuestions.
					boolean[] l2FAFlags = get2FAFlags(lUserBean, false);
					boolean lEnableQuestions = l2FAFlags[0];
					boolean lEnableOtp = l2FAFlags[1];
					boolean lEnableToken = l2FAFlags[2];
					if (lEnableQuestions || lEnableOtp || lEnableToken) {
						l2FAPending = true;
					}
				} else { //lFactor == 2
					try {
						// A wrong answer becomes l2FAFailMessage, so it counts as a failed attempt
						// below. When every asked factor matches, validateAnswers returns false,
						// which clears the pending flag.
						l2FAPending = validateAnswers(pLoginBean, lUserBean, false, pLoginContextBean);
					} catch (CommonBusinessException lException) {
						l2FAFailMessage = lException.getMessage();
					}
				}
			}
			// A wrong password or a wrong second-factor answer raises the failed count on the user
			// bean. When the count reaches the limit, the finally block writes the Suspended
			// status.
			if (!lCheckPassword || StringUtils.isNotBlank(l2FAFailMessage)) {
				String lMessage = null;
				if (!lCheckPassword) {
					lMessage = this.invalidPasswordMessage;
				} else {
					lMessage = l2FAFailMessage;
				}
				int lFailedCount = lUserBean.getFailedLoginCount() == null ? 0 : lUserBean.getFailedLoginCount().intValue();
				lFailedCount++;
				lUserBean.setFailedLoginCount(new Long(lFailedCount));
				// Example with maxFailedLoginAttempts 3: a stored count of 1 becomes 2, which is
				// below 3, so the message ends with ". You have 1 more attempts to login."; a
				// stored 2 becomes 3, which gives the max-attempts message and marks the user for
				// suspension.
				if (lFailedCount >= this.maxFailedLoginAttempts) {
					lMessage = this.maxPassAttemptsMessage;
					lUserSuspended = true;
				} else if (this.maxFailedLoginAttempts - lFailedCount < 10) {
					lMessage += new StringBuilder(". You have ").append(this.maxFailedLoginAttempts - lFailedCount).append(" more attempts to login.").toString();
				}
				throw new CommonBusinessException(lMessage);
			}
			// Both new passwords must match and pass validatePassword; the resulting log bean is
			// written in the finally block. If 2FA is still pending, the status below becomes
			// FirstFactorSuccess, and the finally block then writes nothing.
			if (lChangePassword) {
				if (!pLoginBean.getNewPassword1().equals(pLoginBean.getNewPassword2())) {
					throw new CommonBusinessException("New password does not match with re entered password");
				}
				lPasswordChangeLogBean = validatePassword(pLoginBean.getNewPassword1(), pExecutionContext.getConnection(), lUserBean, lPasswordIndex);
				lLoginSessionBean.setStatus(LoginSessionBean.Status.Success);
			}
			// An exception from the data source here fails the login before any session key is
			// issued.
			this.userDataSource.validateLogin(lUserBean, lLoginSessionBean);
			// Picks fresh questions and sends an OTP (pForceNew true), resets the per-session
			// captcha state, and adds questions, salt and flags to the result map.
			// pLoginContextBean must be non-null on this path.
			if (l2FAPending) {
				appendQuestions(lUserBean, false, pLoginContextBean, true);
				pLoginContextBean.setCaptcha(false);
				pLoginContextBean.setFailedCount(0);
				appendResponse(pLoginContextBean, pLoginResult);
			}
			// Expiry checks run only without a password change, and only when no second factor is
			// still to be asked or the user's 2FA settings are missing.
			if (!lChangePassword && (!l2FAPending || pLoginContextBean.isTwoFaSettingsMissing())) {
				Date lPasswordChangeDate = lUserBean.getPasswordUpdatedAt1();
				// A missing change date counts as already expired. Example with period 14 and
				// warning 3: 11 days since the change gives "Password will expire in 3 days", and
				// 14 or more gives PasswordExpired.
				int lDaysSincePasswordChange = lPasswordChangeDate == null ? this.passwordExpiryPeriod : CommonUtilities.getDayDiff(lPasswordChangeDate, new Date(System.currentTimeMillis()));
				// A forced change takes precedence over the date checks.
				if (lUserBean.getForcePasswordChange() == CommonAppConstants.YesNo.Yes) {
					lLoginSessionBean.setReason("Change Password");
					lLoginSessionBean.setStatus(LoginSessionBean.Status.PasswordExpired);
					lLoginSessionBean.setSessionKey(null);
				} else if (lDaysSincePasswordChange >= this.passwordExpiryPeriod) {
					lLoginSessionBean.setReason("Password expired.");
					lLoginSessionBean.setStatus(LoginSessionBean.Status.PasswordExpired);
					lLoginSessionBean.setSessionKey(null);
				} else if (lDaysSincePasswordChange >= this.passwordExpiryPeriod - this.passwordExpiryWarnPeriod) {
					lLoginSessionBean.setReason("Password will expire in " + (this.passwordExpiryPeriod - lDaysSincePasswordChange) + " days");
					lLoginSessionBean.setStatus(LoginSessionBean.Status.Success);
				} else {
					lLoginSessionBean.setStatus(LoginSessionBean.Status.Success);
				}
			}
			// FirstFactorSuccess tells loginAndReturnMap to return only the question data, and
			// tells the finally block not to store the session.
			if (l2FAPending && !pLoginContextBean.isTwoFaSettingsMissing()) {
				lLoginSessionBean.setStatus(LoginSessionBean.Status.FirstFactorSuccess);
			}
			// A restricted context, set when mandatory 2FA settings are incomplete, limits the
			// session to the SECURITY resource group.
			if (pLoginContextBean != null && pLoginContextBean.isRestrictedLogin()) {
				lLoginSessionBean.setRestrictedToGroup(RESOURCEGROUP_SECURITY);
			}
			lLoginSessionBean.setSessionTimeoutSeconds(this.sessionTimeout);
			// A random UUID becomes the session key, and the failed count and reason are cleared
			// on the user bean.
			lLoginSessionBean.setSessionKey(UUID.randomUUID().toString());
			lUserBean.setFailedLoginCount(new Long(0));
			lUserBean.setReason(null);
			// Only a full success destroys the login context and invalidates the HTTP session, so
			// the salt, captcha and questions of an unfinished login stay available for the next
			// step.
			if (pLoginContextBean != null && lLoginSessionBean.getStatus() == LoginSessionBean.Status.Success) {
				destroyLoginContextBean(pRequest, pLoginContextBean);
			}
		} catch (Exception lException) {
			// A user id of 0 is stored when the failure happened before a user was found.
			if (lLoginSessionBean.getAuId() == null) {
				lLoginSessionBean.setAuId(0L);
			}
			lLoginSessionBean.setStatus(LoginSessionBean.Status.Failed);
			lLoginSessionBean.setSessionKey(null);
			lLoginSessionBean.setReason(lException.getMessage());
			// Captcha escalation happens only when captcha is enabled and a servlet request is
			// present; API users never raise it.
			if (this.enableCaptcha && pRequest != null) {
				if (lUserBean == null || (!CommonAppConstants.Yes.Yes.equals(lUserBean.getPreference(IAppUserBean.PreferenceKey.APIUser)))) {
					lFailedCountSession++;
					if (pLoginContextBean != null) {
						pLoginContextBean.setFailedCount(lFailedCountSession);
					}
					// Once lFailedCountSession reaches noCaptchaCount, the next login request must
					// carry the captcha text.
					if (lFailedCountSession >= noCaptchaCount && pLoginContextBean != null) {
						pLoginContextBean.setCaptcha(true);
					}
				}
			}
		} finally {
			try {
				//Sessions that passed only the first factor are not recorded.
				if (lLoginSessionBean.getStatus() != LoginSessionBean.Status.FirstFactorSuccess) {
					// Autocommit is switched off so that the session row, any suspension or
					// password change, and the closing of earlier sessions are committed together
					// at the end; an exception rolls the execution context back instead.
					pExecutionContext.setAutoCommit(false);
					Connection lConnection = pExecutionContext.getConnection();
					MemoryDBConnection lMemoryDBConnection = null;
					// The id comes from the named unique number before handleSession runs, so the
					// data source sees the final id.
					Long lId = DBHelper.getInstance().getUniqueNumber(null, "loginsessions.id");
					lLoginSessionBean.setId(lId);
					this.userDataSource.handleSession(pExecutionContext, lLoginSessionBean);
					String lReason = lLoginSessionBean.getReason();
					// The stored reason is cut to 60 characters for the insert and restored
					// afterwards, so callers still see the full message. Example: a 75-character
					// message is stored as its first 60.
					if (lReason != null && lReason.length() > 60) {
						lLoginSessionBean.setReason(lReason.substring(0, 60));
					}
					lLoginSessionBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
					this.loginSessionDAO.insert(lConnection, lLoginSessionBean);
					lLoginSessionBean.setReason(lReason);
					//Update User.
					if (lUserSuspended || lPasswordChangeLogBean != null) {
						lMemoryDBConnection = pExecutionContext.getMemoryDBConnection();
						lUserBean = this.userDataSource.getUserBean(pExecutionContext, pLoginBean.getDomain(), pLoginBean.getLogin());
						if (lUserSuspended) {
							lUserBean.setStatus(IAppUserBean.Status.Suspended);
							this.userDataSource.updateUserBean(pExecutionContext, lUserBean, "status");
						}
						if (lPasswordChangeLogBean != null) {
							String lEncPassword = lPasswordChangeLogBean.getPassword();
							Timestamp lPasswordChangeTime = new Timestamp(System.currentTimeMillis());
							// Index 1 updates the first password and its time; any other index
							// updates the second.
							if (lPasswordIndex == 1) {
								lUserBean.setPassword1(lEncPassword);
								lUserBean.setPasswordUpdatedAt1(lPasswordChangeTime);
							} else {
								lUserBean.setPassword2(lEncPassword);
								lUserBean.setPasswordUpdatedAt2(lPasswordChangeTime);
							}
							// A completed change clears the forced-change flag, and the log row
							// records the user as creator.
							lUserBean.setForcePasswordChange(CommonAppConstants.YesNo.No);
							lPasswordChangeLogBean.setRecordCreator(lUserBean.getId());
							this.passwordChangeLogDAO.insert(lConnection, lPasswordChangeLogBean);
							this.userDataSource.updateUserBeanPassword(pExecutionContext, lUserBean, pLoginBean);
						}
					}
					// Failed attempts stay only in the database. Other stored outcomes remove the
					// user's rows from the memory table by user id and add this session in their
					// place.
					if (LoginSessionBean.Status.Failed != lLoginSessionBean.getStatus()) {
						lMemoryDBConnection = pExecutionContext.getMemoryDBConnection();
						Vector lOldRows = lMemoryDBConnection.selectRowForUpdate("LoginSession", "LSAuId", lLoginSessionBean);
						lMemoryDBConnection.deleteRow("LoginSession", "LSAuId", lLoginSessionBean);
						lMemoryDBConnection.addRow("LoginSession", lLoginSessionBean);
						LoginSessionBean lOldLoginSessionBean;
						// Earlier sessions of the user are marked Closed, and the newest of them
						// by creation time becomes the last-login result. Update errors on single
						// rows are ignored so the login still completes.
						for (int lPtr = 0; lOldRows != null && lPtr < lOldRows.size(); lPtr++) {
							lOldLoginSessionBean = (LoginSessionBean) lOldRows.get(lPtr);
							lOldLoginSessionBean.setStatus(LoginSessionBean.Status.Closed);
							lOldLoginSessionBean.setRecordUpdator(lUserBean.getId());
							lOldLoginSessionBean.setRecordUpdateTime(lLoginSessionBean.getRecordCreateTime());
							if (lLastLoginSessionBean == null || lLastLoginSessionBean.getRecordCreateTime().compareTo(lOldLoginSessionBean.getRecordCreateTime()) < 0) {
								lLastLoginSessionBean = lOldLoginSessionBean;
							}
							try {
								this.loginSessionDAO.update(lConnection, lOldLoginSessionBean, "update");
							} catch (Exception lException) {
							}
						}
						// With no earlier session in memory, the newest Success or Closed row from
						// the database, excluding this session, is used; the row limit of 1
						// fetches only that row.
						if (lLastLoginSessionBean == null) {
							String lSql = new StringBuilder("SELECT * FROM loginsessions WHERE LSAuId = ").append(lLoginSessionBean.getAuId())
									.append(" AND LSId != ").append(lLoginSessionBean.getId())
									.append(" AND LSStatus IN (")
									.append(DBHelper.getInstance().formatString(LoginSessionBean.Status.Success.getCode()))
									.append(",")
									.append(DBHelper.getInstance().formatString(LoginSessionBean.Status.Closed.getCode()))
									.append(") ORDER BY LSRecordCreateTime DESC")
									.toString();
							List<LoginSessionBean> lPreviousLogins = this.loginSessionDAO.findListFromSql(lConnection, lSql, 1);
							if (lPreviousLogins != null && lPreviousLogins.size() > 0) {
								lLastLoginSessionBean = lPreviousLogins.get(0);
							}
						}
					}
					pExecutionContext.commit();
				}
			} catch (Exception lException) {
				// Errors while persisting are logged and rolled back but not rethrown, so the
				// caller still receives the beans built in memory.
				logger.error("Error in finally", lException);
				try {
					pExecutionContext.rollback();
				} catch (Exception lException1) {
					logger.error("Error in login while rolling back", lException1);
				}
			}
		}
		// Index 0 is this attempt; index 1 is the previous session or null.
		return new LoginSessionBean[] { lLoginSessionBean, lLastLoginSessionBean };
	}

	/**
	 * Get Session Details
	 * @param pExecutionContext ExecutionContext
	 * @param pSessionKey Session Key String
	 * @return (LoginSessionBean[] 0- Current LoginSessionBean, 1- Last LoginSession)
	 * @throws Exception
	 */
	public LoginSessionBean[] getSessionDetails(ExecutionContext pExecutionContext, String pSessionKey) throws Exception {
		// Only the current session is filled; index 1 stays null, so loginAndReturnMap reports no
		// last login for key-based calls.
		LoginSessionBean lLoginSessionBean = getLoginSessionBean(pSessionKey);
		LoginSessionBean[] lList = new LoginSessionBean[2];
		lList[0] = lLoginSessionBean;
		return lList;
	}

	/**
	 * Append Respone Cookie and returns it back to client to be stored.
	 * @param pResponseMap Response Container Map <String, Object>
	 * @param pRequest HttpServletRequest
	 * @param pResponse HttpServletResponse
	 */
	public void appendResponse(Map<String, Object> pResponseMap, HttpServletRequest pRequest, HttpServletResponse pResponse) {
		// The loginKey is moved from the response body into a cookie only when cookies are enabled
		// and all three arguments are present; otherwise the key stays in the map.
		if (this.useCookie && pRequest != null && pResponse != null && pResponseMap != null) {
			String lSessionKey = (String)pResponseMap.remove("loginKey");
			if (StringUtils.isNotBlank(lSessionKey)) {
				Cookie lCookie = new Cookie("LoginKey", lSessionKey);
				// A negative max age keeps the cookie only for the browser session.
				lCookie.setMaxAge(-1);
				if (this.secureCookie) {
					lCookie.setSecure(true);
				}
				if (this.httpCookie) {
					lCookie.setHttpOnly(true);
				}
				// The context path is also used by logout when it clears the cookie, so both refer
				// to the same cookie.
				lCookie.setPath(pRequest.getContextPath());
				pResponse.addCookie(lCookie);
			}
		}
	}

	/**
	 * Login or get session details and return as a map to be returned to client.
	 * @param pExecutionContext ExecutionContext.
	 * @param pRequest HttpServletRequest. 
	 * @param pLoginBean LoginBean.
	 * @param pSessionKey Session Key.
	 * @return Map<String, Object>
	 * @throws Exception
	 */
	public Map<String, Object> loginAndReturnMap(ExecutionContext pExecutionContext, HttpServletRequest pRequest, LoginBean pLoginBean, String pSessionKey) throws Exception {
		Map<String, Object> lResult = new HashMap<String, Object>();
		LoginSessionBean[] lList = null;
		LoginContextBean lLoginContextBean = null;
		if (pLoginBean != null) {
			// The login context is bound to domain and login; a different pair replaces it while
			// keeping the captcha state (see getLoginContextBean).
			lLoginContextBean = getLoginContextBean(pRequest, pLoginBean.getDomain(), pLoginBean.getLogin());
			lList = login(pExecutionContext, pRequest, pLoginBean, lLoginContextBean, lResult);
		} else if (pSessionKey != null) {
			lList = getSessionDetails(pExecutionContext, pSessionKey);
		}
		if (lList != null && lList[0] != null) {
			LoginSessionBean lLoginSessionBean = lList[0];
			LoginSessionBean lPrevLoginSessionBean = lList[1];
			// For a pending second factor, the map already holds the questions, salt and flags
			// added by login, and no status is added.
			if (lLoginSessionBean.getStatus() == LoginSessionBean.Status.FirstFactorSuccess) {
				//Forward request to questions.
				return lResult;
			}
			// Status and reason are returned for every other outcome, including Failed and
			// PasswordExpired.
			lResult.put(KEY_STATUS, lLoginSessionBean.getStatus().getCode());
			lResult.put(KEY_REASON, lLoginSessionBean.getReason());
			if (lLoginContextBean != null && lLoginContextBean.isCaptcha()) {
				lResult.put(KEY_CAPTCHA, Boolean.TRUE);
			}
			// Session key, server time, last login, user names and menu are added only on Success.
			if (LoginSessionBean.Status.Success == lLoginSessionBean.getStatus()) {
				lResult.put("loginKey", lLoginSessionBean.getSessionKey());
				lResult.put(KEY_SERVERTIME, System.currentTimeMillis());
				if (lPrevLoginSessionBean != null) {
					// Last login is sent as epoch milliseconds of the previous session's creation
					// time.
					lResult.put(KEY_LASTLOGIN, lPrevLoginSessionBean
							.getRecordCreateTime().getTime());
				}
				IAppUserBean lUserBean = getLoggedInUserBean(lLoginSessionBean);
				if (lUserBean != null) {
					lResult.put(KEY_DOMAIN, lUserBean.getDomain());
					lResult.put(KEY_LOGIN, lUserBean.getLoginId());
					lResult.put(KEY_FIRSTNAME, lUserBean.getFirstName());
					lResult.put(KEY_MIDDLENAME, lUserBean.getMiddleName());
					lResult.put(KEY_LASTNAME, lUserBean.getLastName());
					// Restricted sessions get the resource group instead of the menu, and API
					// users get neither the menu nor the security keys.
					if (StringUtils.isBlank(lLoginSessionBean.getRestrictedToGroup())) {
						Object lApiUser = lUserBean.getPreference(IAppUserBean.PreferenceKey.APIUser);
						if (!CommonAppConstants.Yes.Yes.equals(lApiUser)) {
							Map<String, Object> lSecKeys = AccessControlHelper
									.getInstance().getSecurityKeyList(lUserBean);
							lResult.put(KEY_MENU, AccessControlHelper
									.getInstance().getMenuJson(lSecKeys));
							lResult.put(KEY_SECKEYS, lSecKeys);
						}
					} else {
						lResult.put(KEY_RESOURCEGROUP, lLoginSessionBean.getRestrictedToGroup());
					}
					// The data source may add its own entries to the same result map.
					this.userDataSource.appendUserInfo(pExecutionContext, lUserBean, lLoginSessionBean, lResult);
				}
			}
		} else {
			// Reached when no LoginBean was given and the session key is unknown or absent, or
			// when login returned nothing.
			throw new CommonBusinessException("Session does not exist.");
		}
		return lResult;
	}

	/**
	 * Logout current user.
	 * @param pExecutionContext ExecutionContext.
	 * @param pRequest HttpServletRequest.
	 * @param pResponse HttpServletResponse.
	 * @return Map<String, Object>
	 * @throws MemoryDBException
	 * @throws SQLException
	 */
	public Map<String, Object> logout(ExecutionContext pExecutionContext, HttpServletRequest pRequest, HttpServletResponse pResponse)
			throws MemoryDBException, SQLException {
		Map<String, Object> lResult = new HashMap<String, Object>();
		// Without a resolvable key nothing is done and an empty map is returned.
		String lLoginKey = getLoginKey(pRequest);
		if (lLoginKey != null) {
			Map<String, Object> lResponse = logout(pExecutionContext, lLoginKey);
			if (this.useCookie) {
				// Same name and path as the login cookie, with max age 0, which asks the browser
				// to delete it.
				Cookie lCookie = new Cookie("LoginKey", null);
				lCookie.setMaxAge(0);
				lCookie.setPath(pRequest.getContextPath());
				pResponse.addCookie(lCookie);
			}
			return lResponse;
		}
		return lResult;
	}

	/**
	 * Logout current user.
	 * @param pExecutionContext ExecutionContext.
	 * @param pLoginKey Login Session Key.
	 * @return Map<String, Object>
	 * @throws MemoryDBException
	 * @throws SQLException
	 */
	public Map<String, Object> logout(ExecutionContext pExecutionContext, String pLoginKey)
			throws MemoryDBException, SQLException {
		Map<String, Object> lResult = new HashMap<String, Object>();
		LoginSessionBean lLoginSessionBean = getLoginSessionBean(pLoginKey);
		ExecutionContext lExecutionContext = pExecutionContext;
		try {
			// Without a caller context, a private one is created here, committed or rolled back,
			// and disposed in the finally block; a caller's context is left to the caller.
			if (pExecutionContext == null) {
				lExecutionContext = new ExecutionContext(null);
				lExecutionContext.setAutoCommit(false);
			}			
			if (lLoginSessionBean == null) {
				logger.warn("Logout failed. Session key not found {}", pLoginKey);
			} else {
				lLoginSessionBean.setStatus(LoginSessionBean.Status.Closed);
				lLoginSessionBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
				// Closed in the database first, then removed from the memory table by id, so later
				// requests with this key no longer resolve.
				this.loginSessionDAO.update(lExecutionContext.getConnection(), lLoginSessionBean, "update");
				lExecutionContext.getMemoryDBConnection().deleteRow("LoginSession", "LSId", lLoginSessionBean);
				lResult.put(KEY_STATUS, lLoginSessionBean.getStatus().getCode());
				this.userDataSource.handleSession(lExecutionContext, lLoginSessionBean);
			}
			if (pExecutionContext == null) {
				lExecutionContext.commit();
			}
		} catch (Exception lException) {
			if (pExecutionContext == null) {
				lExecutionContext.rollback();
			}
		} finally {
			try {
				if (pExecutionContext == null && lExecutionContext != null) {
					lExecutionContext.dispose();
				}
			} catch (Exception lException) {
			}
		}
		return lResult;
	}

	/**
	 * Get Captcha as byte array.
	 * @param pRequest HttpServletRequest.
	 * @param pForce Whether to create a new session if none exists.
	 * @return byte[]
	 * @throws IOException
	 * @throws CommonValidationException
	 */
	public byte[] getCaptcha(HttpServletRequest pRequest, boolean pForce)
			throws IOException, CommonValidationException {
		// With pForce false an existing HTTP session is required. The answer is stored in that
		// session, and getLoginContextBean copies it into the login context while a captcha is
		// required.
		HttpSession lSession = pRequest.getSession(pForce);
		if (lSession == null) {
			throw new CommonValidationException("Session does not exist.");
		}
		lSession.setMaxInactiveInterval(this.sessionTimeout);

		// A 150 by 45 pixel image with text, a transparent background and noise, encoded as PNG.
		int lWidth = 150;
		int lHeight = 45;
		Captcha lCaptcha = new Captcha.Builder(lWidth, lHeight)
				.addText()
				.addBackground(new TransparentBackgroundProducer())
				.addNoise().build();
		ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
		ImageIO.write(lCaptcha.getImage(), "png", lByteArrayOutputStream);
		lByteArrayOutputStream.close();

		// Each call replaces the stored answer, so only the text of the most recently served image
		// matches.
		lSession.setAttribute(ATTRIB_CAPTCHA, lCaptcha.getAnswer());

		return lByteArrayOutputStream.toByteArray();
	}
	
	/**
	 * Forgot password / Forgot 2FA Questions.
	 * @param pExecutionContext ExecutionContext.
	 * @param pRequest HttpServletRequest.
	 * @param pLoginBean LoginBean.
	 * @param p2FaFlag Whether for Forgot 2FA.
	 * @return IAppUserBean.
	 * @throws Exception
	 */
	public IAppUserBean forgotPassword2fa(ExecutionContext pExecutionContext, HttpServletRequest pRequest, LoginBean pLoginBean, boolean p2FaFlag) throws Exception {
		// A captcha is always required on this path; getUserLoginDetails sets the captcha flag for
		// both forgot modes, and without stored captcha text the request fails.
		LoginContextBean lLoginContextBean = getLoginContextBean(pRequest, pLoginBean.getDomain(), pLoginBean.getLogin());
		String lCaptcha = null;
		if (lLoginContextBean != null) {
			lCaptcha = lLoginContextBean.getCaptchaText();
		}
		if (StringUtils.isEmpty(lCaptcha)) {
			throw new CommonBusinessException("Captcha not available");
		}
		if (!lCaptcha.equals(pLoginBean.getCaptcha())) {
			throw new CommonBusinessException("Mismatch in Captcha characters.");
		}

		IAppUserBean lUserBean = this.userDataSource.getUserBean(pExecutionContext, pLoginBean.getDomain(), pLoginBean.getLogin());
		if (lUserBean == null) {
			throw new CommonBusinessException("Invalid login id");
		}
		// Only Disabled blocks the request; a Suspended user can still ask for a key, and
		// resetPassword2FA reactivates them.
		if (lUserBean.getStatus().equals(IAppUserBean.Status.Disabled)) {
			throw new CommonBusinessException("User Disabled");
		}
		if (StringUtils.isEmpty(lUserBean.getEmail())) {
			throw new CommonBusinessException("User does not have a registered email id");
		}

		// Forgot-2FA proves identity with the password, salted as in login. Forgot-password
		// instead requires the second-factor answers whenever any 2FA kind is enabled for the
		// user.
		if (p2FaFlag) {
			int lPasswordIndex = pLoginBean.getPasswordIndex() == null ? 1 : pLoginBean.getPasswordIndex().intValue();
			String lSaltKey = lLoginContextBean.getSalt();
			boolean lCheckPassword = checkPassword(lUserBean, StringUtils.isBlank(pLoginBean.getEncPassword()) ? pLoginBean.getPassword() : pLoginBean.getEncPassword(), lPasswordIndex, lSaltKey);
			if (!lCheckPassword) {
				throw new CommonBusinessException(this.invalidPasswordMessage);
			}
		} else {
			boolean[] l2FAFlags = get2FAFlags(lUserBean, false);
			boolean lEnableQuestions = l2FAFlags[0];
			boolean lEnableOtp = l2FAFlags[1];
			boolean lEnableToken = l2FAFlags[2];
			if (lEnableQuestions || lEnableOtp || lEnableToken) {
				validateAnswers(pLoginBean, lUserBean, true, lLoginContextBean);
			}
		}

		VerificationKeyBean lVerificationKeyBean = new VerificationKeyBean();
		// The secret key is the SHA hash of the login id followed by 130 random bits in base 32;
		// resetPassword2FA must receive exactly this value in the login bean's details.
		lVerificationKeyBean.setSecretKey(CommonUtilities.encryptSHA(lUserBean.getLoginId() + new BigInteger(130, this.random).toString(32)));
		lVerificationKeyBean.setType(p2FaFlag ? VERKEY_FORGOT2FA : VERKEY_FORGOTPASSWORD);
		lVerificationKeyBean.setParameters(lUserBean.getId().toString());
		// 24 * 3600 * 1000 = 86400000 ms, so the key expires one day after creation.
		lVerificationKeyBean.setExpiry(new Timestamp(System.currentTimeMillis() + 24 * 3600 * 1000));
		lVerificationKeyBean.setRecordCreator(lUserBean.getId());
		this.verificationKeyDAO.insert(pExecutionContext.getConnection(), lVerificationKeyBean);
		
		// The key bean's formatted fields plus the recipient and full name feed the email
		// template; middle and last names are added only when non-blank.
		Map<String, Object> lDataValues = BeanMetaFactory.getInstance().getBeanMeta(VerificationKeyBean.class).formatAsMap(lVerificationKeyBean);
		lDataValues.put("to", lUserBean.getEmail());
		StringBuilder lName = new StringBuilder();
		lName.append(lUserBean.getFirstName());
		if (StringUtils.isNotBlank(lUserBean.getMiddleName())) {
			lName.append(" ").append(lUserBean.getMiddleName());
		}
		if (StringUtils.isNotBlank(lUserBean.getLastName())) {
			lName.append(" ").append(lUserBean.getLastName());
		}
		lDataValues.put("name", lName.toString());
		// Forgot2FA.json or ForgotPassword.json is chosen by the same flag as the key type.
		EmailSender.getInstance().addMessage(p2FaFlag ? "Forgot2FA.json" : "ForgotPassword.json", lDataValues);
		if (lLoginContextBean != null) {
			// The login context is destroyed so the used captcha and salt cannot be reused.
			destroyLoginContextBean(pRequest, lLoginContextBean);
		}
		return lUserBean;
	}

	/**
	 * Reset password / Reset 2FA Questions.
	 * @param pExecutionContext ExecutionContext.
	 * @param pRequest HttpServletRequest.
	 * @param pLoginBean LoginBean.
	 * @param p2FaFlag Whether for Reset 2FA.
	 * @return IAppUserBean.
	 * @throws Exception
	 */
	public IAppUserBean resetPassword2FA(ExecutionContext pExecutionContext, HttpServletRequest pRequest, LoginBean pLoginBean, boolean p2FaFlag) throws Exception {
		Connection lConnection = pExecutionContext.getConnection();
		IAppUserBean lUserBean = this.userDataSource.getUserBean(pExecutionContext, pLoginBean.getDomain(), pLoginBean.getLogin());
		if (lUserBean == null) {
			throw new CommonBusinessException("Invalid login id");
		}
		if (lUserBean.getStatus().equals(IAppUserBean.Status.Disabled)) {
			throw new CommonBusinessException("User Disabled");
		}
		// The details field carries the secret key sent out by forgotPassword2fa.
		if (StringUtils.isEmpty(pLoginBean.getDetails())) {
			throw new CommonBusinessException("Missing secret key");
		}
		
		// The filter combines type, user id and secret key, so a key issued for the other type or
		// for another user does not match.
		VerificationKeyBean lFilterBean = new VerificationKeyBean();
		lFilterBean.setType(p2FaFlag ? VERKEY_FORGOT2FA : VERKEY_FORGOTPASSWORD);
		lFilterBean.setParameters(lUserBean.getId().toString());
		lFilterBean.setSecretKey(pLoginBean.getDetails());
		
		List<VerificationKeyBean> lList = this.verificationKeyDAO.findList(lConnection, lFilterBean, (String) null);
		if (lList == null || lList.size() == 0){
			// A missing key is reported as already used, because a successful reset deletes it at
			// the end.
			throw new CommonBusinessException("Reset link has already been used.");
		}
		
		VerificationKeyBean lVerificationKeyBean = lList.get(0);
		if (lVerificationKeyBean.getExpiry().getTime() < System.currentTimeMillis()){
			throw new CommonBusinessException("Reset link has expired.");
		}
		// A successful reset also lifts a suspension.
		if (lUserBean.getStatus() == IAppUserBean.Status.Suspended) {
			lUserBean.setStatus(IAppUserBean.Status.Active);
		}
		if (p2FaFlag) {
			// Resetting 2FA clears the secret text and image, questions and answers, OTP email and
			// mobile, and the token key together.
			lUserBean.setSecretText(null);
			lUserBean.setSecretImage(null);
			lUserBean.setSecretQuestions(null);
			lUserBean.setSecretAnswers(null);
			lUserBean.setOtpEmail(null);
			lUserBean.setOtpMobile(null);
			lUserBean.setRsaTokenKey(null);
			this.userDataSource.updateUserBean(pExecutionContext, lUserBean, "security");
		} else {
			int lPasswordIndex = pLoginBean.getPasswordIndex() == null ? 1 : pLoginBean.getPasswordIndex().intValue();
			// The same policy and history checks apply as for a change made during login.
			PasswordChangeLogBean lPasswordChangeLogBean = validatePassword(pLoginBean.getNewPassword1(), lConnection, lUserBean, lPasswordIndex);
			String lEncPassword = lPasswordChangeLogBean.getPassword();
			Timestamp lPasswordChangeTime = new Timestamp(System.currentTimeMillis());
			if (lPasswordIndex == 1) {
				lUserBean.setPassword1(lEncPassword);
				lUserBean.setPasswordUpdatedAt1(lPasswordChangeTime);
			} else {
				lUserBean.setPassword2(lEncPassword);
				lUserBean.setPasswordUpdatedAt2(lPasswordChangeTime);
			}
			lUserBean.setForcePasswordChange(CommonAppConstants.YesNo.No);
			lPasswordChangeLogBean.setRecordCreator(lUserBean.getId());
			this.passwordChangeLogDAO.insert(lConnection, lPasswordChangeLogBean);
			this.userDataSource.updateUserBean(pExecutionContext, lUserBean, "password");
		}
		// Deleted after the update, so each key works once.
		this.verificationKeyDAO.delete(lConnection, lVerificationKeyBean);
		return lUserBean;
	}

	private LoginContextBean getLoginContextBean(HttpServletRequest pRequest, String pDomain, String pLogin) {
		// No servlet request means no context; login then runs without salt, captcha or questions.
		if (pRequest == null) {
			return null;
		}
		LoginContextBean lLoginContextBean;
		// Creates the HTTP session when needed and renews its timeout on every call.
		HttpSession lHttpSession = pRequest.getSession(true);
		lHttpSession.setMaxInactiveInterval(this.sessionTimeout);
		lLoginContextBean = (LoginContextBean)lHttpSession.getAttribute(ATTRIB_LOGINCONTEXT);
		if (lLoginContextBean == null) {
			lLoginContextBean = new LoginContextBean(pDomain, pLogin);
			lHttpSession.setAttribute(ATTRIB_LOGINCONTEXT, lLoginContextBean);
		} else if(!pDomain.equals(lLoginContextBean.getDomain()) || !pLogin.equals(lLoginContextBean.getLogin())) {
			logger.warn("Change in login context bean detected " + lLoginContextBean.getDomain() + "-" + lLoginContextBean.getLogin() + " <> " + pDomain + "-" + pLogin);
			LoginContextBean lNewLoginContextBean = new LoginContextBean(pDomain, pLogin);
			lNewLoginContextBean.setCaptcha(lLoginContextBean.isCaptcha());
			lNewLoginContextBean.setFailedCount(lLoginContextBean.getFailedCount());
			lHttpSession.setAttribute(ATTRIB_LOGINCONTEXT, lNewLoginContextBean);
			lLoginContextBean = lNewLoginContextBean;
		}
		// Captcha text is exposed only while a captcha is required; otherwise it is cleared so
		// login skips the check.
		if (lLoginContextBean.isCaptcha()) {
			lLoginContextBean.setCaptchaText((String)lHttpSession.getAttribute(ATTRIB_CAPTCHA));
		} else {
			lLoginContextBean.setCaptchaText(null);
		}
		return lLoginContextBean;
	}

	private void destroyLoginContextBean(HttpServletRequest pRequest, LoginContextBean pLoginContextBean) {
		// getSession(false) avoids creating a session only to destroy it; invalidating the session
		// also drops the stored captcha answer.
		HttpSession lHttpSession = pRequest.getSession(false);
		if (lHttpSession != null) {
			lHttpSession.removeAttribute(ATTRIB_LOGINCONTEXT);
			lHttpSession.invalidate();
		}
	}

	/**
	 * Check password for given user for particular password index.
	 * @param pUserBean IAppUserBean.
	 * @param pPassword String.
	 * @param pPasswordIndex Password Index.
	 * @param pSaltKey Salt Key.
	 * @return Whether the Password is valid.
	 */
	public boolean checkPassword(IAppUserBean pUserBean, String pPassword, int pPasswordIndex, String pSaltKey) {
		// Index 1 reads password1; any other value reads password2.
		String lDBPassword = pPasswordIndex == 1 ? pUserBean.getPassword1() : pUserBean.getPassword2();
		// Salted mode: the input must equal encrypt(stored value + salt), that is the SHA hash of
		// the stored password followed by the session salt. A null input matches only when the
		// user has no stored password.
		if (CommonUtilities.hasValue(pSaltKey)) {
			String lEncDBPassword = lDBPassword == null ? null : encrypt(lDBPassword + pSaltKey);
			return pPassword == null ? lEncDBPassword == null : pPassword.equals(lEncDBPassword);
		}
		// Unsalted mode: the input matches when its SHA hash equals the stored value or when it
		// equals the stored value itself; with no stored password, only a null input matches.
		String lEncInPassword = pPassword == null ? null : encrypt(pPassword);
		return lDBPassword == null ? lEncInPassword == null : (lDBPassword.equals(lEncInPassword) || lDBPassword.equals(pPassword));
	}

	/**
	 * Generate a random password adhering to registry policies.
	 * @param pLength Length of Password.
	 * @return Generated Random Password.
	 */
	public String getRandomPassword(int pLength) {
		// Example with limits 6 and 12: a request for 4 characters gives 6, and a request for 20
		// gives 12.
		if (pLength < this.passwordMinLength) {
			pLength = this.passwordMinLength;
		}
		if (pLength > this.passwordMaxLength) {
			pLength = this.passwordMaxLength;
		}
		// Character source: the configured groups, else the superset as one group, else a built-in
		// set.
		String[] lCharSet = this.passwordCharSet;
		if ((lCharSet == null || lCharSet.length == 0) && StringUtils.isNotEmpty(this.passwordSuperSet)) {
			lCharSet = new String[]{this.passwordSuperSet};
		}
		if (lCharSet == null || lCharSet.length == 0) {
			lCharSet = new String[]{"abcdefghijklmnopqrstuvwxyz1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ`~!@#$^*()_-+={}|\\[]:;,.?/"};
		}
		char[] lChars = new char[pLength];
		Random lRandom = this.random;
		int lPtr = 0;
		// Groups are visited round-robin, one random character from each, so any length at least
		// equal to the group count covers every group. Example: 3 groups and length 7 take groups
		// 1, 2, 3, 1, 2, 3, 1.
		while (lPtr < lChars.length) {
			for (int lSetPtr = 0; lSetPtr < lCharSet.length && lPtr < lChars.length; lSetPtr++) {
				lChars[lPtr++] = lCharSet[lSetPtr].charAt(lRandom.nextInt(lCharSet[lSetPtr].length()));
			}
		}
		//Shuffle
		char lChar;
		int lIdx1;
		int lIdx2;
		// Ten random swaps mix positions so that the group order is not fixed; both indexes may be
		// equal, in which case a swap changes nothing.
		for (lPtr = 0; lPtr < 10; lPtr++) {
			lIdx1 = lRandom.nextInt(pLength);
			lIdx2 = lRandom.nextInt(pLength);
			lChar = lChars[lIdx1];
			lChars[lIdx1] = lChars[lIdx2];
			lChars[lIdx2] = lChar;
		}
		return new String(lChars);
	}

	/**
	 * Validate new password with password policy. 
	 * @param pPassword String.
	 * @param pConnection Connection.
	 * @param pAppUserBean IAppUserBean.
	 * @param pPasswordIndex Password Index.
	 * @return PasswordChangeLogBean, or null when there is no user with an id.
	 * @throws SQLException
	 * @throws CommonBusinessException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	public PasswordChangeLogBean validatePassword(String pPassword, Connection pConnection, IAppUserBean pAppUserBean, int pPasswordIndex)
			throws SQLException, CommonBusinessException,
			InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		// pPassword must be non-null. Checks stop at the first failure in this order: length,
		// equality with domain or login id, allowed characters, one character per group, then
		// equality with the current and recent passwords.
		if (pPassword.length() < this.passwordMinLength) {
			// When the registry policy message is set, it replaces each specific message below.
			throw new CommonBusinessException(CommonUtilities.hasValue(this.passwordPolicyMessage)
					? this.passwordPolicyMessage
					: "Password should be minimum " + this.passwordMinLength + " characters");
		}
		if (pPassword.length() > this.passwordMaxLength) {
			throw new CommonBusinessException(CommonUtilities.hasValue(this.passwordPolicyMessage)
					? this.passwordPolicyMessage
					: "Password should be maximum " + this.passwordMaxLength + " characters");
		}
		if (pAppUserBean != null) {
			if (pPassword.equals(pAppUserBean.getDomain())) {
				throw new CommonBusinessException(CommonUtilities.hasValue(this.passwordPolicyMessage)
						? this.passwordPolicyMessage
						: "Password should not be same as the entity code");
			}
			if (pPassword.equals(pAppUserBean.getLoginId())) {
				throw new CommonBusinessException(CommonUtilities.hasValue(this.passwordPolicyMessage)
						? this.passwordPolicyMessage
						: "Password should not be same as the login id");
			}
		}
		String[] lCharSet = this.passwordCharSet;
		String lCharSuperSet = this.passwordSuperSet;
		int lPtr;
		int lCharPtr;
		// The allowed set is the superset plus every group. Without a superset no character is
		// rejected as invalid, and only the per-group rule applies.
		if (lCharSuperSet != null && lCharSuperSet.trim().length() > 0) {
			for (lPtr = 0; lCharSet != null && lPtr < lCharSet.length; lPtr++) {
				if (lCharSet[lPtr] != null) {
					lCharSuperSet += lCharSet[lPtr];
				}
			}
			for (lCharPtr = 0; lCharPtr < pPassword.length(); lCharPtr++) {
				if (lCharSuperSet.indexOf(pPassword.charAt(lCharPtr)) < 0) {
					throw new CommonBusinessException(CommonUtilities.hasValue(this.passwordPolicyMessage)
							? this.passwordPolicyMessage
							: "Invalid character in password : " + pPassword.charAt(lCharPtr));
				}
			}
		}
		boolean lFound;
		// Each non-null group needs at least one matching character. Example with groups "abc" and
		// "123": "ab12" passes, while "abcd" fails on the second group.
		for (lPtr = 0; lCharSet != null && lPtr < lCharSet.length; lPtr++) {
			if (lCharSet[lPtr] != null) {
				lFound = false;
				for (lCharPtr = 0; lCharPtr < pPassword.length() && !lFound; lCharPtr++) {
					lFound = lCharSet[lPtr].indexOf(pPassword.charAt(lCharPtr)) >= 0;
				}
				if (!lFound) {
					throw new CommonBusinessException(CommonUtilities.hasValue(this.passwordPolicyMessage)
							? this.passwordPolicyMessage
							: "Password should contain atleast one character from " + lCharSet[lPtr]);
				}
			}
		}
		String lEncPassword = encrypt(pPassword);
		if (pAppUserBean != null) {
			String lDBPassword = pPasswordIndex == 1 ? pAppUserBean.getPassword1() : pAppUserBean.getPassword2();
			// Compared only with the stored hash for the same password index.
			if (lEncPassword.equals(lDBPassword)) {
				throw new CommonBusinessException(
						"New Password should be different from Old Password");
			} else if (pAppUserBean.getId() != null) {
				StringBuilder lSql = new StringBuilder();
				// Newest rows first, for this user and password index, excluding rows with record
				// version 0, and limited to rememberPasswords rows.
				lSql.append("SELECT PCLPassword FROM passwordchangelog")
						.append(" WHERE  PCLAuId = ")
						.append(pAppUserBean.getId());
				lSql.append(" AND PCLType = ").append(pPasswordIndex)
						.append(" AND PCLRecordVersion > 0")
						.append(" ORDER BY PCLRecordCreateTime DESC");

				List<PasswordChangeLogBean> lLog = this.passwordChangeLogDAO
						.findListFromSql(pConnection, lSql.toString(),
								this.rememberPasswords);
				for (PasswordChangeLogBean lOldPasswordChangeLogBean : lLog) {
					if (lEncPassword.equals(lOldPasswordChangeLogBean
							.getPassword())) {
						throw new CommonBusinessException(
								new StringBuilder("Cannot use last ")
										.append(this.rememberPasswords)
										.append(" passwords").toString());
					}
				}
				// The log bean is not inserted here; the caller inserts it together with the user
				// update.
				PasswordChangeLogBean lPasswordChangeLogBean = new PasswordChangeLogBean();
				lPasswordChangeLogBean.setAuId(pAppUserBean.getId());
				lPasswordChangeLogBean.setType(Long.valueOf(pPasswordIndex));
				lPasswordChangeLogBean.setPassword(lEncPassword);
				return lPasswordChangeLogBean;
			}
		}
		return null;
	}

	/**
	 * Get questions for 2FA based on mode.
	 * @param pExecutionContext ExecutionContext.
	 * @param pRequest HttpServletRequest.
	 * @param pDomain String.
	 * @param pLoginId String.
	 * @param pMode MODE_LOGIN / MODE_GET2FA / MODE_FORGOTPASSWORD / MODE_FORGOT2FA
	 * @return Map<String, Object>.
	 * @throws Exception
	 */
	public Map<String, Object> getUserLoginDetails(ExecutionContext pExecutionContext, HttpServletRequest pRequest, String pDomain, String pLoginId, Long pMode) throws Exception {
		// Prepares the login context before a login or recovery step; an unknown user fails
		// immediately.
		IAppUserBean lUserBean = this.userDataSource.getUserBean(pExecutionContext, pDomain, pLoginId);
		if (lUserBean == null) {
			throw new CommonBusinessException("Invalid login id");
		}
		LoginContextBean lLoginContextBean = getLoginContextBean(pRequest, pDomain, pLoginId);
		if (AuthenticationHandler.MODE_LOGIN.equals(pMode)
			|| AuthenticationHandler.MODE_FORGOT2FA.equals(pMode)) { // 0- for initial login page. 3- when forgot 2fa clicked.
			// A fresh salt of 130 random bits in base 32 for login and forgot-2FA, both of which
			// then check a salted password.
			String lSaltKey = new BigInteger(130, random).toString(32);
			lLoginContextBean.setSalt(lSaltKey);
		}
		if (AuthenticationHandler.MODE_FORGOTPASSWORD.equals(pMode)
			|| AuthenticationHandler.MODE_FORGOT2FA.equals(pMode)) { // 2- for forgot password clicked. 3- forgot 2FA clicked.
			// Both forgot flows always require a captcha.
			lLoginContextBean.setCaptcha(true);
		}
		Object lApiUser = lUserBean.getPreference(IAppUserBean.PreferenceKey.APIUser);
		if (!CommonAppConstants.Yes.Yes.equals(lApiUser)) {
			if (AuthenticationHandler.MODE_FORGOTPASSWORD.equals(pMode)) { // 2- for forgot password clicked.
				// Forgot-password prepares the login second factor now with new picks. Mode 1
				// keeps the chosen questions and OTP, so calling it again only resends the same
				// OTP under the resend limits. Login and forgot-2FA clear earlier questions, OTP
				// and token so they are chosen again after the password step.
				appendQuestions(lUserBean, false, lLoginContextBean, true);
			} else if (AuthenticationHandler.MODE_GET2FA.equals(pMode)) { // For after first factor authentication
				appendQuestions(lUserBean, false, lLoginContextBean, false);
			} else { //MODE_LOGIN & MODE_FORGOT2FA
				lLoginContextBean.setQuestionAnswers(null); //Clear questions and answers
				lLoginContextBean.setOtp(null);
				lLoginContextBean.setToken(false);
			}
		}
		Map<String, Object> lResponseMap = new HashMap<String, Object>();
		appendResponse(lLoginContextBean, lResponseMap);
		// Secret text and image are returned only in mode 0 and only with server verification
		// enabled.
		if (AuthenticationHandler.MODE_LOGIN.equals(pMode) && this.enableServerVerification) {
			lResponseMap.put(KEY_SECRETTEXT, lUserBean.getSecretText());
			lResponseMap.put(KEY_SECRETIMAGE, lUserBean.getSecretImage());
		}
		return lResponseMap;
	}
	
	/**
	 * Fills the login context with the second factor: picks questions, generates and sends an OTP,
	 * marks token entry, and sets the settings-missing and restricted flags. It throws when
	 * recovery cannot continue or the OTP send rules refuse, and pForceNew replaces earlier
	 * questions and OTP.
	 */
	private void appendQuestions(IAppUserBean pUserBean, boolean pForFP, LoginContextBean pLoginContextBean, boolean pForceNew) throws Exception {
		boolean[] l2FAFlags = get2FAFlags(pUserBean, pForFP);
		boolean lEnableQuestions = l2FAFlags[0];
		boolean lEnableOtp = l2FAFlags[1];
		boolean lEnableToken = l2FAFlags[2];
		if (!lEnableOtp && !lEnableQuestions && !lEnableToken) {
			return;
		}
		// Both flags are recomputed on every call, starting from false.
		pLoginContextBean.setTwoFaSettingsMissing(false);
		pLoginContextBean.setRestrictedLogin(false);
		if (lEnableQuestions) {
			boolean lMandatory = pForFP ? this.mandatoryFP : this.mandatory2FA;
			int lPromptCount = pForFP ? this.promptCountFP : this.promptCount2FA;
			List<String> lSecretQuestions = pUserBean.getSecretQuestions();
			int lQuestionCount = lSecretQuestions == null ? 0 : lSecretQuestions.size();
			// Fewer stored questions than the prompt count means settings are missing. Login
			// continues with the flag set, and restricted when mandatory; recovery stops when
			// questions are mandatory or the user has no email.
			if (lQuestionCount < lPromptCount) {
				if (pForFP) {
					if (lMandatory) {
						throw new CommonBusinessException("Password recovery question not set. Please contact administrator to recover your password.");
					}
					if (StringUtils.isEmpty(pUserBean.getEmail())) {
						throw new CommonBusinessException("User does not have a registered email id");
					}
				}
				pLoginContextBean.setTwoFaSettingsMissing(true);
				if (lMandatory) {
					pLoginContextBean.setRestrictedLogin(true);
				}
			} else {
				// Questions are picked when forced or when none are held; a prompt count of 0 asks
				// none.
				if (lPromptCount > 0 && (pForceNew || pLoginContextBean.getQuestionAnswers() == null || pLoginContextBean.getQuestionAnswers().size() == 0)) {
					int lCount = lSecretQuestions.size();
					boolean[] lUsed = new boolean[lCount]; 
					Random lRandom = new Random(System.currentTimeMillis());
					RefCodeValuesBean lValueBean = null;
					String lQuestionCode = null;
					String lAnswer = null;
					List<String[]> lQuestionAnswers = new ArrayList<String[]>();
					// Up to 100 random draws pick distinct stored questions whose code resolves in
					// the SECURITY_QUESTION reference list; codes that do not resolve are skipped.
					// Example: with 3 stored and a prompt count of 2, drawing stops after two
					// distinct resolvable indexes.
					for (int lPtr = 0; lPtr < 100 && lQuestionAnswers.size() < lPromptCount; lPtr++) {
						int lIndex = lRandom.nextInt(lCount);
						if (!lUsed[lIndex]) {
							lQuestionCode = lSecretQuestions.get(lIndex);
							lAnswer = pUserBean.getSecretAnswers().get(lIndex);
				
							lValueBean = RefMasterHelper.getInstance().getRefCodeValuesBean(lQuestionCode, "SECURITY_QUESTION");
							if (lValueBean != null) {
								lUsed[lIndex] = true;
								lQuestionAnswers.add(new String[]{lQuestionCode, lValueBean.getDesc(), lAnswer});
							}
						}
					}
					// Fewer picks after 100 draws, for instance when too few codes resolve, fails
					// the step.
					if (lQuestionAnswers.size() < lPromptCount) {
						throw new CommonBusinessException("Unexpected error in 2FA. Please try again or call administrator");
					}
					// Each entry holds code, description and expected answer; appendResponse sends
					// only the first two.
					pLoginContextBean.setQuestionAnswers(lQuestionAnswers);
				}
			}
		}
		if (lEnableOtp) {
			// A channel is used when it is enabled globally or by the user's OtpSendMethod
			// preference, where Both enables the two channels.
			IAppUserBean.OtpSendMethod lOtpSendMethod = (IAppUserBean.OtpSendMethod) pUserBean.getPreference(IAppUserBean.PreferenceKey.OtpSendMethod);
			boolean lOtpSms = this.otpSms || (lOtpSendMethod == IAppUserBean.OtpSendMethod.Sms) || (lOtpSendMethod == IAppUserBean.OtpSendMethod.Both);
			boolean lOtpEmail = this.otpEmail || (lOtpSendMethod == IAppUserBean.OtpSendMethod.Email) || (lOtpSendMethod == IAppUserBean.OtpSendMethod.Both);
			boolean lSendSms = false;
			boolean lSendEmail = false;
			List<String> lMobileList = null;
			List<String> lEmailList = null;
			if (lOtpSms) {
				// Targets may be CSV or JSON list text. An empty list marks settings as missing,
				// or ends recovery when OTP is mandatory.
				lMobileList = csvOrJsonToList(pUserBean.getOtpMobile());
				if (lMobileList.isEmpty()) {
					if (pForFP && this.mandatoryOtp) {
						throw new CommonBusinessException("Mobile number not set. Please contact administrator to recover your password.");
					}
					pLoginContextBean.setTwoFaSettingsMissing(true);
				} else {
					lSendSms = true;
				}
			}
			if (lOtpEmail) {
				lEmailList = csvOrJsonToList(pUserBean.getOtpEmail());
				if (lEmailList.isEmpty()) {
					if (pForFP && this.mandatoryOtp) {
						throw new CommonBusinessException("Email Id not set. Please contact administrator to recover your password.");
					}
					pLoginContextBean.setTwoFaSettingsMissing(true);
				} else {
					lSendEmail = true;
				}
			}
			if (lSendSms || lSendEmail) {
				long lCurrentTime = System.currentTimeMillis();
				// A new OTP restarts the send counters and sets the expiry; with the default 15
				// minutes that is now + 900000 ms.
				if (pForceNew || StringUtils.isBlank(pLoginContextBean.getOtp())) {
					//Otp empty - reset send count.
					String lOtp = getOtp(this.otpLength);
					pLoginContextBean.setOtp(lOtp);
					pLoginContextBean.setOtpSendCount(0);
					pLoginContextBean.setOtpLastSendTimestamp(0L);
					pLoginContextBean.setOtpExpiryTimestamp(lCurrentTime + this.otpExpiryMinutes * 60 * 1000);
				}
				// Send rules in order: expired, send count reached, too soon since the last send;
				// otherwise the OTP is sent. With defaults, at most 5 sends at least 2 minutes
				// apart; a fresh OTP has a last-send time of 0, so its first send passes the gap
				// check.
				if (lCurrentTime > pLoginContextBean.getOtpExpiryTimestamp()) {
					throw new CommonBusinessException("OTP has expired. Please login again.");
				} else if (pLoginContextBean.getOtpSendCount() >= this.otpResendMaxCount) {
					throw new CommonBusinessException("Resend of OTP is not allowed more than " + this.otpResendMaxCount + " times. Kindly check your OTP settings (Email Id / Mobile Number)");
				} else if (lCurrentTime - pLoginContextBean.getOtpLastSendTimestamp() < this.otpResendSleepMinutes * 60 * 1000) {
					throw new CommonBusinessException("Please resend OTP only in case you do not receive it within " + this.otpResendSleepMinutes + " minutes of last sending.");
				} else {
					//Send OTP
					sendOTP(lMobileList, lEmailList, pLoginContextBean.getOtp(), pLoginContextBean.getOtpSendCount(), TWO_FA_OTP_VERIFICATION_TEMPLATE, null, lSendSms, lSendEmail);
					pLoginContextBean.setOtpLastSendTimestamp(lCurrentTime);
					pLoginContextBean.setOtpSendCount(pLoginContextBean.getOtpSendCount() + 1);
				}
			}
			// Mandatory OTP restricts the login when an enabled channel has no target.
			if (this.mandatoryOtp) {
				if ((lOtpSms && !lSendSms) || (lOtpEmail && !lSendEmail)) {
					pLoginContextBean.setRestrictedLogin(true);
				}
			}
		}
		if (lEnableToken) {
			// A missing token key marks settings as missing, restricts the login when tokens are
			// mandatory, and ends recovery in that case.
			String lTokenSecretKey = pUserBean.getRsaTokenKey();
			if (StringUtils.isBlank(lTokenSecretKey)) {
				if (pForFP && this.mandatoryToken) {
					throw new CommonBusinessException("Secret key not set. Please contact administrator to recover your password.");
				}
				pLoginContextBean.setTwoFaSettingsMissing(true);
				if (this.mandatoryToken) {
					pLoginContextBean.setRestrictedLogin(true);
				}
			} else {
				// Marks that a token must be entered; validateAnswers checks it through
				// tokenAuthenticator.
				pLoginContextBean.setToken(true);
			}
		}
	}
	
	/**
	 * Returns {questions, otp, token}. Each kind is on when its global switch or the user's Yes
	 * preference enables it; pForFP selects the recovery question switch instead of the login one.
	 */
	private boolean[] get2FAFlags(IAppUserBean pUserBean, boolean pForFP) {
		CommonAppConstants.YesNo lTwoFATypeQna = (CommonAppConstants.YesNo) pUserBean.getPreference(IAppUserBean.PreferenceKey.TwoFATypeQuestionAndAnswer);
		boolean lEnableQuestions = (pForFP ? this.enableFP : this.enable2FA) || (lTwoFATypeQna == CommonAppConstants.YesNo.Yes);
		CommonAppConstants.YesNo lTwoFATypeOtp = (CommonAppConstants.YesNo) pUserBean.getPreference(IAppUserBean.PreferenceKey.TwoFATypeOtp);
		boolean lEnableOtp = this.enableOtp || (lTwoFATypeOtp == CommonAppConstants.YesNo.Yes);
		CommonAppConstants.YesNo lTwoFATypeToken = (CommonAppConstants.YesNo) pUserBean.getPreference(IAppUserBean.PreferenceKey.TwoFATypeToken);
		boolean lEnableToken = this.enableToken || (lTwoFATypeToken == CommonAppConstants.YesNo.Yes);
		return new boolean[]{lEnableQuestions, lEnableOtp, lEnableToken};
	}
	/**
	 * Answer list layout: first the chosen question answers in order, then the OTP, then the
	 * token, each in the position after the previous one. Example: 2 questions and an OTP need 3
	 * entries, with the OTP at index 2.
	 */
	private boolean validateAnswers(LoginBean pLoginBean, IAppUserBean pUserBean, boolean pForFP, LoginContextBean pLoginContextBean) throws Exception {
		List<String[]> lQuestionAnswers = null;
		String lOtp = null;
		boolean lToken = false;
		if (pLoginContextBean != null) {
			lQuestionAnswers = pLoginContextBean.getQuestionAnswers();
			lOtp = pLoginContextBean.getOtp();
			lToken = pLoginContextBean.isToken();
		}
		int lAnswerCount = lQuestionAnswers == null ? 0 : lQuestionAnswers.size();

		List<String> lInputAnswers = pLoginBean.getSecurityAnswers();
		// At least one answer must be given, even when only the settings are missing.
		if (lInputAnswers == null || lInputAnswers.size() == 0) {
			throw new CommonBusinessException("Answers not provided.");
		}
		// When nothing was asked and settings are not missing, the second step was never prepared
		// for this HTTP session.
		if (lAnswerCount == 0 && StringUtils.isBlank(lOtp) && !lToken && (pLoginContextBean == null || !pLoginContextBean.isTwoFaSettingsMissing())) {
			throw new CommonBusinessException("Second factor was not asked. Please login again.");
		}
		if (lAnswerCount > 0) {
			String lInputAnswer;
			for (int lPtr = 0; lPtr < lAnswerCount; lPtr++) {
				// Missing entries count as empty strings; answers must equal the stored ones
				// exactly, including case.
				lInputAnswer = lInputAnswers.size() > lPtr ? lInputAnswers.get(lPtr) : "";
				if (!lInputAnswer.equals(lQuestionAnswers.get(lPtr)[2])) {
					throw new CommonBusinessException("Wrong answer entered.");
				}
			}
		}
		int lAnswerIndex = lAnswerCount;
		if (StringUtils.isNotBlank(lOtp)) {
			String lInputOtp = lInputAnswers.size() > lAnswerIndex ? lInputAnswers.get(lAnswerIndex) : "";
			lAnswerIndex++;
			// Expiry is checked before the value, so an expired OTP is reported as expired even
			// when it matches.
			if (pLoginContextBean.getOtpExpiryTimestamp() < System.currentTimeMillis()) {
				throw new CommonBusinessException("OTP has expired. Please login again.");
			} else if (!lInputOtp.equals(lOtp)) {
				throw new CommonBusinessException("Wrong OTP entered.");
			}
		}
		if (lToken) {
			String lInputToken = lInputAnswers.size() > lAnswerIndex ? lInputAnswers.get(lAnswerIndex) : "";
			lAnswerIndex++;
			ITokenBasedOtpAuthenticator lTokenBasedOtpAuthenticator = this.tokenAuthenticator;
			// Without a loaded authenticator, no token answer can pass.
			if (lTokenBasedOtpAuthenticator == null) {
				throw new CommonBusinessException("Unable to authenticate user using token");
			}
			String lTokenURI = pUserBean.getRsaTokenKey();
			boolean lValid = lTokenBasedOtpAuthenticator.authenticate(lInputToken, lTokenURI);
			if (!lValid) {
				throw new CommonBusinessException("Wrong Token entered.");
			}
		}
		// Reaching this point means every asked factor matched; false tells login that no factor
		// is pending any more.
		return false;
	}

	/**
	 * Get Settings for Server Side Verification of Users. 
	 * @param pAppUserBean IAppUserBean.
	 * @return  Map<String, Object>.
	 */
	public Map<String, Object> getSecuritySettings(IAppUserBean pAppUserBean) {
		// Only enabled kinds are included. The id lets updateSecuritySettings check that submitted
		// data belongs to the same user.
		boolean[] l2FAFlags = get2FAFlags(pAppUserBean, false);
		boolean lEnableQuestions = l2FAFlags[0];
		boolean lEnableOtp = l2FAFlags[1];
		boolean lEnableToken = l2FAFlags[2];
		Map<String, Object> lResponseMap = new HashMap<String, Object>();
		lResponseMap.put(KEY_ID, pAppUserBean.getId());
		if (this.enableServerVerification) {
			lResponseMap.put(KEY_ENABLESERVERVERIFICATION, Boolean.TRUE);
			lResponseMap.put(KEY_SECRETTEXT, pAppUserBean.getSecretText());
			lResponseMap.put(KEY_SECRETIMAGE, pAppUserBean.getSecretImage());
		}
		if (lEnableQuestions) {
			lResponseMap.put(KEY_ENABLE2FAQUESTIONS, Boolean.TRUE);
			lResponseMap.put(KEY_SECRETQUESTIONS, pAppUserBean.getSecretQuestions());
			lResponseMap.put(KEY_SECRETANSWERS, pAppUserBean.getSecretAnswers());
		}
		if (lEnableOtp) {
			lResponseMap.put(KEY_ENABLE2FAOTP, Boolean.TRUE);
			lResponseMap.put(KEY_OTPEMAIL, pAppUserBean.getOtpEmail());
			lResponseMap.put(KEY_OTPMOBILE, pAppUserBean.getOtpMobile());
		}
		if (lEnableToken) {
			lResponseMap.put(KEY_ENABLE2FATOKEN, Boolean.TRUE);
			lResponseMap.put(KEY_RSATOKENKEY, pAppUserBean.getRsaTokenKey());
		}
		return lResponseMap;
	}

	/**
	 * Change Settings for Server Side Verification of Users. 
	 * @param pExecutionContext ExecutionContext.
	 * @param pAppUserBean IAppUserBean.
	 * @param pData Map<String, Object>.
	 * @throws Exception
	 */
	public void updateSecuritySettings(ExecutionContext pExecutionContext, IAppUserBean pAppUserBean, Map<String, Object> pData) throws Exception {
		// Passes true, so the minimum question count is not checked; the four-argument form with
		// false enforces it.
		updateSecuritySettings(pExecutionContext, pAppUserBean, pData, true);
	}

	/**
	 * Change Settings for Server Side Verification of Users. 
	 * @param pExecutionContext ExecutionContext.
	 * @param pAppUserBean IAppUserBean.
	 * @param pData Map<String, Object>.
	 * @param pForClear
	 * Whether to skip the minimum question count check.
	 * @throws Exception
	 */
	public void updateSecuritySettings(ExecutionContext pExecutionContext, IAppUserBean pAppUserBean, Map<String, Object> pData, boolean pForClear) throws Exception {
		boolean[] l2FAFlags = get2FAFlags(pAppUserBean, false);
		boolean lEnableQuestions = l2FAFlags[0];
		boolean lEnableOtp = l2FAFlags[1];
		boolean lEnableToken = l2FAFlags[2];
		// The method ends by committing and disposing the given context.
		pExecutionContext.setAutoCommit(false);
		Number lId = (Number)pData.get(KEY_ID);
		// Fields of disabled kinds are read as null and are therefore cleared when saved.
		String lSecretText = this.enableServerVerification ? (String)pData.get(KEY_SECRETTEXT) : null;
		String lSecretImage = this.enableServerVerification ? (String)pData.get(KEY_SECRETIMAGE) : null;
		List<String> lSecretQuestions = lEnableQuestions ? (List<String>)pData.get(KEY_SECRETQUESTIONS) : null;
		List<String> lSecretAnswers = lEnableQuestions ? (List<String>)pData.get(KEY_SECRETANSWERS) : null;
		int lQuestionCount = lSecretQuestions == null ? 0 : lSecretQuestions.size();
		int lAnswerCount = lSecretAnswers == null ? 0 : lSecretAnswers.size();
		String lOtpEmail = lEnableOtp ? (String)pData.get(KEY_OTPEMAIL) : null;
		String lOtpMobile = lEnableOtp ? (String)pData.get(KEY_OTPMOBILE) : null;
		String lRsaTokenKey = lEnableToken ? (String)pData.get(KEY_RSATOKENKEY) : null;
		
		// pData must contain the id as a Number equal to the user's id; a missing id makes the
		// comparison throw.
		if (pAppUserBean.getId().intValue() != lId.intValue()) {
			throw new CommonBusinessException("Access Denied.");
		}
		if (lEnableQuestions) {
			// Questions and answers must come in equal numbers. Example with a minimum of 3: 2
			// questions fail unless pForClear is true, while 0 questions fail only when questions
			// are mandatory.
			if (lAnswerCount != lQuestionCount) {
				throw new CommonBusinessException("Mismatch in question and answer count");
			}
			if (!pForClear) {
				if ((lQuestionCount > 0 || this.mandatory2FA) && this.minQuestionCount > 0 && lQuestionCount < this.minQuestionCount) {
					throw new CommonBusinessException("A minimum of " + this.minQuestionCount + " questions should be answered to configure 2FA settings.");
				}
			}
		}
		// Each CSV or JSON entry must match the shared email pattern; the error appends the
		// pattern's message.
		if (StringUtils.isNotBlank(lOtpEmail)) {
			Object[] lPatternConfig = BeanFieldMeta.PATTERNS.get("PATTERN_EMAIL");
			List<String> lOtpEmailList = csvOrJsonToList(lOtpEmail);
			for (String lEmail: lOtpEmailList) {
				if(!((Pattern)(lPatternConfig[0])).matcher(lEmail).matches()) {
					throw new CommonValidationException ("Invalid value for field Email Id for OTP: " + (String)(lPatternConfig[1]));
				}
			}
		}
		if (StringUtils.isNotBlank(lOtpMobile)) {
			Object[] lPatternConfig = BeanFieldMeta.PATTERNS.get("PATTERN_MOBILE");
			List<String> lOtpMobileList = csvOrJsonToList(lOtpMobile);
			for (String lMobile: lOtpMobileList) {
				if(!((Pattern)(lPatternConfig[0])).matcher(lMobile).matches()) {
					throw new CommonValidationException ("Invalid value for field Mobile Number for OTP: " + (String)(lPatternConfig[1]));
				}
			}
		}

		// Blank strings and empty lists are stored as null.
		pAppUserBean.setSecretText(StringUtils.isBlank(lSecretText) ? null : lSecretText);
		pAppUserBean.setSecretImage(StringUtils.isBlank(lSecretImage) ? null : lSecretImage);
		pAppUserBean.setSecretQuestions(lQuestionCount == 0 ? null : lSecretQuestions);
		pAppUserBean.setSecretAnswers(lAnswerCount == 0 ? null : lSecretAnswers);
		pAppUserBean.setOtpEmail(StringUtils.isBlank(lOtpEmail) ? null : lOtpEmail);
		pAppUserBean.setOtpMobile(StringUtils.isBlank(lOtpMobile) ? null : lOtpMobile);
		pAppUserBean.setRsaTokenKey(StringUtils.isBlank(lRsaTokenKey) ? null : lRsaTokenKey);
		this.userDataSource.updateUserBean(pExecutionContext, pAppUserBean, "security");
		pExecutionContext.commitAndDispose();
	}

	/**
	 * MD5 Hash of input string.
	 * @param pData String.
	 * @return Md5 Hash of the String.
	 * @throws Exception
	 */
	public static String doMD5(String pData) throws Exception{
		// Hex-encodes the digest of the bytes in the platform default charset. Adding 0x100 and
		// dropping the first digit keeps leading zeros: byte 0x0a becomes "10a" and then "0a".
		MessageDigest md = MessageDigest.getInstance(MESSAGEDIGEST_MD5);
        md.update(pData.getBytes());
        byte byteData[] = md.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
          sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
	}

	/**
	 * Generate OTP.
	 * @param pUserBean IAppUserBean.
	 * @param pUrI Url.
	 * @param pMethod Method.
	 * @param pTemplatePrefix Email and SMS Template Prefix. Default is VerificationOtp.
	 * @param pDataHash Data to send for email and sms.
	 * @param pSendSms Whether to send SMS.
	 * @param pSendEmail Whether to send Email.
	 * @return VerificationOtpBean.
	 * @throws Exception
	 */
	public VerificationOtpBean generateOTP(IAppUserBean pUserBean, String pUrI,
			String pMethod, String pTemplatePrefix, Map<String, Object> pDataHash,
			boolean pSendSms, boolean pSendEmail) throws Exception {
		// Uses its own connection and closes it in the finally block.
		Connection lConnection = null;
		try {
			lConnection = DBHelper.getInstance().getConnection();
			VerificationOtpBean lVerificationOtpBean = new VerificationOtpBean();
			lVerificationOtpBean.setActive(CommonAppConstants.YesNo.Yes);
			if (pUserBean != null) {
				lVerificationOtpBean.setAuId(pUserBean.getId());
			}
			lVerificationOtpBean.setMethod(pMethod);
			lVerificationOtpBean.setUrl(pUrI);
			// The filter carries active flag, user, method, URL and the URL's MD5 hash for
			// findBean.
			lVerificationOtpBean.setHash(doMD5(pUrI));
			// Without a user no stored OTP is looked up, so every call creates a new one.
			VerificationOtpBean lDBBean = pUserBean == null ? null : this.verificationOtpDAO.findBean(lConnection, lVerificationOtpBean);
			lVerificationOtpBean.setExpiry(new Timestamp(System.currentTimeMillis() + this.defaultOtpExpiry));
			if (lDBBean == null) {
				// New OTP: a random 130-bit key in base 32, a 4-digit code, a send count of 1 and
				// a retry count of 0.
				String lKey = new BigInteger(130, random).toString(32);
				lVerificationOtpBean.setKey(lKey);
				lVerificationOtpBean.setOtp(getOtp(4));
				lVerificationOtpBean.setSendCount(1L);
				lVerificationOtpBean.setRetryCount(0L);
				if (pUserBean != null) {
					lVerificationOtpBean.setRecordCreator(pUserBean.getId());
				} else {
					lVerificationOtpBean.setRecordCreator(0L);
				}
				this.verificationOtpDAO.insert(lConnection, lVerificationOtpBean);
			} else {
				Long lCount = lDBBean.getSendCount();
				if (lCount == null) {
					lCount = 0L;
				}
				lDBBean.setSendCount(lCount += 1L);
				this.verificationOtpDAO.getBeanMeta().copyBean(lDBBean, lVerificationOtpBean, "cpResend", null);
				this.verificationOtpDAO.update(lConnection, lVerificationOtpBean, "expiry");
				lVerificationOtpBean = lDBBean;
			}
			if (pUserBean != null) {
				// Sent only to the user's own mobile and email, with a resend count of 0.
				sendOTP(csvOrJsonToList(pUserBean.getMobile()), csvOrJsonToList(pUserBean.getEmail()), lVerificationOtpBean.getOtp(), 0, pTemplatePrefix, pDataHash, pSendSms, pSendEmail);
			}
			return lVerificationOtpBean;
		} finally {
			if (lConnection != null) {
				lConnection.close();
			}
		}
	}

	/**
	 * Verify OTP bean from a bean input.
	 * @param pUserBean IAppUserBean.
	 * @param pBean OTP Bean.
	 * @throws Exception
	 */
	public void verifyOTP(IAppUserBean pUserBean, VerificationOtpBean pBean)
			throws Exception {
		Connection lConnection = null;
		try {
			lConnection = DBHelper.getInstance().getConnection();
			// Autocommit makes the retry and status updates persist immediately, even when an
			// exception follows.
			lConnection.setAutoCommit(true);
			VerificationOtpBean lVerificationOtpBean = new VerificationOtpBean();
			lVerificationOtpBean.setActive(CommonAppConstants.YesNo.Yes);
			if (pUserBean != null) {
				lVerificationOtpBean.setAuId(pUserBean.getId());
			}
			lVerificationOtpBean.setKey(pBean.getKey());
			lVerificationOtpBean.setMethod(pBean.getMethod());
			lVerificationOtpBean.setUrl(pBean.getUrl());
			lVerificationOtpBean.setHash(doMD5(pBean.getUrl()));
			String lInvalidMesssage = "Invalid OTP";
			// The filter holds active flag, user, key, method, URL and hash; no match gives
			// Invalid OTP.
			VerificationOtpBean lDBBean = this.verificationOtpDAO.findBean(
					lConnection, lVerificationOtpBean);
			if (lDBBean == null) {
				throw new CommonBusinessException(lInvalidMesssage);
			}
			boolean lUpdateStatus = true;
			// Code comparison ignores case. A wrong code is counted and reported through
			// OtpRequiredException with the same key so the client can retry; once the count has
			// reached maxRetryCount, only Invalid OTP is thrown.
			if (!lDBBean.getOtp().equalsIgnoreCase(pBean.getOtp())) {
				Long lRetryCount = lDBBean.getRetryCount();
				if (lRetryCount == null) {
					lRetryCount = 0L;
				}
				if (lRetryCount.intValue() >= this.maxRetryCount) {
					throw new CommonBusinessException(lInvalidMesssage);
				}
				lUpdateStatus = false;
				lDBBean.setRetryCount(lRetryCount += 1L);
				this.verificationOtpDAO.update(lConnection, lDBBean,
						"retry");
				throw new OtpRequiredException(lInvalidMesssage, lDBBean.getKey(), true);
			}
			// A correct code deactivates the OTP so it cannot be used again; an expired one is
			// also deactivated and then rejected.
			boolean lIsExpired = System.currentTimeMillis() > lDBBean.getExpiry().getTime();
			if (lUpdateStatus || lIsExpired) {
				lDBBean.setActive(CommonAppConstants.YesNo.No);
				this.verificationOtpDAO.update(lConnection, lDBBean,
						"status");
			}
			if (lIsExpired) {
				throw new CommonBusinessException("OTP expired");
			}
		} finally {
			if (lConnection != null)
				lConnection.close();
		}
	}

	/**
	 * Send OTP to User.
	 * @param pMobileList Mobile numbers to send OTP.
	 * @param pEmailList Email ids to send OTP.
	 * @param pOtp OTP.
	 * @param pResendCount Number of time send button pressed.
	 * @param pTemplatePrefix otp email and sms template prefix.
	 * @param pDataHash input data for email and sms.
	 * @param pSendSms Whether SMS to be sent.
	 * @param pSendEmail Whether Email to be sent.
	 * @throws Exception
	 */
	public void sendOTP(List<String> pMobileList, List<String> pEmailList,
			String pOtp, int pResendCount, String pTemplatePrefix, Map<String, Object> pDataHash,
			boolean pSendSms, boolean pSendEmail) throws Exception {
		// Defaults are empty data and the VerificationOtp prefix. Template names are the prefix
		// plus Email.json or SMS.json; for example 2FALoginOTP gives 2FALoginOTPEmail.json.
		if (pDataHash == null) {
			pDataHash = new HashMap<String, Object>();
		}
		if (StringUtils.isBlank(pTemplatePrefix)) {
			pTemplatePrefix = DEFAULT_OTP_VERIFICATION_TEMPLATE_PREFIX;
		}
		// A copy is used, so the caller's map is not changed.
		Map<String, Object> lDataValues = new HashMap<String, Object>(pDataHash);
		lDataValues.put("otp", pOtp);
		lDataValues.put("validity", this.otpExpiryMinutes);
		// resendCount is added only for sends after the first.
		if (pResendCount > 0) {
			lDataValues.put("resendCount", Integer.valueOf(pResendCount));
		}
		if (pSendEmail && pEmailList != null && !pEmailList.isEmpty()) {
			// A "to" value already in the data takes precedence over the email list.
			if (lDataValues.get("to") == null) {
				lDataValues.put("to", pEmailList);
			}
			logger.info("Sending otp Email");
			EmailSender.getInstance().addMessage(new StringBuilder(pTemplatePrefix).append("Email.json").toString(), lDataValues);
		}
		// A mobileNumber in the data replaces the given mobile list, whether it is one string or a
		// list.
		if (lDataValues.get("mobileNumber") != null) {
			pMobileList = new ArrayList<String>();
			if (lDataValues.get("mobileNumber") instanceof String) {
				pMobileList.add((String) lDataValues.get("mobileNumber"));				
			} else if (lDataValues.get("mobileNumber") instanceof List) {
				pMobileList.addAll((List<String>) lDataValues.get("mobileNumber"));
			}
		}
		if (pSendSms && pMobileList != null && !pMobileList.isEmpty()) {
			Map<String, Object> lDataValuesTmp = null;
			for (String lMobileNo : pMobileList) {
				// One SMS per number, each with its own copy of the data.
				lDataValuesTmp = new HashMap<String, Object>(lDataValues);
				lDataValuesTmp.put("mobileNumber", lMobileNo);
				lDataValuesTmp.put("validity", this.otpExpiryMinutes);
				logger.info("Sending otp sms to " +lMobileNo);
				SMSSender.getInstance().addMessage(new StringBuilder(pTemplatePrefix).append("SMS.json").toString(), lDataValuesTmp);
			}
		}
	}

	/**
	 * Verify OTP from HttpHeader parameters.
	 * @param pRequest HttpServletRequest.
	 * @param pUserBean IAppUserBean.
	 * @param pTemplatePrefix OTP email and sms template prefix.
	 * @param pDataHash Data hash to be sent with email and sms.
	 * @param pSendSms Whether sms to be sent.
	 * @param pSendEmail Whether email to be sent.
	 * @throws Exception
	 */
	public void verifyOrSendOTP(HttpServletRequest pRequest, IAppUserBean pUserBean,
			String pTemplatePrefix, Map<String, Object> pDataHash, boolean pSendSms, boolean pSendEmail) throws Exception {
		// Key and code come from the req-otp-id and resp-otp headers; URI and method tie the OTP
		// to this request.
		String lRequestId = pRequest.getHeader("req-otp-id");
		String lResponseOtp = pRequest.getHeader("resp-otp");
		String lRequestUri = pRequest.getRequestURI();
		String lRequestMethod = pRequest.getMethod();

		VerificationOtpBean lFilterBean = new VerificationOtpBean();
		lFilterBean.setKey(lRequestId);
		lFilterBean.setOtp(lResponseOtp);
		lFilterBean.setUrl(lRequestUri);
		lFilterBean.setMethod(lRequestMethod);
		verifyOrSendOTP(lFilterBean, pUserBean, pTemplatePrefix, pDataHash, pSendSms, pSendEmail);
	}

	/**
	 * Verify OTP or Send OTP based on Data. If input parameters do not have key, send OTP else verify OTP.
	 * @param pVerificationOtpBean VerificationOtpBean.
	 * @param pUserBean IAppUserBean.
	 * @param pTemplatePrefix OTP email and sms template prefix.
	 * @param pDataHash Data hash to be sent with email and sms.
	 * @param pSendSms Whether sms to be sent.
	 * @param pSendEmail Whether email to be sent.
	 * @throws Exception
	 */
	public void verifyOrSendOTP(VerificationOtpBean pVerificationOtpBean,
			IAppUserBean pUserBean, String pTemplatePrefix, Map<String, Object> pDataHash, boolean pSendSms, boolean pSendEmail) throws Exception {
		String lRequestId = pVerificationOtpBean.getKey();
		String lResponseOtp = pVerificationOtpBean.getOtp();
		String lRequestUri = pVerificationOtpBean.getUrl();
		String lRequestMethod = pVerificationOtpBean.getMethod();
		
		// No key means a first call: an OTP is generated and sent, and OtpRequiredException
		// carries its key back. This method therefore returns normally only after a successful
		// verification.
		if (StringUtils.isBlank(lRequestId)) {
			// Send OTP
			VerificationOtpBean lBean = generateOTP(pUserBean, lRequestUri, lRequestMethod, pTemplatePrefix, pDataHash, pSendSms, pSendEmail);
			throw new OtpRequiredException("OTP required", lBean.getKey());
		}
		
		VerificationOtpBean lFilterBean = new VerificationOtpBean();
		lFilterBean.setKey(lRequestId);
		lFilterBean.setOtp(lResponseOtp);
		lFilterBean.setUrl(lRequestUri);
		lFilterBean.setMethod(lRequestMethod);
		// Verification runs on the shared instance.
		getInstance().verifyOTP(pUserBean, lFilterBean);
	}

	/**
	 * Text containing '[' is parsed as a JSON list; anything else is split on commas without
	 * trimming. Blank text gives an empty list. Example: "a, b" gives "a" and " b".
	 */
	private List<String> csvOrJsonToList(String pData) {
		String[] lReturn = new String[0];
		if (StringUtils.isNotBlank(pData)) {
			if (pData.indexOf('[') >= 0) { //Json List
				JsonSlurper lJsonSlurper = new JsonSlurper();
				return (List<String>)lJsonSlurper.parseText(pData);
			} else {
				lReturn = pData.split(",");
			}
		}
		return Arrays.asList(lReturn);
	}
	/**
	 * SHA Encrypt Input String
	 * @param pString String
	 * @return SHA hash string
	 */
	public String encrypt(String pString) {
		// SHA hash used for stored passwords, salted comparison and verification keys.
		return CommonUtilities.encryptSHA(pString);
	}

	private void appendResponse(LoginContextBean pLoginContextBean, Map<String, Object> pResponse) {
		// Builds the client view of the login context: captcha flag, salt, question list and
		// settings-missing flag. Expected answers are never copied, and OTP and token appear as
		// extra entries coded QCODEOTP and QCODETOKEN, in the order validateAnswers reads the
		// answers.
		pResponse.put(KEY_CAPTCHA, pLoginContextBean.isCaptcha());
		pResponse.put(KEY_SALT, pLoginContextBean.getSalt());
		List<Map<String, String>> lQuestions = new ArrayList<Map<String, String>>();
		if (pLoginContextBean.getQuestionAnswers() != null) {
			for (String[] lQuestionAnswer: pLoginContextBean.getQuestionAnswers()) {
				Map<String, String> lQuestionMap = new HashMap<String, String>();
				lQuestionMap.put(KEY_QUESTIONCODE, lQuestionAnswer[0]);
				lQuestionMap.put(KEY_QUESTION, lQuestionAnswer[1]);
				lQuestions.add(lQuestionMap);
			}
		}
		if (StringUtils.isNotBlank(pLoginContextBean.getOtp())) {
			Map<String, String> lQuestionMap = new HashMap<String, String>();
			lQuestionMap.put(KEY_QUESTIONCODE, OTP_QUESTION_CODE);
			lQuestionMap.put(KEY_QUESTION, "Enter One Time Password (OTP)");
			lQuestions.add(lQuestionMap);
		}
		if (pLoginContextBean.isToken()) {
			Map<String, String> lQuestionMap = new HashMap<String, String>();
			lQuestionMap.put(KEY_QUESTIONCODE, TOKEN_QUESTION_CODE);
			lQuestionMap.put(KEY_QUESTION, "Enter Token");
			lQuestions.add(lQuestionMap);
		}
		// The questions key is left out when there are none.
		if (lQuestions.size() > 0) {
			pResponse.put(KEY_QUESTIONS, lQuestions);
		}
		pResponse.put(KEY_2FASETTINGMISSING, pLoginContextBean.isTwoFaSettingsMissing());
	}

	private String getOtp(int pLength) {
		// The range is [10^(n-1), 10^n), so the code has exactly n digits. Example with n = 4: max
		// 10000, offset 1000, and nextInt(9000) + 1000 gives 1000 to 9999.
		int lOtpMax = (int)Math.pow(10, pLength);
		int lOtpOff = lOtpMax / 10;
		int lOtp = (this.random.nextInt(lOtpMax - lOtpOff)) + lOtpOff;
		return new StringBuilder().append(lOtp).toString();
	}

	/**
	 * The label is "domain-login", leaving out the domain and dash or the login when blank;
	 * returns null when no token authenticator is loaded.
	 */
	public String generateTokenUri(IAppUserBean pLoggedInBean) throws Exception {
		if (this.tokenAuthenticator != null) {
			String lLogin = StringUtils.isBlank(pLoggedInBean.getDomain()) ? "" : pLoggedInBean.getDomain() + "-";
			lLogin += StringUtils.isBlank(pLoggedInBean.getLoginId()) ? "" : pLoggedInBean.getLoginId();
			return this.tokenAuthenticator.generate(lLogin);
		} else {
			return null;
		}
	}
	
	public ITokenBasedOtpAuthenticator getTokenAuthenticator() {
		return this.tokenAuthenticator;
	}
}
