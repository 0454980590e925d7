/*
 * Name-binding marker with no members: JAX-RS applies filters or interceptors bearing it to the
 * resource methods bearing it.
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
public @interface PageTokenRequired {
}
