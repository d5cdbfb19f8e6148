package t3.utils.userrolemanagement.containers;

/**
 * A privilege action, e.g. "find", with a one-line description. Two actions are equal when their
 * names are equal, so lists from different sources can be compared and subtracted.
 */
public class Action {

	private final String name;

	private final String description;

	public Action(String name, String description) {
		this.name = name == null ? "" : name;
		this.description = description == null ? "" : description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Action && ((Action) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
