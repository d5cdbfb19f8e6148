package t3.dataman.gui.userrolemanager;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.ImageSource;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;

/**
 * Labels of the users tree: a user shows its name, a role row below it shows "role @ database".
 */
public class UserColumnLabelProvider extends ColumnLabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof User) {
			return ((User) element).getName();
		}
		if (element instanceof Role) {
			Role role = (Role) element;
			String db = role.getDatabase();
			return (db == null || db.isEmpty()) ? role.getName() : role.getName() + " @ " + db;
		}
		return "";
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof User) {
			return ImageSource.getImage("/t3/utils/fc/users/16x16/user_green.png");
		}
		if (element instanceof Role) {
			return ImageSource.getImage(((Role) element).getIcon16x16());
		}
		return null;
	}
}
