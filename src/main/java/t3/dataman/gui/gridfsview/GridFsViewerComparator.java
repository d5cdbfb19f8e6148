package t3.dataman.gui.gridfsview;

import java.util.Date;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

import t3.utils.DBValueConverter;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;

/**
 * Sorts the loaded rows of the GridFS table by the column whose header was clicked. The first
 * click on a column sorts ascending, each further click on it flips the order. Until a column is
 * chosen the rows keep the order they were loaded in.
 */
public class GridFsViewerComparator extends ViewerComparator {
	private final DBValueConverter valueConverter;
	private GridFsField sortField = null;
	private int direction = SWT.NONE;

	/**
	 * @param valueConverter Gives the displayed form of ids that cannot be compared directly.
	 */
	public GridFsViewerComparator(DBValueConverter valueConverter) {
		this.valueConverter = valueConverter;
	}

	public void setSortField(GridFsField sortField) {
		if (sortField != null && sortField == this.sortField)
			this.direction = (this.direction == SWT.UP) ? SWT.DOWN : SWT.UP;
		else
			this.direction = (sortField == null) ? SWT.NONE : SWT.UP;
		this.sortField = sortField;
	}

	/**
	 * @return SWT.UP, SWT.DOWN, or SWT.NONE while no column is chosen.
	 */
	public int getDirection() {
		return direction;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (sortField == null || !(e1 instanceof GridFsFile) || !(e2 instanceof GridFsFile))
			return 0;
		GridFsFile f1 = (GridFsFile) e1;
		GridFsFile f2 = (GridFsFile) e2;
		int res;
		switch (sortField) {
		case NAME:
			res = compareStrings(f1.getName(), f2.getName());
			break;
		case SIZE:
			res = Long.compare(f1.getSize(), f2.getSize());
			break;
		case TYPE:
			res = compareStrings(f1.getType(), f2.getType());
			break;
		case UPLOAD_DATE:
			res = compareDates(f1.getUploadDate(), f2.getUploadDate());
			break;
		case MD5:
			res = compareStrings(f1.getMD5(), f2.getMD5());
			break;
		case ID:
			res = compareIds(f1.getId(), f2.getId());
			break;
		default:
			res = 0;
		}
		return direction == SWT.DOWN ? -res : res;
	}

	/**
	 * Nulls first, then case-insensitive, then case-sensitive to break ties.
	 */
	private static int compareStrings(String s1, String s2) {
		if (s1 == null || s2 == null)
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		int res = String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
		return res != 0 ? res : s1.compareTo(s2);
	}

	private static int compareDates(Date d1, Date d2) {
		if (d1 == null || d2 == null)
			return d1 == null ? (d2 == null ? 0 : -1) : 1;
		return d1.compareTo(d2);
	}

	/**
	 * Ids of the same comparable type (ObjectId, String, numbers of one type, ...) compare
	 * directly; mixed types compare by their displayed text.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int compareIds(Object id1, Object id2) {
		if (id1 == null || id2 == null)
			return id1 == null ? (id2 == null ? 0 : -1) : 1;
		if (id1.getClass() == id2.getClass() && id1 instanceof Comparable)
			return ((Comparable) id1).compareTo(id2);
		return compareStrings(valueConverter.convertValueToString(id1), valueConverter.convertValueToString(id2));
	}
}
