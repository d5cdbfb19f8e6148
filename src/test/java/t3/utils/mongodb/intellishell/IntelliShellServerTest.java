/*
 * Starts a MongoServer from StubMongod on a free port, opens a Connection to it and launches an
 * IntelliShellServer on database test with the mongosh found under stubs/shell. It then checks how
 * a script of several lines is split into statements. Nothing runs until the preamble callback has
 * fired. The run helper collects every output part, and texts reads the parts as process text. The
 * finally block tears things down in order: the shell, then the client, then the server.
 */
package t3.utils.mongodb.intellishell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;

/**
 * The shell side of an execution, against the stand-in server and the mongosh of stubs/shell.
 */
class IntelliShellServerTest {

	@Test
	void statementsOfSeveralLinesRunWholeAndPartsShareTheExecutionId() throws Exception {
		MongoServer server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		Connection connection = new Connection(new ConnectionInfo(UUID.randomUUID(), "s",
				"mongodb://127.0.0.1:" + server.getLocalAddress().getPort()));
		CountDownLatch ready = new CountDownLatch(1);
		IntelliShellServer shell = new IntelliShellServer(connection, "test", preamble -> {
			ready.countDown();
			return null;
		}, null, new File("stubs/shell/node_modules/.bin/mongosh").getAbsolutePath());
		try {
			// The latch is released only by the preamble callback, and the test waits for it for
			// at most 60 seconds.
			assertTrue(ready.await(60, TimeUnit.SECONDS), "the shell's preamble");
			// Each continuation line would be a complete statement of its own at the shell's prompt.
			List<IntelliShellOutputPart> parts = run(shell, "var n = 2\nif (n > 1) {\nprint('big')\n}\nelse {\nprint('small')\n}\n"
					+ "var names = db.getCollectionNames()\n.length\nn + names", false);
			// There are four statements and four parts. The two var statements print nothing and
			// the if/else prints big. db.getCollectionNames().length is 0 on the new server, so n
			// + names gives 2.
			assertEquals(List.of("", "big", "", "2"), texts(parts));
			assertTrue(parts.get(3).getCommand().isLastCommand());
			// Every part must point back to the id of the one IntelliShellExecuteCommand passed to
			// execute.
			UUID id = parts.get(0).getCommand().getOriginatingExecuteCommand().getId();
			parts.forEach(part -> assertEquals(id, part.getCommand().getOriginatingExecuteCommand().getId()));

			// With raw set, the first part is the shell's own output, where mongosh prints the
			// doubled array as [ 2, 4 ].
			parts = run(shell, "[1,\n2].map(x => x * 2)", true);
			assertEquals("[ 2, 4 ]", assertInstanceOf(IntelliShellRawShellOutput.class, parts.get(0)).getShellOutput().getText());
		} finally {
			shell.destroy();
			connection.getClient().close();
			server.shutdownNow();
		}
	}

	private static List<IntelliShellOutputPart> run(IntelliShellServer shell, String text, boolean raw) throws Exception {
		List<IntelliShellOutputPart> parts = new ArrayList<>();
		// The list is returned as soon as execute returns, so the assertions rely on every part
		// having reached the callback by then.
		shell.execute(new IntelliShellExecuteCommand(text, raw, part -> parts.add(part)));
		return parts;
	}

	private static List<String> texts(List<IntelliShellOutputPart> parts) {
		List<String> texts = new ArrayList<>();
		// A part that is not an IntelliShellProcessText makes this cast throw ClassCastException.
		parts.forEach(part -> texts.add(((IntelliShellProcessText) part).getProcessText()));
		return texts;
	}
}
