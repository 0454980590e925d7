package com.meltara.commonn;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Creates database commonn_test afresh from db/schema.sql and db/seed.sql, once per test JVM, and points the settings at it.
 */
public class TestDatabase
{
	private static boolean ready;

	public static synchronized void init() throws Exception
	{
		if(ready) return;
		String lServer = "jdbc:postgresql://localhost:5432/";
		try(Connection lConnection = DriverManager.getConnection(lServer + "commonn", "commonn", "commonn"); Statement lStatement = lConnection.createStatement())
		{
			lStatement.execute("DROP DATABASE IF EXISTS commonn_test WITH (FORCE)");
			lStatement.execute("CREATE DATABASE commonn_test");
		}
		try(Connection lConnection = DriverManager.getConnection(lServer + "commonn_test", "commonn", "commonn"); Statement lStatement = lConnection.createStatement())
		{
			lStatement.execute(Files.readString(Paths.get("db/schema.sql")));
			lStatement.execute(Files.readString(Paths.get("db/seed.sql")));
		}
		System.setProperty("db.url", lServer + "commonn_test");
		ready = true;
	}
}
