/*
 * Exercises IntelliShellCommandSplitter from two sides. The static getCommandSpans returns
 * CommandSpans that tell which commands a caret or selection Point touches. split turns an
 * IntelliShellExecuteCommand into IntelliShellCommand objects. Most tests split through the split
 * helper, with no connection and no detector. The last test builds a real Connection and a
 * ConnectionPotentialInvalidationDetector to see which commands get flagged. touched turns a
 * selection into span indexes, so expectations read as span numbers.
 */
package t3.utils.mongodb.intellishell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bson.types.ObjectId;
import org.eclipse.swt.graphics.Point;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * The rules the IntelliShell's execution rests on: which commands the caret or selection picks,
 * how text is cut into commands, how find chains become method calls with driver values, where
 * syntax errors are reported, and which commands may move the shell's connection.
 */
class IntelliShellCommandSplitterTest {

	@Test
	void spansJoinLinesOfOneCommandAndCommandsOnOneLine() {
		// Three spans: db.a alone, db.b across two lines, and the line holding both db.c and db.d.
		String text = "db.a.find()\n\ndb.b.find(\n{x: 1})\ndb.c.x(); db.d.y()\n";
		List<CommandSpan> spans = IntelliShellCommandSplitter.getCommandSpans(text);
		assertEquals(3, spans.size());
		// Each span counts its statements: one, one, two.
		assertEquals(List.of(1, 1, 2), Arrays.asList(spans.stream().map(s -> s.getSourceElementContexts().size()).toArray()));

		int b = text.indexOf("db.b");
		// db.a.find() is 11 characters, so offset 11 sits just past it, before the newline, and
		// still touches span 0.
		assertEquals(List.of(0), touched(spans, new Point(11, 11)), "a caret at the end of a line");
		// Offset 12 is the empty second line; it touches no span, but counts as immediately below
		// span 0 and not span 1.
		assertEquals(List.of(), touched(spans, new Point(12, 12)), "a caret on the blank line");
		assertTrue(spans.get(0).isCaretImmediatelyBelowCommand(new Point(12, 12)));
		assertFalse(spans.get(1).isCaretImmediatelyBelowCommand(new Point(12, 12)));
		assertEquals(List.of(1), touched(spans, new Point(text.indexOf("{x"), text.indexOf("{x"))), "a caret on the second line");
		// A selection from inside the first command into the second touches both.
		assertEquals(List.of(0, 1), touched(spans, new Point(5, b + 2)));
		// The selection's end is exclusive, so ending exactly at db.b leaves span 1 untouched.
		assertEquals(List.of(0), touched(spans, new Point(5, b)), "a selection ending where a span starts");
		// Text made only of comments gives no spans.
		assertEquals(List.of(), IntelliShellCommandSplitter.getCommandSpans("// a comment\n/* and another */"));
	}

	@Test
	void splitCutsMultiLineCommandsAndSkipsComments() {
		// Comments before a command and block comments are dropped; a trailing comment inside a
		// multi-line command stays with it; statements sharing a line are cut apart.
		String text = "// first\ndb.people.find({a: 1}) // trailing\n  .sort({b: -1});\n/* block\n */ var x = 1\nprint(x); x";
		List<IntelliShellCommand> commands = split(text, null, false);
		List<String> texts = new ArrayList<>();
		commands.forEach(c -> texts.add(c.getCommandText()));
		// Command text keeps its own semicolon and line breaks, and the final x without a
		// semicolon is still a command.
		assertEquals(List.of("db.people.find({a: 1}) // trailing\n  .sort({b: -1});", "var x = 1", "print(x);", "x"), texts);
		// Only the final command is marked last, and each command knows the total of 4.
		assertEquals(List.of(false, false, false, true), Arrays.asList(commands.stream().map(IntelliShellCommand::isLastCommand).toArray()));
		assertEquals(4, commands.get(0).getTotalNumberOfCommands());
		// A var declaration is not an expression statement; the bare x is.
		assertFalse(commands.get(1).isExpressionStatement());
		assertTrue(commands.get(3).isExpressionStatement());
		assertTrue(split("// nothing to run\n", null, false).isEmpty());
	}

