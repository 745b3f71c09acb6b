package kd.sit.itc.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import standin.Host;

/** Runs a user's script lines through the host, as the start does, for the job tests. */
public final class Jobs {
    private Jobs() {
    }

    /** A new host seeded by the data line, running the lines; everything it printed. */
    public static List<String> run(String data, String... lines) {
        Host host = new Host();
        assertTrue(host.run(data));
        host.runAll(lines);
        return host.output();
    }

    /** Asserts that every line was printed. */
    public static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing: " + line + " in\n" + String.join("\n", out));
        }
    }
}
