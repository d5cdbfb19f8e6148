package t3.dataman.gui.userrolemanager.role;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;

import t3.utils.userrolemanagement.containers.Privilege;

/**
 * Content of the privileges tree. The input is a role's privilege list; each privilege's children
 * are its actions.
 */
public class PrivilegesTreeContentProvider implements ITreeContentProvider {

	private static final Object[] NONE = new Object[0];

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Collection) {
			return ((Collection<?>) inputElement).toArray();
		}
		return NONE;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Privilege) {
			return ((Privilege) parentElement).getActionList().toArray();
		}
		return NONE;
	}

	/**
	 * An action can belong to several privileges, so its parent is not known here. The tree
	 * paths of the viewer's selection name the owning privilege.
	 */
	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof Privilege && !((Privilege) element).getActionList().isEmpty();
	}
}
