package t3.utils.gridfs;

import java.util.Date;

import t3.utils.document.Document;

/**
 * One row of the GridFS view: a file's entry in the bucket's files collection. Two instances are
 * equal when they have the same id, so a file read again after a change still matches its row.
 * A rename, a new content type or new metadata changes the row in place (on the UI thread).
 */
public class GridFsFile {
	private final Object id;
	private String name;
	private final long size;
	private String type;
	private final Date uploadDate;
	private final String md5;
	private Document metaData;
	private String metadataError;

	/**
	 * @param metaData The file's metadata, or null when it has none or it could not be read.
	 * @param metadataError Why the stored metadata could not be read, or null when it could.
	 */
	public GridFsFile(Object id, String name, long size, String type, Date uploadDate, String md5,
			Document metaData, String metadataError) {
		this.id = id;
		this.name = name;
		this.size = size;
		this.type = type;
		this.uploadDate = uploadDate;
		this.md5 = md5;
		this.metaData = metaData;
		this.metadataError = metadataError;
	}

	public Object getId() {
		return id;
	}

	/**
	 * May be null or empty: GridFS does not require a file name.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	/**
	 * The content (MIME) type, or null when none is stored.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getUploadDate() {
		return uploadDate;
	}

	public String getMD5() {
		return md5;
	}

	public Document getMetaData() {
		return metaData;
	}

	/**
	 * @param metaData The new metadata, or null when it was removed.
	 */
	public void setMetaData(Document metaData) {
		this.metaData = metaData;
		this.metadataError = null;
	}

	public boolean hasIllegalMetadata() {
		return metadataError != null;
	}

	public String getMetadataError() {
		return metadataError;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof GridFsFile) || id == null)
			return false;
		return id.equals(((GridFsFile) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
