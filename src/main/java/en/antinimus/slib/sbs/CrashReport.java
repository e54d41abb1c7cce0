package en.antinimus.slib.sbs;

/**
 * One failure caught by SBS: the module label, what was thrown, the game tick and wall-clock time
 * it happened at, the level it happened in (may be empty) and the thread it ran on.
 */
public record CrashReport(String module, Throwable throwable, long gameTime, long wallMillis,
        String levelId, String threadName) {

    /** Longest description handed to the warning screen and the log line. */
    public static final int MAX_DESCRIPTION = 200;

    /** {@code "SimpleName: message"}, or only the name when there is no message; capped in length. */
    public String shortDescription() {
        String msg = throwable.getMessage();
        String text = throwable.getClass().getSimpleName();
        if (msg != null && !msg.isBlank()) text += ": " + msg.strip();
        return text.length() <= MAX_DESCRIPTION ? text : text.substring(0, MAX_DESCRIPTION - 3) + "...";
    }
}
