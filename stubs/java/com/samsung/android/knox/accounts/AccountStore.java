/* Part of the Knox stand-in: the accounts an admin added through one account policy, by id. */
package com.samsung.android.knox.accounts;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

class AccountStore<T extends Account> {
    final Map<Long, T> accounts = new LinkedHashMap<>();
    private long nextId = 1;

    long add(T account) {
        if (account == null || account.emailAddress == null || account.emailAddress.isEmpty())
            return -1;
        account.id = nextId++;
        accounts.put(account.id, account);
        return account.id;
    }

    /** Applies the change to account id; false if there is no such account. */
    boolean with(long id, Consumer<T> change) {
        T account = accounts.get(id);
        if (account == null)
            return false;
        change.accept(account);
        return true;
    }

    boolean setDefault(long id) {
        if (!accounts.containsKey(id))
            return false;
        for (T account : accounts.values())
            account.isDefault = account.id == id;
        return true;
    }

    Account[] all() {
        return accounts.values().toArray(new Account[0]);
    }
}
