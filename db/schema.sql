-- Tables of the service (PostgreSQL). Unquoted names fold to lower case.

-- unique numbers (DBHelper.getUniqueNumber)
CREATE TABLE uniquenumbers (UNKey VARCHAR(200) PRIMARY KEY, UNValue BIGINT NOT NULL);

-- registry and reference codes
-- registry nodes; a structure node's description lists its member entry ids joined by ^
CREATE TABLE registrynodes (RNId BIGINT PRIMARY KEY, RNDescription VARCHAR(4000));
-- registry entries; REName is the full dotted key, REDatatType 0 = structure, REFlags 1 = multi value, 2 = keyed value
CREATE TABLE registryentries (REId BIGINT PRIMARY KEY, RERnId BIGINT NOT NULL REFERENCES registrynodes, REName VARCHAR(200) NOT NULL UNIQUE,
	REDescription VARCHAR(500), REDatatType BIGINT NOT NULL, REFlags BIGINT NOT NULL DEFAULT 0, REStructureRnId BIGINT REFERENCES registrynodes,
	REValue VARCHAR(4000), RERecordUpdator BIGINT, RERecordUpdateTime TIMESTAMP, RERecordVersion BIGINT NOT NULL DEFAULT 1);
CREATE TABLE registryentryvalues (REVId BIGINT PRIMARY KEY, REVReId BIGINT NOT NULL REFERENCES registryentries, REVKey VARCHAR(200), REVSeqNo BIGINT,
	REVValue VARCHAR(4000), REVRecordCreator BIGINT NOT NULL, REVRecordCreateTime TIMESTAMP NOT NULL, REVRecordUpdator BIGINT, REVRecordUpdateTime TIMESTAMP,
	REVRecordVersion BIGINT NOT NULL);
CREATE TABLE registryentryvalues_A (REVId BIGINT, REVReId BIGINT, REVKey VARCHAR(200), REVSeqNo BIGINT, REVValue VARCHAR(4000), REVRecordCreator BIGINT,
	REVRecordCreateTime TIMESTAMP, REVRecordUpdator BIGINT, REVRecordUpdateTime TIMESTAMP, REVRecordVersion BIGINT,
	Action VARCHAR(1), ActionTime TIMESTAMP, UserId BIGINT);
CREATE TABLE refcodemaster (RECId BIGINT PRIMARY KEY, RECCode VARCHAR(100) NOT NULL UNIQUE, RECCodeDesc VARCHAR(500));
CREATE TABLE refcodevalues (RCVId BIGINT PRIMARY KEY, RCVRECId BIGINT NOT NULL REFERENCES refcodemaster, RCVValue VARCHAR(100) NOT NULL, RCVDesc VARCHAR(500),
	RCVRecordCreator BIGINT NOT NULL, RCVRecordCreateTime TIMESTAMP NOT NULL, RCVRecordUpdator BIGINT, RCVRecordUpdateTime TIMESTAMP,
	RCVRecordVersion BIGINT NOT NULL);
CREATE TABLE refcodevalues_A (RCVId BIGINT, RCVRECId BIGINT, RCVValue VARCHAR(100), RCVDesc VARCHAR(500), RCVRecordCreator BIGINT,
	RCVRecordCreateTime TIMESTAMP, RCVRecordUpdator BIGINT, RCVRecordUpdateTime TIMESTAMP, RCVRecordVersion BIGINT,
	Action VARCHAR(1), ActionTime TIMESTAMP, UserId BIGINT);

-- messages
CREATE TABLE MessageData (MDId BIGINT PRIMARY KEY, MDReferenceKey VARCHAR(1000), MDType VARCHAR(1), MDData1 VARCHAR(4000), MDData2 VARCHAR(4000),
	MDData3 VARCHAR(4000), MDTemplate VARCHAR(100), MDStatus VARCHAR(1), MDCount BIGINT, MDRecordTime TIMESTAMP, MDRecordCreator BIGINT NOT NULL,
	MDRecordCreateTime TIMESTAMP NOT NULL, MDRecordUpdator BIGINT, MDRecordUpdateTime TIMESTAMP, MDRecordVersion BIGINT NOT NULL);

-- login
CREATE TABLE loginsessions (LSId BIGINT PRIMARY KEY, LSAuId BIGINT, LSMode BIGINT, LSStatus VARCHAR(1), LSSessionKey VARCHAR(64),
	LSRestrictedToGroup VARCHAR(30), LSReason VARCHAR(60), LSDetails VARCHAR(4000), LSRecordCreateTime TIMESTAMP NOT NULL,
	LSRecordUpdator BIGINT, LSRecordUpdateTime TIMESTAMP);
CREATE TABLE passwordchangelog (PCLId BIGINT PRIMARY KEY, PCLAuId BIGINT, PCLType BIGINT, PCLPassword VARCHAR(256), PCLRecordCreator BIGINT NOT NULL,
	PCLRecordCreateTime TIMESTAMP NOT NULL, PCLRecordVersion BIGINT NOT NULL);
