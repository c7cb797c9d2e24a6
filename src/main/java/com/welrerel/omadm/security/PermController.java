/*
 * Declares the activity lifecycle and result callbacks that an implementation must receive:
 * resume, pause, stop, activity results and permission results.
 */
package com.welrerel.omadm.security;

import android.content.Intent;

import androidx.annotation.NonNull;

public interface PermController {
    void onResume();
    void onPause();
    void onStop();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
