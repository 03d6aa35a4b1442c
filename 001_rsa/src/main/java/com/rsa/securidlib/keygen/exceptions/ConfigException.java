/*
 * ValidationException subclass with only the implicit no-argument constructor, so it carries no
 * message.
 */
package com.rsa.securidlib.keygen.exceptions;

public final class ConfigException extends ValidationException {
}