CREATE TABLE verificationkeys (VKId BIGINT PRIMARY KEY, VKSecretKey VARCHAR(256), VKType VARCHAR(10), VKParameters VARCHAR(500), VKExpiry TIMESTAMP,
	VKRecordCreator BIGINT NOT NULL, VKRecordCreateTime TIMESTAMP NOT NULL, VKRecordVersion BIGINT NOT NULL);
CREATE TABLE verificationotp (VOId BIGINT PRIMARY KEY, VOAuId BIGINT, VOMethod VARCHAR(10), VOKey VARCHAR(64), VOOtp VARCHAR(10), VOUrl VARCHAR(2000),
	VOHash VARCHAR(32), VOExpiry TIMESTAMP, VOActive VARCHAR(1), VOSendCount BIGINT, VORetryCount BIGINT, VORecordCreator BIGINT NOT NULL,
	VORecordCreateTime TIMESTAMP NOT NULL, VORecordVersion BIGINT NOT NULL);
-- rolemaster: the user types column must come before the actions column (SELECT * fills the bean in column order)
CREATE TABLE rolemaster (RMId BIGINT PRIMARY KEY, RMName VARCHAR(100), RMDesc VARCHAR(500), RMUserTypes VARCHAR(4000), RMOwner VARCHAR(100),
	RMActions VARCHAR(4000), RMActive VARCHAR(1), RMRecordCreator BIGINT NOT NULL, RMRecordCreateTime TIMESTAMP NOT NULL, RMRecordUpdator BIGINT,
	RMRecordUpdateTime TIMESTAMP, RMRecordVersion BIGINT NOT NULL);
CREATE TABLE rolemaster_A (RMId BIGINT, RMName VARCHAR(100), RMDesc VARCHAR(500), RMUserTypes VARCHAR(4000), RMOwner VARCHAR(100),
	RMActions VARCHAR(4000), RMActive VARCHAR(1), RMRecordCreator BIGINT, RMRecordCreateTime TIMESTAMP, RMRecordUpdator BIGINT,
	RMRecordUpdateTime TIMESTAMP, RMRecordVersion BIGINT, Action VARCHAR(1), ActionTime TIMESTAMP, UserId BIGINT);

-- users
CREATE TABLE Users (AUId BIGINT PRIMARY KEY, AUDomain VARCHAR(30) NOT NULL, AULoginId VARCHAR(60) NOT NULL,
	AUPassword1 VARCHAR(64), AUPassword2 VARCHAR(64), AUPasswordUpdatedAt1 TIMESTAMP, AUPasswordUpdatedAt2 TIMESTAMP,
	AUStatus VARCHAR(1) NOT NULL, AUFailedLoginCount BIGINT, AUReason VARCHAR(200), AUForcePasswordChange VARCHAR(1),
	AUEmail VARCHAR(100), AUMobile VARCHAR(20), AUFirstName VARCHAR(60), AUMiddleName VARCHAR(60), AULastName VARCHAR(60),
	AUSecretText VARCHAR(200), AUSecretImage VARCHAR(200), AUSecretQuestions VARCHAR(2000), AUSecretAnswers VARCHAR(2000),
	AUOtpEmail VARCHAR(500), AUOtpMobile VARCHAR(200), AURsaTokenKey VARCHAR(200), AURmIdList VARCHAR(500), AUUserTypes VARCHAR(500),
	AUPreferences VARCHAR(500), UNIQUE (AUDomain, AULoginId));

-- uploads
-- one row per data upload (FileUploaderFactory); FUAuId 0 and FUDomain '-' for an upload without a user
CREATE TABLE FILEUPLOADS (FUId BIGINT PRIMARY KEY, FUType VARCHAR(50) NOT NULL, FUFileName VARCHAR(255), FUStoreType VARCHAR(1),
	FUFileStore VARCHAR(500), FUFileId BIGINT, FUUniqueKey VARCHAR(100), FURecordCount BIGINT, FUStatus VARCHAR(1), FUSuccessCount BIGINT,
	FUErrorCount BIGINT, FURemarks VARCHAR(100), FUReturnFileName VARCHAR(255), FUReturnFileId BIGINT, FUAuId BIGINT NOT NULL,
	FUDomain VARCHAR(30) NOT NULL, FURecordCreateTime TIMESTAMP NOT NULL, FURecordUpdateTime TIMESTAMP, FURecordVersion BIGINT NOT NULL);
-- files of upload type dbdocs (UploadSettings.json dbStore), columns in this order; FDId is the stored file name
CREATE TABLE FileData_dbdocs (FDId VARCHAR(300) PRIMARY KEY, FDContent BYTEA NOT NULL, FDRecordCreateTime TIMESTAMP NOT NULL);
-- rows of the generic data uploads gendata (CSV) and gendataxls (Excel), meta upload/GenData.json
CREATE TABLE gendata (GDCode VARCHAR(20) PRIMARY KEY, GDName VARCHAR(100) NOT NULL, GDAmount NUMERIC, GDRecordCreator BIGINT NOT NULL,
	GDRecordCreateTime TIMESTAMP NOT NULL, GDRecordUpdator BIGINT, GDRecordUpdateTime TIMESTAMP);
