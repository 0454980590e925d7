/*
 * Declares an empty interface, so implementing it adds only the type, no methods.
 */
package com.meltara.commonn;

public interface IAuthenticationHandler {
}
