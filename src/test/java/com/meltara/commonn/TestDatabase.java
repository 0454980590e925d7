package com.meltara.commonn;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Creates database commonn_test (or the one system property test.db names) afresh from db/schema.sql and db/seed.sql, once per test JVM, and points the settings at it.
 */
public class TestDatabase
{
	/**
	 * Set only after a complete rebuild, so a failed rebuild is tried again on the next call.
	 */
	private static boolean ready;

	public static synchronized void init() throws Exception
	{
		if(ready) return;
		String lServer = "jdbc:postgresql://localhost:5432/";
		String lName = System.getProperty("test.db", "commonn_test");
		// Connects to database commonn because the test database cannot be dropped or created
		// while connected to it.
		try(Connection lConnection = DriverManager.getConnection(lServer + "commonn", "commonn", "commonn"); Statement lStatement = lConnection.createStatement())
		{
			// FORCE ends other sessions on the old test database, which would otherwise block the
			// drop.
			lStatement.execute("DROP DATABASE IF EXISTS " + lName + " WITH (FORCE)");
			lStatement.execute("CREATE DATABASE " + lName);
		}
		try(Connection lConnection = DriverManager.getConnection(lServer + lName, "commonn", "commonn"); Statement lStatement = lConnection.createStatement())
		{
			lStatement.execute(Files.readString(Paths.get("db/schema.sql")));
			lStatement.execute(Files.readString(Paths.get("db/seed.sql")));
		}
		// The web app reads db.url, so this must be set before TestServer starts it.
		System.setProperty("db.url", lServer + lName);
		ready = true;
	}
}
