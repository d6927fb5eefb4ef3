// Stand-in for Capacitor's bridge (com.getcapacitor), which can't run in this build: see README.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object passed between the webview and a plugin; put never throws. */
public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    @Override
    public JSObject put(String key, boolean value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return set(key, value);
    }

    public JSObject put(String key, String value) {
        return set(key, value);
    }

    private JSObject set(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
