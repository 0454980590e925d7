-- Data the service needs at its first start.

-- registry
-- Node 1 holds the member entries of the structures (hidden from the registry page); nodes 2-4 group the keys;
-- nodes 101-108 are structures, their description listing the member entry ids.
INSERT INTO registrynodes (RNId, RNDescription) VALUES
	(1, 'Structure members'), (2, 'server.login'), (3, 'server.other'), (4, 'common.admin'),
	(101, '1001^1002^1003'), (102, '1011^1012^1013'), (103, '1021^1022^1023^1024^1025^1026^1027^1028'),
	(104, '1031^1032^1033^1034^1035^1036^1037'), (105, '1041^1042'), (106, '1051^1052^1053^1054^1055'),
	(107, '1061^1062^1063^1064^1065^1066'), (108, '1071^1072^1073^1074^1075');
-- data types: 0 structure, 1 string, 2 long, 3 double, 4 date, 5 datetime, 6 time, 7 boolean; flags: 1 multi value, 2 keyed value
INSERT INTO registryentries (REId, RERnId, REName, REDescription, REDatatType, REFlags, REStructureRnId, REValue) VALUES
	(1001, 1, 'structure.questioncounts.mincount', 'Minimum number of questions', 2, 0, NULL, NULL),
	(1002, 1, 'structure.questioncounts.maxcount', 'Maximum number of questions', 2, 0, NULL, NULL),
	(1003, 1, 'structure.questioncounts.enableserververification', 'Verify answers on the server', 7, 0, NULL, NULL),
	(1011, 1, 'structure.questions.enable', 'Enabled', 7, 0, NULL, NULL),
	(1012, 1, 'structure.questions.mandatory', 'Mandatory', 7, 0, NULL, NULL),
	(1013, 1, 'structure.questions.promptcount', 'Questions asked', 2, 0, NULL, NULL),
	(1021, 1, 'structure.2faotp.otplength', 'OTP length', 2, 0, NULL, NULL),
	(1022, 1, 'structure.2faotp.otpexpiryminutes', 'OTP expiry (minutes)', 2, 0, NULL, NULL),
	(1023, 1, 'structure.2faotp.otpresendsleepminutes', 'Wait before resend (minutes)', 2, 0, NULL, NULL),
	(1024, 1, 'structure.2faotp.otpresendmaxcount', 'Maximum resends', 2, 0, NULL, NULL),
	(1025, 1, 'structure.2faotp.enable', 'Enabled', 7, 0, NULL, NULL),
	(1026, 1, 'structure.2faotp.mandatory', 'Mandatory', 7, 0, NULL, NULL),
	(1027, 1, 'structure.2faotp.otpemail', 'Send by e-mail', 7, 0, NULL, NULL),
	(1028, 1, 'structure.2faotp.otpsms', 'Send by SMS', 7, 0, NULL, NULL),
	(1031, 1, 'structure.2fatoken.otplength', 'Token length', 2, 0, NULL, NULL),
	(1032, 1, 'structure.2fatoken.otpexpiryseconds', 'Token period (seconds)', 2, 0, NULL, NULL),
	(1033, 1, 'structure.2fatoken.enable', 'Enabled', 7, 0, NULL, NULL),
	(1034, 1, 'structure.2fatoken.mandatory', 'Mandatory', 7, 0, NULL, NULL),
	(1035, 1, 'structure.2fatoken.otpalgorithm', 'Algorithm', 1, 0, NULL, NULL),
	(1036, 1, 'structure.2fatoken.otpissuer', 'Issuer', 1, 0, NULL, NULL),
	(1037, 1, 'structure.2fatoken.otpauthimpl', 'Authenticator class', 1, 0, NULL, NULL),
	(1041, 1, 'structure.actiongroup.actiongroupid', 'Group id', 2, 0, NULL, NULL),
	(1042, 1, 'structure.actiongroup.actiongroupname', 'Group name', 1, 0, NULL, NULL),
	(1051, 1, 'structure.action.actionid', 'Action id', 2, 0, NULL, NULL),
	(1052, 1, 'structure.action.actionname', 'Action name', 1, 0, NULL, NULL),
	(1053, 1, 'structure.action.actiongroupid', 'Group id', 2, 0, NULL, NULL),
	(1054, 1, 'structure.action.actionusertypelist', 'User types (JSON list)', 1, 0, NULL, NULL),
	(1055, 1, 'structure.action.actionseckeylist', 'Security keys (JSON list)', 1, 0, NULL, NULL),
	(1061, 1, 'structure.menu.menuid', 'Menu id', 2, 0, NULL, NULL),
	(1062, 1, 'structure.menu.menulabel', 'Label', 1, 0, NULL, NULL),
	(1063, 1, 'structure.menu.menuaction', 'Action', 1, 0, NULL, NULL),
	(1064, 1, 'structure.menu.menuseckey', 'Security key', 1, 0, NULL, NULL),
	(1065, 1, 'structure.menu.menuparentid', 'Parent menu id', 2, 0, NULL, NULL),
	(1066, 1, 'structure.menu.menuattributes', 'Attributes (JSON)', 1, 0, NULL, NULL),
	(1071, 1, 'structure.uploadconfig.uploadpath', 'Upload folder', 1, 0, NULL, NULL),
	(1072, 1, 'structure.uploadconfig.extentions', 'Extensions', 1, 0, NULL, NULL),
	(1073, 1, 'structure.uploadconfig.handler', 'Handler class', 1, 0, NULL, NULL),
	(1074, 1, 'structure.uploadconfig.dbstore', 'Database store', 1, 0, NULL, NULL),
	(1075, 1, 'structure.uploadconfig.dateformat', 'Sub-folder date format', 1, 0, NULL, NULL),
	(1, 2, 'server.login.enablecaptcha', 'Captcha after failed logins (Y/N)', 1, 0, NULL, 'N'),
	(2, 2, 'server.login.usecookie', 'Login key cookie (Y/N)', 1, 0, NULL, 'N'),
	(3, 2, 'server.login.securecookie', 'Secure cookie (Y/N)', 1, 0, NULL, 'N'),
	(4, 2, 'server.login.httpcookie', 'HttpOnly cookie (Y/N)', 1, 0, NULL, 'N'),
	(5, 2, 'server.login.nocaptchacount', 'Failed logins before captcha', 2, 0, NULL, '0'),
	(6, 2, 'server.login.sessiontimeoutinseconds', 'Session timeout (seconds)', 2, 0, NULL, '1800'),
	(7, 2, 'server.login.passwordexpiryperiod', 'Password expiry (days)', 2, 0, NULL, '14'),
	(8, 2, 'server.login.passwordexpirywarnperiod', 'Password expiry warning (days)', 2, 0, NULL, '3'),
	(9, 2, 'server.login.passwordminlength', 'Minimum password length', 2, 0, NULL, '6'),
	(10, 2, 'server.login.passwordmaxlength', 'Maximum password length', 2, 0, NULL, '12'),
	(11, 2, 'server.login.rememberpasswords', 'Passwords that may not be reused', 2, 0, NULL, '6'),
	(12, 2, 'server.login.maxfailedattempts', 'Failed logins before the user is disabled', 2, 0, NULL, '3'),
	(13, 2, 'server.login.questioncounts', 'Security question counts', 0, 0, 101, 'mincount=0^maxcount=999^enableserververification=true'),
	(14, 2, 'server.login.2faquestions', 'Security questions as second factor', 0, 0, 102, 'enable=false^mandatory=false^promptcount=1'),
	(15, 2, 'server.login.2faotp', 'OTP as second factor', 0, 0, 103, 'otplength=4^otpexpiryminutes=15^otpresendsleepminutes=2^otpresendmaxcount=5^enable=false^mandatory=false^otpemail=false^otpsms=false'),
	(16, 2, 'server.login.2fatoken', 'Token as second factor', 0, 0, 104, 'otplength=6^otpexpiryseconds=30^enable=false^mandatory=false^otpalgorithm=HmacSHA1^otpissuer=Commonn^otpauthimpl='),
	(17, 2, 'server.login.passwordrecoveryquestions', 'Security questions for password recovery', 0, 0, 102, 'enable=false^mandatory=false^promptcount=1'),
	(18, 2, 'server.login.passwordsupercharset', 'Characters a password may use (empty: any)', 1, 0, NULL, NULL),
	(19, 2, 'server.login.passwordcharset', 'Character classes a password must use', 1, 1, NULL, NULL),
	(20, 2, 'server.login.logininvalid', 'Message for an unknown login id', 1, 0, NULL, 'Invalid Login Id/Password'),
	(21, 2, 'server.login.passwordinvalid', 'Message for a wrong password', 1, 0, NULL, 'Invalid Login Id/Password'),
	(22, 2, 'server.login.oldlogininvalid', 'Message for a wrong old login id', 1, 0, NULL, 'Invalid Old Login Id/Password'),
	(23, 2, 'server.login.oldpasswordinvalid', 'Message for a wrong old password', 1, 0, NULL, 'Invalid Old Login Id/Password'),
	(24, 2, 'server.login.maxfailedattemptsmessage', 'Message when the user is disabled by failed logins', 1, 0, NULL, 'User has been disabled due to incorrect login attempts'),
	(25, 2, 'server.login.userdisabled', 'Message for a disabled user', 1, 0, NULL, 'User has been disabled.'),
	(26, 2, 'server.login.passwordpolicymessage', 'Message for a password against the policy (empty: per rule)', 1, 0, NULL, NULL),
	(27, 2, 'server.login.genericmessage', 'Generic messages (Y/N)', 1, 0, NULL, 'N'),
	(31, 3, 'server.other.otpexpiry', 'Verification OTP expiry (milliseconds)', 2, 0, NULL, '1200000'),
	(32, 3, 'server.other.uploadconfig', 'Upload settings by file type', 0, 2, 108, NULL),
	(41, 4, 'common.admin.actiongrouplist', 'Action groups', 0, 1, 105, NULL),
	(42, 4, 'common.admin.actionslist', 'Actions', 0, 1, 106, NULL),
	(43, 4, 'common.admin.menu', 'Menu', 0, 1, 107, NULL);
