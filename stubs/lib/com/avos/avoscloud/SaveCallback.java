// Plain stand-in for LeanCloud's SaveCallback (see AVInstallation).
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
