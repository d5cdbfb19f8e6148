package t3.dataman.gui.userrolemanager;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;

import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;

/**
 * Content of the users tree. The input is a collection of users (UserList.getUsers(Role)); each
 * user's children are its granted roles.
 */
public class UserTreeContentProvider implements ITreeContentProvider {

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
		if (parentElement instanceof User) {
			return ((User) parentElement).getRoles().toArray();
		}
		return NONE;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof Role) {
			return ((Role) element).getAssignedTo();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof User && !((User) element).getRoles().isEmpty();
	}
}
