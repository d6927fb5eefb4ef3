// Stand-in for Capacitor's bridge (com.getcapacitor), which can't run in this build: see README.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Base of a plugin: its activity, the webview's listeners and its permission requests. */
public class Plugin {

    BridgeActivity activity;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private PluginCall permissionCall;
    private String permissionCallback;

    /** Called once the bridge has created the plugin. */
    public void load() {}

    public Context getContext() {
        return activity;
    }

    void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
            listener.accept(data);
        }
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        permissionCall = call;
        permissionCallback = callbackName;
        activity.requestPermissions(this, permissionsFor(alias));
    }

    /** Hands the saved call to the plugin's @PermissionCallback method once Android answered. */
    void onPermissionResult() throws ReflectiveOperationException {
        Method callback = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
        if (!callback.isAnnotationPresent(PermissionCallback.class)) {
            throw new NoSuchMethodException(permissionCallback + " is not a @PermissionCallback");
        }
        callback.setAccessible(true);
        callback.invoke(this, permissionCall);
    }

    /**
     * In this stub a permission that is not granted always reports DENIED, even before it was ever
     * asked for; Capacitor can report PROMPT in that case.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsFor(alias)) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    private String[] permissionsFor(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("no permission alias " + alias);
    }
}
