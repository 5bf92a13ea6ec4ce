/* Stand-in for the platform's logger: writes to standard error with {} placeholders filled in order. */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        int from = 0;
        for (Object arg : args) {
            int at = sb.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            String value = String.valueOf(arg);
            sb.replace(at, at + 2, value);
            from = at + value.length();
        }
        System.err.println(level + " " + name + " - " + sb);
    }
}
