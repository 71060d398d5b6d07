// Stand-in for Facebook Login (served; sign-in services are not run here): a failed login.
package com.facebook;

public class FacebookException extends RuntimeException {
}
