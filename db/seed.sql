-- Data the service needs at its first start.

-- registry

-- reference codes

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
