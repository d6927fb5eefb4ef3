// Stand-in for Capacitor's bridge (com.getcapacitor), which can't run in this build: see README.
package com.getcapacitor;

/** One call from the webview to a plugin method, with its data and, once answered, its result. */
public class PluginCall {

    private final JSObject data;
    private JSObject result;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        this.result = result;
    }

    /** What the webview's promise resolved with; null while the call is unanswered. */
    public JSObject getResult() {
        return result;
    }
}
