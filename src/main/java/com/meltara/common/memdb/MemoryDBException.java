/*
 * Checked exception the memory database raises for an unknown table or index, or a duplicate
 * unique key.
 */
package com.meltara.common.memdb;

public class MemoryDBException extends Exception
{
	private static final long serialVersionUID = 1L;

//*************************************************************************************************************************************************************************

	public MemoryDBException(String pMessage)
	{
		super(pMessage);
	}
}
