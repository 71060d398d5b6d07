// Stand-in for Facebook Login (not served): a failed login.
package com.facebook;

public class FacebookException extends RuntimeException {
}
