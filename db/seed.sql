-- Data the service needs at its first start.

-- registry

-- reference codes

-- roles

-- users

-- uploads