INSERT INTO registryentryvalues (REVId, REVReId, REVKey, REVSeqNo, REVValue, REVRecordCreator, REVRecordCreateTime, REVRecordVersion) VALUES
	(1, 41, NULL, 1, 'actiongroupid=1^actiongroupname=Administration', 0, CURRENT_TIMESTAMP, 1),
	(2, 41, NULL, 2, 'actiongroupid=2^actiongroupname=Uploads', 0, CURRENT_TIMESTAMP, 1),
	(11, 42, NULL, 1, 'actionid=1^actionname=View roles^actiongroupid=1^actionusertypelist=["ADMIN","USER"]^actionseckeylist=["role-view"]', 0, CURRENT_TIMESTAMP, 1),
	(12, 42, NULL, 2, 'actionid=2^actionname=Manage roles^actiongroupid=1^actionusertypelist=["ADMIN"]^actionseckeylist=["role-view","role-save"]', 0, CURRENT_TIMESTAMP, 1),
	(13, 42, NULL, 3, 'actionid=3^actionname=View messages^actiongroupid=1^actionusertypelist=["ADMIN"]^actionseckeylist=["mnuMessagedata-view"]', 0, CURRENT_TIMESTAMP, 1),
	(14, 42, NULL, 4, 'actionid=4^actionname=Upload documents^actiongroupid=2^actionusertypelist=["ADMIN"]^actionseckeylist=["docs-upload"]', 0, CURRENT_TIMESTAMP, 1),
	(15, 42, NULL, 5, 'actionid=5^actionname=Upload stored documents^actiongroupid=2^actionusertypelist=["ADMIN"]^actionseckeylist=["dbdocs-upload"]', 0, CURRENT_TIMESTAMP, 1),
	(16, 42, NULL, 6, 'actionid=6^actionname=Upload data^actiongroupid=2^actionusertypelist=["ADMIN"]^actionseckeylist=["gendata-upload","gendataxls-upload"]', 0, CURRENT_TIMESTAMP, 1),
	(21, 43, NULL, 1, 'menuid=1^menulabel=Administration^menuparentid=0', 0, CURRENT_TIMESTAMP, 1),
	(22, 43, NULL, 2, 'menuid=11^menulabel=Roles^menuaction=role^menuseckey=role-view^menuparentid=1', 0, CURRENT_TIMESTAMP, 1),
	(23, 43, NULL, 3, 'menuid=12^menulabel=Messages^menuaction=messagedata^menuseckey=mnuMessagedata-view^menuparentid=1', 0, CURRENT_TIMESTAMP, 1),
	(24, 43, NULL, 4, 'menuid=2^menulabel=Uploads^menuparentid=0', 0, CURRENT_TIMESTAMP, 1),
	(25, 43, NULL, 5, 'menuid=21^menulabel=Documents^menuaction=upload^menuseckey=docs-upload^menuparentid=2', 0, CURRENT_TIMESTAMP, 1);
