// Stand-in for com.apkmanager.dialog.abror, outside code that no package registry serves. The real
// class shows a dialog injected into MainActivity; that dialog is not reproduced here.
package com.apkmanager.dialog;

import android.app.Activity;

public class abror {

    public static void sD(Activity activity) {
    }
}
