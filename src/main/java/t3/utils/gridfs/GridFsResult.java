package t3.utils.gridfs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One page of files read from a bucket, with the skip and limit that were actually used (a
 * request for the last page passes skip -1, and the result says where that page starts).
 */
public class GridFsResult {
	public final int from;
	public final int limit;
	/** The view shows this list directly and adds to and removes from it. */
	public final List<GridFsFile> files;

	public GridFsResult(List<GridFsFile> files, int from, int limit) {
		this.files = new ArrayList<GridFsFile>(files);
		this.from = from;
		this.limit = limit;
	}

	/**
	 * Removes every file of that name; GridFS can hold several.
	 */
	public void removeFile(String name) {
		Iterator<GridFsFile> it = files.iterator();
		while (it.hasNext()) {
			String fileName = it.next().getName();
			if (fileName == null ? name == null : fileName.equals(name))
				it.remove();
		}
	}
}
