// Stand-in for the Cast Companion Library (cast.exceptions.NoConnectionException): no cast device
// is connected.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
}
