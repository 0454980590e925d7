package com.meltara.commonn;

/**
 * Callback invoked once per row; pIndex gives the position of that row.
 */
@FunctionalInterface
public interface ResultSetListener<E> {
	/**
	 * A bean or any object to be processed
	 * 
	 * @param pBean
	 * 			The bean or entity object to be processed.
	 * @param pIndex
	 * 			The index of the entity being processed.
	 */
	public void onData(E pBean, int pIndex);
}
