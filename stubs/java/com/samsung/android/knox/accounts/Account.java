/* Stand-in for the Knox SDK's account record: what email and Exchange accounts share. */
package com.samsung.android.knox.accounts;

public class Account {
    public long id = -1;
    public String displayName, emailAddress, senderName, signature;
    public boolean isDefault, isNotify, emailNotificationVibrateAlways;
}
