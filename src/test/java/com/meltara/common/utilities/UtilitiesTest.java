/*
 * Checks DBHelper string quoting and its per-key counters against the test database, and
 * literal-delimiter splitting in CommonUtilities.
 */
package com.meltara.common.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meltara.commonn.TestDatabase;

public class UtilitiesTest
{
	@BeforeAll
	static void init() throws Exception
	{
		TestDatabase.init();
	}

	@Test
	void formatStringCannotBreakOutOfTheLiteral() throws Exception
	{
		// The value contains a quote and a statement separator. Selecting it back unchanged as one
		// column shows formatString keeps all of it inside a single literal.
		String lValue = "x'); DROP TABLE uniquenumbers; --";
		try(Connection lConnection = DBHelper.getInstance().getConnection(); Statement lStatement = lConnection.createStatement();
			ResultSet lResultSet = lStatement.executeQuery("SELECT " + DBHelper.getInstance().formatString(lValue)))
		{
			assertTrue(lResultSet.next());
			assertEquals(lValue, lResultSet.getString(1));
		}
	}

	@Test
	void uniqueNumbersIncreasePerKey() throws Exception
	{
		DBHelper lHelper = DBHelper.getInstance();
		long lFirst = lHelper.getUniqueNumber(null, "Test.Id");
		// The counter key ignores case, so "Test.Id" and "test.id" advance one counter, while a
		// key seen for the first time starts at 1.
		long lSecond = lHelper.getUniqueNumber(null, "test.id");
		long lOther = lHelper.getUniqueNumber(null, "other.id");
		assertEquals(lFirst + 1, lSecond);
		assertEquals(1, lOther);
	}

	@Test
	void splitStringOnLiteralDelimiterKeepsEmptyTokens()
	{
		// "^" is taken literally rather than as a pattern, and the empty token between the two
		// delimiters is kept. A null input gives an empty array.
		assertArrayEquals(new String[] {"a", "", "b"}, CommonUtilities.splitString("a^^b", "^"));
		assertEquals(0, CommonUtilities.splitString(null, ",").length);
	}
}
