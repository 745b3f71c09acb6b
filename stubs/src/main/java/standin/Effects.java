// Part of the host stand-in: every effect a user would see, one line each, in order; printed as it happens.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Effects {
    private static final List<String> LINES = new ArrayList<>();

    private Effects() {
    }

    public static synchronized void line(String line) {
        LINES.add(line);
        System.out.println(line);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
