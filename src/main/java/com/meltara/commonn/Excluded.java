/*
 * Runtime field annotation; CompositeGenericDAO skips any field that carries it when building its
 * table groups.
 */
package com.meltara.commonn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface Excluded
{
}
