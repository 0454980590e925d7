/*
 * Defines a runtime method annotation marked @NameBinding, so JAX-RS applies filters or
 * interceptors carrying it only to resource methods that carry it too.
 */
package com.meltara.commonn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface LoginRequired {
}
