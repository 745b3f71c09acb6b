// Stand-in for the host platform's logger (kd.bos): writes to stderr only, never to the effects a user sees.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String message, Throwable t) {
        System.err.println(level + " " + name + " - " + message);
        if (t != null) {
            t.printStackTrace();
        }
    }

    /** Fills "{}" placeholders with the arguments in order. */
    private static String format(String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(message, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(message.substring(from)).toString();
    }

    public void info(String message, Object... args) {
        write("INFO", format(message, args), null);
    }

    public void warn(String message, Throwable t) {
        write("WARN", message, t);
    }

    public void warn(String message, Object... args) {
        write("WARN", format(message, args), null);
    }

    public void error(String message, Throwable t) {
        write("ERROR", message, t);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), t);
    }
}
