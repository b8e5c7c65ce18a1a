// Stand-in for Facebook's sign-in service (not rebuilt).
package com.facebook.login;

public final class LoginResult {
    LoginResult() {
    }
}
