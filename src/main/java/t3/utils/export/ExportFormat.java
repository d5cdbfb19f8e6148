package t3.utils.export;

/**
 * JSON flavours used for export, import from the clipboard and the serializers of the value
 * converter. The label is what the export and import dialogs show.
 */
public enum ExportFormat {
	/** Extended JSON as mongoexport writes it, one document per line. */
	JSON_MONGOEXPORT("JSON - mongoexport (one document per line)"),
	/** The mongo shell's syntax: ObjectId(..), ISODate(..), NumberLong(..). */
	JSON_MONGO_SHELL("JSON - mongo shell"),
	/** Plain JSON, indented over several lines. */
	JSON_SIMPLE_MULTILINE("JSON - simple (multi-line)");

	private final String label;

	private ExportFormat(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
