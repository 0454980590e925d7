/*
 * Stores rows only inside its indexes. Each Index maps a key list, built from chosen column
 * numbers, to the rows holding it, and keeps each row's key for removal. add checks every unique
 * index before inserting into any, so a clash changes nothing; remove and delete take a row out of
 * all indexes. Reads copy lists under the read lock and writes hold the write lock. The
 * package-private key, find, add, remove and delete serve MemoryDBConnection.
 */
package com.meltara.common.memdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named set of rows with indexes over their getColumnValue(int) columns. Selects hand out the stored objects. A row
 * whose key columns are all null stays out of that index. A read/write lock guards the indexes.
 */
public class MemoryTable
{
	private static final Logger logger = LoggerFactory.getLogger(MemoryTable.class);
	private final String name;
	/**
	 * Insertion order matters: getPrimaryKeyIndex returns the first unique index added, or null if
	 * none.
	 */
	private final Map<String, Index> indexes = new LinkedHashMap<String, Index>();
	/**
	 * Reentrant, so delete can call find and remove while holding the write lock; a writer may
	 * also take the read lock.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

//*************************************************************************************************************************************************************************

	/**
	 * Rows arrive as objects on this single node, so the row class is not needed to build them.
	 */
	public MemoryTable(String pName, Class<?> pRowClass)
	{
		name = pName;
	}

//*************************************************************************************************************************************************************************

	public String getName()
	{
		return name;
	}

//*************************************************************************************************************************************************************************

