package kd.bos.logging;

/** Stand-in for the host platform's log factory: logs to stderr. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message) {
                if (Boolean.getBoolean("kd.log.info")) {
                    System.err.println("[info] " + name + ": " + message);
                }
            }
        };
    }
}
