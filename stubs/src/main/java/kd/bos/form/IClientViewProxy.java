// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object... args);
    void preInvokeControlMethod(String key, String method, Object... args);
}
