package unnamed;

/** One line of the ParserContext log: a text, when it last came and how often. */
class LogEntry {
    private final ParserContext context;
    final String name;
    private Timestamp token;
    private int count;

    LogEntry(ParserContext context, String name) {
        this.context = context;
        this.name = name;
        refresh();
    }

    /** The same text came again. */
    void refresh() {
        count++;
        token = Timestamp.now();
    }

    Timestamp getToken() {
        return token;
    }

    static int getCount(LogEntry entry) {
        return entry.count;
    }
}
