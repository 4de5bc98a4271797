package com.getcapacitor;

/**
 * Stand-in for Capacitor's PluginCall (see README): one call from the web side, carrying its
 * arguments and, once settled, what its promise gets: the resolved data or the reject message.
 */
public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    /** The argument as a string; the default when the key is missing, null when it is not a string. */
    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        if (value == null) return defaultValue;
        return value instanceof String ? (String) value : null;
    }

    public void resolve(JSObject data) {
        result = data;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String message) {
        errorMessage = message;
    }

    /** Nothing to do here: this bridge drops no call, the plugin holding a kept call settles it later. */
    public void setKeepAlive(Boolean keepAlive) {
    }

    /** The resolved data, or null while the call is pending or after it was rejected. */
    public JSObject getResult() {
        return result;
    }

    /** The reject message, or null while the call is pending or after it resolved. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
