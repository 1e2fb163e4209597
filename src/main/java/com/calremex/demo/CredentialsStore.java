/*
 * Persists SIP credentials to a private SharedPreferences file and reads them back, either as a
 * yes/no check or as one "!"-separated string. saveCredentials writes all three values in one
 * commit. hasCredentials and getCredentials each reopen the same file by name and treat an empty
 * or absent value as missing, so they agree on when credentials exist. getCredentials also appends
 * a push token read from the same file under a key that is not written here.
 */
package com.calremex.demo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over the private preferences file "com.calremex.credentials.key_file", which holds
 * the SIP user name, password and server.
 */
public class CredentialsStore {

    /**
     * Preference keys used by all three methods; changing one leaves values stored under the old
     * key unread.
     */
    public static String userNameKey = "NSIP_USER_NAME";
    public static String passwordKey = "NSIP_PASSWORD";
    public static String sipServerKey = "NSIP_SIP_SERVER";
    public static String noCredsValue = "NO_CREDS";

    public static void saveCredentials( Context c,
                                 String userName, String password,
                                 String sipServer ) {

        Logger.debug( "NSIP_SERVICE",
                "Writing Credentials. User name: " + userName );

        SharedPreferences userPrefs;
        SharedPreferences.Editor prefsEditor;
        userPrefs = c.getSharedPreferences( "com.calremex.credentials.key_file", Context.MODE_PRIVATE );
        prefsEditor = userPrefs.edit();
        prefsEditor.putString( userNameKey, userName );
        prefsEditor.putString( passwordKey, password );
        prefsEditor.putString( sipServerKey, sipServer );
        // commit stores the values before it returns, so a read made right afterwards sees them.
        prefsEditor.commit();
    }

    public static boolean hasCredentials( Context c ) {

        SharedPreferences userPrefs =
                c.getSharedPreferences( "com.calremex.credentials.key_file", Context.MODE_PRIVATE );

        String userName = userPrefs.getString( userNameKey, "" );
        String password = userPrefs.getString( passwordKey, "" );
        String sipServer = userPrefs.getString( sipServerKey, "" );

        // True only when all three are non-empty; a missing key reads as the empty default.
        return ( userName.length() != 0 ) &&
               ( password.length() != 0 ) &&
               ( sipServer.length() != 0 );
    }

    public static String getCredentials( Context c ) {

        SharedPreferences userPrefs =
                c.getSharedPreferences( "com.calremex.credentials.key_file", Context.MODE_PRIVATE );

        String userName = userPrefs.getString( userNameKey, "" );
        String password = userPrefs.getString( passwordKey, "" );
        String sipServer = userPrefs.getString( sipServerKey, "" );
        String fcmToken = userPrefs.getString( "FCM_TOKEN", "" );

        if( ( userName.length() == 0 ) ||
            ( password.length() == 0 ) ||
            ( sipServer.length()   == 0 )) {

            return noCredsValue;
        }
        else {
            // For user "alice", password "pw", server "srv" and token "ab:cd", the result is
            // "alice!pw!srv!abnsipcd". With no stored token, the "" default makes the result end
            // in a lone "!".
            StringBuffer response = new StringBuffer( userName );
            response.append( "!" );
            response.append( password );
            response.append( "!" );
            response.append( sipServer );
            if( fcmToken != null ) {
                response.append( "!" );
                // Replace the first ':' of the token with "nsip"
                StringBuffer token = new StringBuffer( fcmToken );
                int index = token.indexOf( ":" );
                if( index >= 0 ) {
                    token.replace( index, index+1,"nsip" );
                }

                response.append( token.toString() );
            }
            else {
                response.append( "!\"\"" );
            }

            return response.toString();
        }
    }
}