	public void addIndex(String pIndexName, boolean pUnique, int[] pColumns)
	{
		lock.writeLock().lock();
		try
		{
			// A same-named index is replaced, and the new index starts empty, holding only rows
			// added after it.
			indexes.put(pIndexName, new Index(pUnique, pColumns));
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

//*************************************************************************************************************************************************************************

	/**
	 * A row that clashes on a unique index is logged and skipped, so one bad record does not stop the load.
	 */
	public void addRows(Collection<? extends IMemoryTableRow> pRows)
	{
		for(IMemoryTableRow lRow : pRows)
		{
			try
			{
				add(lRow);
			}
			catch(MemoryDBException lException)
			{
				// Only MemoryDBException is caught; any other exception from add stops the loop
				// and leaves earlier rows in place.
				logger.error("Row skipped in " + name + ": " + lException.getMessage());
			}
		}
	}

//*************************************************************************************************************************************************************************

	public String getPrimaryKeyIndex()
	{
		for(Map.Entry<String, Index> lEntry : indexes.entrySet())
		{
			if(lEntry.getValue().unique) return lEntry.getKey();
		}
		return null;
	}

//*************************************************************************************************************************************************************************

	public IMemoryTableRow selectSingleRow(String pIndexName, Object[] pKey) throws MemoryDBException
	{
		List<IMemoryTableRow> lRows = find(pIndexName, pKey);
		// With a non-unique index, the first row added under the key is returned.
		return lRows.isEmpty() ? null : lRows.get(0);
	}

//*************************************************************************************************************************************************************************

	public IMemoryTableRow selectSingleRow(String pIndexName, IMemoryTableRow pProbe) throws MemoryDBException
	{
		return selectSingleRow(pIndexName, key(pIndexName, pProbe));
	}

//*************************************************************************************************************************************************************************

	@SuppressWarnings("unchecked")
	public <T extends IMemoryTableRow> Vector<T> selectRow(String pIndexName, Object[] pKey) throws MemoryDBException
	{
		return new Vector<T>((List<T>) find(pIndexName, pKey));
	}

//*************************************************************************************************************************************************************************

	/**
	 * All rows of the index, ordered by its key (nulls first).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends IMemoryTableRow> Vector<T> selectAllRows(String pIndexName) throws MemoryDBException
	{
		lock.readLock().lock();
		try
		{
			// Entries are copied and sorted under the read lock, so adds and removes cannot change
			// them while sorting.
			List<Map.Entry<List<Object>, List<IMemoryTableRow>>> lEntries = new ArrayList<>(index(pIndexName).rows.entrySet());
			lEntries.sort((pLeft, pRight) ->
			{
				// Compares key columns left to right; keys of one index have equal length. For [1,
				// "b"] against [1, "a"], the first columns tie and "b" after "a" gives 1. Rows
				// under one key stay in insertion order, and rows kept out of the index for
				// all-null keys are missing from the result.
				for(int lIndex = 0; lIndex < pLeft.getKey().size(); lIndex++)
				{
					// Key values in one column must be mutually Comparable, or the cast or
					// compareTo throws.
					Comparable lLeft = (Comparable) pLeft.getKey().get(lIndex);
					Comparable lRight = (Comparable) pRight.getKey().get(lIndex);
					int lResult = lLeft == null ? (lRight == null ? 0 : -1) : (lRight == null ? 1 : lLeft.compareTo(lRight));
					if(lResult != 0) return lResult;
				}
				return 0;
			});
			Vector<T> lResult = new Vector<T>();
			for(Map.Entry<List<Object>, List<IMemoryTableRow>> lEntry : lEntries)
			{
				lResult.addAll((List<T>) lEntry.getValue());
			}
			return lResult;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

//*************************************************************************************************************************************************************************

	Object[] key(String pIndexName, IMemoryTableRow pProbe) throws MemoryDBException
	{
		// Built from the probe's current column values, in the index's column order.
		return index(pIndexName).key(pProbe).toArray();
	}

//*************************************************************************************************************************************************************************

	List<IMemoryTableRow> find(String pIndexName, Object[] pKey) throws MemoryDBException
	{
		lock.readLock().lock();
		try
		{
			// Arrays.asList gives a List equal to the stored ArrayList key by List.equals, so an
			// index over columns {2, 0} is looked up with {value of column 2, value of column 0}.
			List<IMemoryTableRow> lRows = index(pIndexName).rows.get(Arrays.asList(pKey));
			// A fresh list is returned, so callers, and delete while it removes, iterate a copy
			// that later index changes do not affect.
			return lRows == null ? new ArrayList<IMemoryTableRow>() : new ArrayList<IMemoryTableRow>(lRows);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

//*************************************************************************************************************************************************************************

	void add(IMemoryTableRow pRow) throws MemoryDBException
	{
		lock.writeLock().lock();
		try
		{
			// All unique indexes are checked before any index is changed, so a duplicate leaves
			// the row in none of them.
			for(Map.Entry<String, Index> lEntry : indexes.entrySet())
			{
				Index lIndex = lEntry.getValue();
				// A key of only nulls is never stored, so such a row never clashes, even on a
				// unique index.
				if(lIndex.unique && lIndex.rows.containsKey(lIndex.key(pRow)))
				{
					throw new MemoryDBException("Duplicate key " + lIndex.key(pRow) + " in index " + lEntry.getKey() + " of " + name);
				}
			}
			for(Index lIndex : indexes.values())
			{
				lIndex.add(pRow);
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

//*************************************************************************************************************************************************************************

	void remove(IMemoryTableRow pRow)
	{
		lock.writeLock().lock();
		try
		{
			for(Index lIndex : indexes.values())
			{
				lIndex.remove(pRow);
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

//*************************************************************************************************************************************************************************

	/**
	 * Removes every row matching the key and returns them; no match removes nothing.
	 */
	List<IMemoryTableRow> delete(String pIndexName, Object[] pKey) throws MemoryDBException
	{
		lock.writeLock().lock();
		try
		{
			// Find and removal run under one write lock, so no other thread sees only some
			// matching rows removed.
			List<IMemoryTableRow> lRows = find(pIndexName, pKey);
			for(IMemoryTableRow lRow : lRows)
			{
				remove(lRow);
			}
			return lRows;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

//*************************************************************************************************************************************************************************

	private Index index(String pIndexName) throws MemoryDBException
	{
		Index lIndex = indexes.get(pIndexName);
		if(lIndex == null) throw new MemoryDBException("No index " + pIndexName + " in " + name);
		return lIndex;
	}

//*************************************************************************************************************************************************************************

	/**
	 * Each row's key is kept as it was when the row was added, so a row whose columns change since is still removed.
	 */
	private static class Index
	{
		private final boolean unique;
		private final int[] columns;
		/**
		 * Key list to rows; a non-unique index keeps rows that share a key in insertion order.
		 */
		private final Map<List<Object>, List<IMemoryTableRow>> rows = new HashMap<>();
		/**
		 * Row to the key computed when it was added, by identity.
		 */
		private final Map<IMemoryTableRow, List<Object>> keys = new IdentityHashMap<>();

		private Index(boolean pUnique, int[] pColumns)
		{
			unique = pUnique;
			columns = pColumns;
		}

		private List<Object> key(IMemoryTableRow pRow)
		{
			List<Object> lKey = new ArrayList<Object>();
			for(int lColumn : columns)
			{
				lKey.add(pRow.getColumnValue(lColumn));
			}
			return lKey;
		}

		private void add(IMemoryTableRow pRow)
		{
			List<Object> lKey = key(pRow);
			// Only an all-null key is skipped: [null, 3] is still indexed, [null, null] is not.
			if(lKey.stream().allMatch(lValue -> lValue == null)) return;
			rows.computeIfAbsent(lKey, lIgnored -> new ArrayList<IMemoryTableRow>()).add(pRow);
			keys.put(pRow, lKey);
		}

		private void remove(IMemoryTableRow pRow)
		{
			List<Object> lKey = keys.remove(pRow);
			List<IMemoryTableRow> lRows = lKey == null ? null : rows.get(lKey);
			if(lRows == null) return;
			// Matches by identity, so another row equal by equals stays in the list.
			lRows.removeIf(lRow -> lRow == pRow);
			// Dropping the empty list matters: the unique check in MemoryTable.add uses
			// containsKey, which would otherwise reject a later row with this key.
			if(lRows.isEmpty()) rows.remove(lKey);
		}
	}
}
