package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Capacitor's BridgeActivity and its bridge (see README). Plugins registered before
 * onCreate are created there, handed the activity and loaded; new intents, pauses and resumes are
 * forwarded to them; callPlugin routes a call of the web side to a plugin's @PluginMethod, as the bridge does.
 */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : pluginClasses) {
            Plugin plugin;
            try {
                plugin = c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + c.getName(), e);
            }
            plugin.activity = this;
            plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (Plugin plugin : plugins.values()) plugin.handleOnNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Plugin plugin : plugins.values()) plugin.handleOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    /** The plugin the web side knows by this name, or null. */
    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /**
     * Calls a plugin method as the web side does; the returned call carries the outcome, or stays
     * pending while the plugin keeps it. An unknown plugin or method rejects the call.
     */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject(pluginName + "." + methodName + " is not implemented.");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(pluginName + "." + methodName + " failed", e);
        }
        return call;
    }
}
