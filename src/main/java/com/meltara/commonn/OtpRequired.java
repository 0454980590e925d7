/*
 * Marks resource methods so JAX-RS applies any filters or interceptors bearing this same
 * annotation to them, and holds two shared integer codes.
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
public @interface OtpRequired {
	public static final int OTP_IS_REQUIRED = 418;
	public static final int OTP_RETRY = 419;
}
