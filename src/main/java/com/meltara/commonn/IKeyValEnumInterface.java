/*
 * Declares one accessor, getCode, returning a value of type T; KeyValBean implements it.
 */
package com.meltara.commonn;

public interface IKeyValEnumInterface<T> {
	public T getCode();
}
