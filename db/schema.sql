-- Tables of the service (PostgreSQL). Unquoted names fold to lower case.

-- unique numbers (DBHelper.getUniqueNumber)
CREATE TABLE uniquenumbers (UNKey VARCHAR(200) PRIMARY KEY, UNValue BIGINT NOT NULL);

-- memory database

-- registry and reference codes

-- messages

-- login

-- users
CREATE TABLE Users (AUId BIGINT PRIMARY KEY, AUDomain VARCHAR(30) NOT NULL, AULoginId VARCHAR(60) NOT NULL,
	AUPassword1 VARCHAR(64), AUPassword2 VARCHAR(64), AUPasswordUpdatedAt1 TIMESTAMP, AUPasswordUpdatedAt2 TIMESTAMP,
	AUStatus VARCHAR(1) NOT NULL, AUFailedLoginCount BIGINT, AUReason VARCHAR(200), AUForcePasswordChange VARCHAR(1),
	AUEmail VARCHAR(100), AUMobile VARCHAR(20), AUFirstName VARCHAR(60), AUMiddleName VARCHAR(60), AULastName VARCHAR(60),
	AUSecretText VARCHAR(200), AUSecretImage VARCHAR(200), AUSecretQuestions VARCHAR(2000), AUSecretAnswers VARCHAR(2000),
	AUOtpEmail VARCHAR(500), AUOtpMobile VARCHAR(200), AURsaTokenKey VARCHAR(200), AURmIdList VARCHAR(500), AUUserTypes VARCHAR(500),
	UNIQUE (AUDomain, AULoginId));

-- uploads

-- reports
