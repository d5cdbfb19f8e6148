package t3.dataman.gui.userrolemanager.role;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.ImageSource;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Privilege;
import t3.utils.userrolemanagement.containers.Resource;

/**
 * Labels of the privileges tree: a privilege shows its resource, an action row its name. An empty
 * database or collection name stands for all of them.
 */
public class PrivilegesTreeLabelProvider extends ColumnLabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof Privilege) {
			Resource resource = ((Privilege) element).getResource();
			if (resource == null) {
				return "";
			}
			if (resource.isAnyResource()) {
				return "anyResource";
			}
			if (resource.isCluster()) {
				return "cluster";
			}
			return "db: " + orAll(resource.getDatabase(), "<all databases>") + ", collection: "
					+ orAll(resource.getCollection(), "<all collections>");
		}
		if (element instanceof Action) {
			return ((Action) element).getName();
		}
		return element == null ? "" : element.toString();
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof Privilege) {
			Resource resource = ((Privilege) element).getResource();
			if (resource != null && (resource.isAnyResource() || resource.isCluster())) {
				return ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png");
			}
			return ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png");
		}
		if (element instanceof Action) {
			return ImageSource.getImage("/t3/utils/fc/roles/16x16/bullet_lightning_3t.png");
		}
		return null;
	}

	private static String orAll(String name, String all) {
		return (name == null || name.isEmpty()) ? all : name;
	}
}
