package t3.utils.connman;

import java.util.UUID;

/**
 * An entry of the recent connections list on the welcome page. The page links to
 * three://connect/&lt;connectionId&gt; and shows the description. The connection info is kept so that a
 * quick connection, which is not saved, can be opened again from the list.
 */
public class RecentConnection {

	public final UUID connectionId;
	public final String description;
	public final ConnectionInfo connectionInfo;

	public RecentConnection(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
		this.connectionId = connectionInfo.getId();
		this.description = connectionInfo.toString();
	}
}