	@Test
	void findChainBecomesMethodCallsWithDriverValues() {
		// A find chain of literals becomes a collection command whose arguments are driver values:
		// BasicDBObject for objects, ObjectId for ObjectId(...), and Integer for 5.
		IntelliShellCommand command = split("db.people.find({age: {$gt: 30}, _id: ObjectId('5f0000000000000000000001')}, {name: 1})"
				+ ".sort({name: -1}).limit(5)", null, false).get(0);
		CollectionMethodCall call = assertInstanceOf(IntelliShellCollectionCommand.class, command).getCollectionMethodCall();
		assertEquals("people", call.getCollectionName());
		List<ShellMethodCall> chain = call.getMethodCallChain();
		assertEquals(List.of("find", "sort", "limit"), Arrays.asList(chain.stream().map(ShellMethodCall::getMethodName).toArray()));
		BasicDBObject query = (BasicDBObject) chain.get(0).getArgumentValues().get(0);
		assertEquals(new BasicDBObject("$gt", 30), query.get("age"));
		assertEquals(new ObjectId("5f0000000000000000000001"), query.get("_id"));
		assertEquals(new BasicDBObject("name", 1), chain.get(0).getArgumentValues().get(1));
		assertEquals(List.of(5), chain.get(2).getArgumentValues());

		// Bracket access allows a name with a space; the aggregate pipeline becomes a List of
		// BasicDBObject, and its options a BasicDBObject holding a Boolean.
		IntelliShellCommand aggregate = split("db['my coll'].aggregate([{$match: {a: 1}}], {allowDiskUse: true})", null, false).get(0);
		ShellMethodCall stage = assertInstanceOf(IntelliShellAggregateCommand.class, aggregate).getCollectionMethodCall().getMethodCallChain().get(0);
		assertEquals("my coll", ((IntelliShellAggregateCommand) aggregate).getCollectionMethodCall().getCollectionName());
		assertEquals(List.of(new BasicDBObject("$match", new BasicDBObject("a", 1))), stage.getArgumentValues().get(0));
		assertEquals(Boolean.TRUE, ((BasicDBObject) stage.getArgumentValues().get(1)).get("allowDiskUse"));

		// A dotted name after db is taken whole as the collection name.
		assertEquals("system.profile", ((IntelliShellCollectionCommand) split("db.system.profile.find()", null, false).get(0))
				.getCollectionMethodCall().getCollectionName());
		// A shell variable in an argument keeps the command from becoming a collection command,
		// and raw mode turns that conversion off entirely.
		assertFalse(split("db.people.find({a: x})", null, false).get(0) instanceof IntelliShellCollectionCommand, "a variable argument");
		assertFalse(split("db.people.find()", null, true).get(0) instanceof IntelliShellCollectionCommand, "raw shell mode");
	}

	@Test
	void syntaxErrorGivesLineAndPosition() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> split("db.a.find()\ndb.b.find({)", null, false));
		assertEquals("Syntax error at line 2, position 11, at ')'.", e.getMessage());
	}

	@Test
	void databaseSwitchesChangeStatusAndOtherAssignmentsLeaveTheDriverOut() {
		Connection connection = new Connection(new ConnectionInfo(UUID.randomUUID(), "c", "mongodb://127.0.0.1:1"));
		try {
			ConnectionPotentialInvalidationDetector detector = new ConnectionPotentialInvalidationDetector();
			// The detector is handed to the splitter and records whether any command may have
			// moved the connection.
			List<IntelliShellCommand> commands = new IntelliShellCommandSplitter(connection, detector).split(command(
					"use other\ndb = db.getSiblingDB('x')\ndb.people.find()\nx.db = 1\ndb = connect('elsewhere/y')\ndb.people.find()"), false);
			// use and each reassignment of db are flagged; the property assignment x.db and the
			// finds are not.
			assertEquals(List.of(true, true, false, false, true, false),
					Arrays.asList(commands.stream().map(IntelliShellCommand::getMayHaveChangedConnectionStatus).toArray()));
			// The find after getSiblingDB is runnable through the driver, but the one after
			// connect(...) is not.
			assertTrue(((IntelliShellCollectionCommand) commands.get(2)).isRunnableThroughDriver());
			assertFalse(((IntelliShellCollectionCommand) commands.get(5)).isRunnableThroughDriver());
			// The flagged commands leave the detector reporting the connection as possibly
			// invalid.
			assertTrue(detector.isConnectionPotentiallyInvalid());
		} finally {
			// Closes the driver client the Connection created, even when an assertion fails.
			connection.getClient().close();
		}
	}

	private static List<Integer> touched(List<CommandSpan> spans, Point selection) {
		List<Integer> touched = new ArrayList<>();
		for (int i = 0; i < spans.size(); i++) {
			if (spans.get(i).isTouchedBySelection(selection)) {
				touched.add(i);
			}
		}
		return touched;
	}

	private static List<IntelliShellCommand> split(String text, Connection connection, boolean raw) {
		// The connection may be null and no detector is passed; the tests using this helper need
		// neither.
		return new IntelliShellCommandSplitter(connection, null).split(command(text), raw);
	}

	private static IntelliShellExecuteCommand command(String text) {
		// Only the text matters here; the flag is false and the callback returns null.
		return new IntelliShellExecuteCommand(text, false, part -> null);
	}
}
