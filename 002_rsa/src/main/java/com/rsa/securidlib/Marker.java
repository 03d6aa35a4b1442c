/*
 * Declares an empty interface; implementing it adds a type but no methods.
 */
package com.rsa.securidlib;

public interface Marker {
}
