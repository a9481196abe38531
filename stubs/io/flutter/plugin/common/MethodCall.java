package io.flutter.plugin.common;

/**
 * Stand-in for a Flutter method call: the method's name and its argument as the Dart side sent it.
 */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }
}
