/*
 * Stand-in for the host platform's log factory: errors go to standard error; info lines only when
 * the system property kd.log.info is set. "{}" marks take the arguments in turn.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                if (System.getProperty("kd.log.info") != null) {
                    print("INFO", message, args);
                }
            }

            @Override
            public void error(String message, Object... args) {
                print("ERROR", message, args);
            }

            @Override
            public void error(Throwable throwable) {
                print("ERROR", "", throwable);
            }

            private void print(String level, String message, Object... args) {
                StringBuilder text = new StringBuilder(message);
                for (Object arg : args) {
                    int mark = text.indexOf("{}");
                    if (mark >= 0 && !(arg instanceof Throwable)) {
                        text.replace(mark, mark + 2, String.valueOf(arg));
                    }
                }
                System.err.println("[" + level + "] " + name + " " + text);
                if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    ((Throwable) args[args.length - 1]).printStackTrace();
                }
            }
        };
    }
}
