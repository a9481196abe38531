package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's method channel: a named channel on the messenger with one handler.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Flutter's Result also has error(code, message, details); this stub's Result does not.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
