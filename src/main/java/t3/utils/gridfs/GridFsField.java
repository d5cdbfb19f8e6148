package t3.utils.gridfs;

/**
 * Fields of a GridFS file that the view sorts by, in the query and on a column header click.
 */
public enum GridFsField {
	NAME,
	SIZE,
	ID,
	TYPE,
	UPLOAD_DATE,
	MD5
}
