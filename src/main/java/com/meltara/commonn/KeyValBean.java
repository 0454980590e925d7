/*
 * Pairs a code of type T with display text; getCode returns the code while toString returns the
 * text, so printing the bean shows the text.
 */
package com.meltara.commonn;

public class KeyValBean<T> implements IKeyValEnumInterface<T> {

	private T		code;
	private String	text;

	public KeyValBean(T pCode, String pText) {
		this.code = pCode;
		this.text = pText;
	}

	@Override
	public T getCode() {
		return this.code;
	}

	@Override
	public String toString() {
		return this.text;
	}
}
