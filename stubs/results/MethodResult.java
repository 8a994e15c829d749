/*
 * Stand-in for the Flutter engine's reply to a method call.
 */
package results;

public interface MethodResult {
    void success(Object result);

    void error(Object details, String code, String message);

    void notImplemented();
}
