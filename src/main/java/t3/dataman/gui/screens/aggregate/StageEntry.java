package t3.dataman.gui.screens.aggregate;

/**
 * One stage of the pipeline: its 1-based number, its operator (such as "$match") and the text of
 * its specification. Entries are compared by identity: the tree, the stage tabs and the list of
 * stages all hold the same instance.
 */
public class StageEntry {

	int stageNum;
	String operator;
	String specification;

	public StageEntry(int stageNum, String operator, String specification) {
		this.stageNum = stageNum;
		this.operator = operator;
		this.specification = specification;
	}

	@Override
	public String toString() {
		return "Stage " + stageNum + ": " + operator + " " + specification;
	}
}
