// Stand-in for the Cast Companion Library (cast.exceptions.TransientNetworkDisconnectionException):
// the connection to the cast device is briefly lost.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
