// Stand-in for Firebase's network error (not served): the type a failed sign-in reports when the network fails.
// The Auth stand-in holds its accounts in memory, so it never fails this way.
package com.google.firebase;

public class FirebaseNetworkException extends Exception {
}
