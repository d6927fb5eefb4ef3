// Stand-in for Capacitor's bridge (com.getcapacitor), which can't run in this build: see README.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The activity that hosts the webview and its plugins. The webview's side is
 * {@link #callPlugin} (Capacitor.Plugins.&lt;name&gt;.&lt;method&gt;(data)) and {@link #addListener}.
 */
public class BridgeActivity extends Activity {

    private static final int PERMISSION_REQUEST = 9538;

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private Plugin askingPlugin;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.activity = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load plugin " + pluginClass.getName(), e);
            }
        }
    }

    /** Calls a @PluginMethod of a loaded plugin by their names, as the webview does. */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject data) {
        // In Capacitor, webview calls reach a plugin on a bridge handler thread and return without
        // waiting for it; this stub calls the method by reflection on the caller's thread and
        // returns only after it has run.
        Plugin plugin = plugin(pluginName);
        PluginCall call = new PluginCall(data);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName + " is not a @PluginMethod");
            }
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot call " + pluginName + "." + methodName, e);
        }
        return call;
    }

    /** The webview's addListener(eventName, listener) on a plugin. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        plugin(pluginName).addListener(eventName, listener);
    }

    void requestPermissions(Plugin plugin, String[] permissions) {
        askingPlugin = plugin;
        requestPermissions(permissions, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST || askingPlugin == null) return;
        Plugin plugin = askingPlugin;
        askingPlugin = null;
        try {
            plugin.onPermissionResult();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("permission callback failed", e);
        }
    }

    private Plugin plugin(String name) {
        Plugin plugin = plugins.get(name);
        if (plugin == null) throw new IllegalArgumentException("no plugin " + name);
        return plugin;
    }
}
