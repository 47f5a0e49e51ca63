package unnamed;

/** Stand-in for the Flutter plugin result that HttpInterceptorConfig.configure answers. */
public interface ResultCallback {
    void success(Object result);
}
