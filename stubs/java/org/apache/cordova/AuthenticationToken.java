/*
 * Stand-in for Cordova's AuthenticationToken (Cordova's Android framework is served only as source
 * that does not compile against SDK 35): a user name and password for an HTTP auth request.
 */
package org.apache.cordova;

public class AuthenticationToken {

    private String userName;
    private String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
