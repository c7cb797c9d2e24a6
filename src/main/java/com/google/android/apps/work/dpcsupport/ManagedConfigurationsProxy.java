/*
 * Bound service that hands clients the binder of a Messenger whose handler, built with the
 * application context, processes their messages.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public class ManagedConfigurationsProxy extends Service {
  private Messenger messenger;
  
  /**
   * onCreate always runs before onBind, so the messenger is set here.
   */
  public IBinder onBind(Intent intent) {
    return this.messenger.getBinder();
  }
  
  public void onCreate() {
    this.messenger = new Messenger(new ManagedConfigurationsProxyHandler(getApplicationContext()));
  }
}