INSERT INTO uniquenumbers (UNKey, UNValue) VALUES ('registryentryvalues.id', 100);

-- reference codes
INSERT INTO refcodemaster (RECId, RECCode, RECCodeDesc) VALUES (1, 'USER_TYPE', 'User types'), (2, 'SECURITY_QUESTION', 'Security questions');
INSERT INTO refcodevalues (RCVId, RCVRECId, RCVValue, RCVDesc, RCVRecordCreator, RCVRecordCreateTime, RCVRecordVersion) VALUES
	(1, 1, 'ADMIN', 'Administrator', 0, CURRENT_TIMESTAMP, 1),
	(2, 1, 'USER', 'User', 0, CURRENT_TIMESTAMP, 1),
	(11, 2, 'FIRSTPET', 'What was the name of your first pet?', 0, CURRENT_TIMESTAMP, 1),
	(12, 2, 'BIRTHCITY', 'In which city were you born?', 0, CURRENT_TIMESTAMP, 1),
	(13, 2, 'FIRSTSCHOOL', 'What was the name of your first school?', 0, CURRENT_TIMESTAMP, 1);
INSERT INTO uniquenumbers (UNKey, UNValue) VALUES ('refcodevalues.id', 100);

-- roles
INSERT INTO rolemaster (RMId, RMName, RMDesc, RMUserTypes, RMActions, RMActive, RMRecordCreator, RMRecordCreateTime, RMRecordVersion)
	VALUES (1, 'ADMIN', 'Administrator', '["ADMIN"]', '[1,2,3,4,5,6]', 'Y', 0, CURRENT_TIMESTAMP, 1);
INSERT INTO uniquenumbers (UNKey, UNValue) VALUES ('rolemaster.id', 1);

-- users
-- admin's password is Admin@123 (README, Run); the column holds its SHA-256.
INSERT INTO Users (AUId, AUDomain, AULoginId, AUPassword1, AUPasswordUpdatedAt1, AUStatus, AUFailedLoginCount, AUForcePasswordChange,
	AUEmail, AUFirstName, AULastName, AURmIdList, AUUserTypes)
	VALUES (1, 'GLOBAL', 'admin', 'e86f78a8a3caf0b60d8e74e5942aa6d86dc150cd3c03338aef25b7d2d7e3acc7', CURRENT_TIMESTAMP, 'A', 0, 'N',
	'admin@localhost', 'Platform', 'Admin', '[1]', '["ADMIN"]');
INSERT INTO uniquenumbers (UNKey, UNValue) VALUES ('users.id', 1);

-- uploads
