/*
 * Name-binding annotation for resource methods; secKey defaults to a one-element array holding
 * NO_KEY, so a bare use carries just that value.
 */
package com.meltara.commonn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Secured {
	public static final String NO_KEY = "*";

	String[] secKey() default { NO_KEY };
}
