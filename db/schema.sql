-- Tables of the service (PostgreSQL). Unquoted names fold to lower case.

-- unique numbers (DBHelper.getUniqueNumber)
CREATE TABLE uniquenumbers (UNKey VARCHAR(200) PRIMARY KEY, UNValue BIGINT NOT NULL);

-- memory database

-- registry and reference codes

-- messages

-- login

-- users

-- uploads

-- reports
