/*
 * Defines four public string constants that other code can use as keys for messenger, token and
 * registration state.
 */
package com.welrerel.omadm;

public class QuickstartPreferences {

    public static final String MESSENGER = "messenger";
    public static final String TOKEN = "token";
    public static final String SENT_TOKEN_TO_SERVER = "sent_token_to_server";
    public static final String REGISTRATION_COMPLETE = "registration_complete";
}
