package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource plus the actions allowed on it.
 */
public class Privilege implements Cloneable {

	private Resource resource;

	private final List<Action> actions = new ArrayList<>();

	public Privilege(Resource resource) {
		this.resource = resource;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	/**
	 * The live list, edited in place by the privilege dialog.
	 */
	public List<Action> getActionList() {
		return actions;
	}

	/**
	 * The clone has its own action list, so edits to it leave this privilege untouched.
	 */
	@Override
	public Privilege clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * Writes this privilege's resource and actions into target. The target keeps its own list
	 * object.
	 */
	public void copyTo(Privilege target) {
		if (target == this) {
			return;
		}
		target.resource = resource;
		target.actions.clear();
		target.actions.addAll(actions);
	}

	Privilege copy() {
		Privilege p = new Privilege(resource);
		p.actions.addAll(actions);
		return p;
	}
}
