package t3.dataman.gui.megashell;

/**
 * Where the shell is connected: host, server process and version, replica set state and the
 * current database. A status that is not OK means the shell could not reach its server.
 */
public class ShellStatus {

    private final boolean statusOk;
    private final String host;
    private final String process;
    private final String version;
    private final String state;
    private final String db;

    public ShellStatus(boolean statusOk, String host, String process, String version, String state, String db) {
        this.statusOk = statusOk;
        this.host = host;
        this.process = process;
        this.version = version;
        this.state = state;
        this.db = db;
    }

    public boolean isStatusOk() {
        return statusOk;
    }

    public String getHost() {
        return host;
    }

    public String getProcess() {
        return process;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The replica set member state, such as PRIMARY; empty for a standalone server.
     */
    public String getState() {
        return state;
    }

    public String getDb() {
        return db;
    }

    @Override
    public String toString() {
        return "ShellStatus[ok=" + statusOk + ", host=" + host + ", process=" + process + ", version=" + version
                + ", state=" + state + ", db=" + db + "]";
    }
}
