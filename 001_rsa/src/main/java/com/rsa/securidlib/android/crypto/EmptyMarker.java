/*
 * Declares a final class with no members and no behavior.
 */
package com.rsa.securidlib.android.crypto;

public final class EmptyMarker {
}
