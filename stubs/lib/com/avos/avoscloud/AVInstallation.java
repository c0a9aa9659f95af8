// Plain stand-in for LeanCloud push's AVInstallation: no push service here; it keeps what is put
// and a save always succeeds.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

public class AVInstallation {
    private static final AVInstallation CURRENT = new AVInstallation();

    private final Map<String, Object> values = new HashMap<String, Object>();

    public static AVInstallation getCurrentInstallation() {
        return CURRENT;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public void saveInBackground() {
    }

    public void saveInBackground(SaveCallback callback) {
        callback.done(null);
    }
}
