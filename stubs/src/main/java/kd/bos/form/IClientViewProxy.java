// Stand-in for the host platform's client proxy of a view (kd.bos): actions sent to the user's browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void invokeControlMethod(String key, String method, Object... args);
}
