package kd.bos.form;

/** Stand-in for the host platform's client proxy: calls on controls in the person's browser. */
public interface IClientViewProxy {

    void invokeControlMethod(String key, String method, Object... args);
}
