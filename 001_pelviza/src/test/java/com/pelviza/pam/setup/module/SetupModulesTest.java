/*
 * Drives Setup.main through stdin and stdout to install, configure and remove. Each run passes the
 * context path, an action code and the settings on the command line, and feeds typed answers
 * through System.in. Assertions then read the files under dest, the saved Context and the captured
 * output. setUp builds a small pam.zip and the setup files in a temporary folder before each test,
 * and tearDown puts the console streams back afterwards.
 */
package com.pelviza.pam.setup.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelviza.setup.Context;
import com.pelviza.setup.Setup;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The six modules run through the stand-in host on the console, into a temporary DestDir. OsValue
 * 8 keeps its start script in /sbin/init.d, which must not exist here, so no script is written and
 * no server is started.
 */
public class SetupModulesTest {

	/**
	 * A fresh folder for each test; it holds the setup folder, the context file and DestDir.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A server.cfg with an http block whose port, fbp and on entries a configure run rewrites.
	 */
	private static final String CFG = "Warning:x;\nhttp:\n  key:main;\n  port:1;\n  fbp:1;\n  on:false;\n";

	private InputStream stdin = System.in;
	private PrintStream stdout = System.out;
	private File dest;
	private String ctx;
	/**
	 * The display mode passed on each run; windowRemovalRunsNoInstallTasks switches it to 3
	 * partway through.
	 */
	private String mode = "DisplayMode=1";

	@Before
	public void setUp() throws Exception {
		// Skips every test on machines where /sbin/init.d exists.
		Assume.assumeFalse(new File("/sbin/init.d").exists());
		File setupDir = tmp.newFolder("setup");
		// The archive holds readme.txt and classes/classes.zip, both empty, plus server.cfg under
		// vq/server/cfg containing CFG.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(setupDir, "pam.zip")));
		zip.putNextEntry(new ZipEntry("readme.txt"));
		zip.putNextEntry(new ZipEntry("vq/server/cfg/server.cfg"));
		zip.write(CFG.getBytes());
		zip.putNextEntry(new ZipEntry("classes/classes.zip"));
		zip.close();
		// The install test expects these two files to end up under DestDir/setup, and expects the
		// setup script there to be executable.
		new File(setupDir, "setup.jar").createNewFile();
		new File(setupDir, "setup").createNewFile();
		// These properties are global to the JVM, so they are set again before every test.
		System.setProperty("Setup.argv0", setupDir.getPath());
		System.setProperty("Setup.JVM", "java");
		System.setProperty("Setup.Switch.Classpath", "-classpath");
		System.setProperty("Setup.TempDir", tmp.getRoot().getPath());
		dest = new File(tmp.getRoot(), "pam");
		ctx = new File(tmp.getRoot(), "setup.ctx").getPath();
	}

	@After
	public void tearDown() {
		System.setIn(stdin);
		System.setOut(stdout);
	}

	/** Runs the host with the answers given, returning what it printed. */
	private String run(String answers, String action) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each answer is one stdin line, taken in the order the prompts come.
		System.setIn(new ByteArrayInputStream(answers.getBytes()));
		System.setOut(new PrintStream(out, true));
		try {
			// The context file path goes first, then key=value settings; action 2 installs, 5
			// configures and 1 removes, judging by the reports the tests check.
			Setup.main(new String[] { ctx, "Action=" + action, mode, "OsValue=8", "Silent=false",
					"Automatic=false", "SetupVersion=1.0.0.0", "DestDir=" + dest.getPath() });
		} finally {
			// Restored in finally so a failing run still prints to the real console; stdin is put
			// back in tearDown.
			System.setOut(stdout);
		}
		return out.toString();
	}

	private String cfg() throws Exception {
		return new String(Files.readAllBytes(new File(dest, "vq/server/cfg/server.cfg").toPath()));
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick an unused port, which is closed again before it is returned.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void installExtractsRecordsConfiguresAndReports() throws Exception {
		int port = freePort();
		// The single answer is the HTTP port.
		String out = run(port + "\n", "2");

		assertTrue(new File(dest, "readme.txt").exists());
		assertTrue(new File(dest, "classes/classes.zip").exists());
		Context c = new Context(ctx);
		// Only readme.txt is recorded by name; the context counts one file and two directories.
		assertEquals("readme.txt", c.getString("file.1"));
		assertEquals(1, c.getInt("Files"));
		assertEquals(2, c.getInt("Dirs"));
		assertEquals(port, c.getInt("HttpPort"));
		assertTrue(new File(dest, "setup/pam.zip").exists());
		assertTrue(new File(dest, "setup/setup").canExecute());
		// The rewritten lines lose their indentation, fbp takes the same port, and on becomes
		// true.
		assertTrue(cfg().contains("port:" + port + ";\nfbp:" + port + ";\non:true;"));
		assertTrue(out.contains("Action Performed: Install"));
		assertTrue(out.contains("Destination Directory: " + dest.getPath()));
		// The report's link must end in the chosen port followed by whitespace.
		assertTrue(out.matches("(?s).*go to http://\\S*:" + port + "\\s.*"));
	}

	@Test
	public void configureRefusesBadPortsThenMovesTheServer() throws Exception {
		new File(dest, "vq/server/cfg").mkdirs();
		Files.write(new File(dest, "vq/server/cfg/server.cfg").toPath(), CFG.getBytes());
		ServerSocket busy = new ServerSocket(0);
		int port = freePort();
		String out;
		try {
			// "abc" is refused as non-numeric and the bound port as in use, so the third answer is
			// the one kept.
			out = run("abc\n" + busy.getLocalPort() + "\n" + port + "\n", "5");
		} finally {
			busy.close();
		}

		assertTrue(out.contains("Port must be a numeric value"));
		assertTrue(out.contains("Port in use"));
		assertTrue(cfg().contains("port:" + port + ";"));
		assertTrue(out.contains("Action Performed: Configure"));
		// The configure report has no destination line.
		assertFalse(out.contains("Destination Directory"));
	}

	@Test
	public void removalDeletesWhatTheInstallRecorded() throws Exception {
		run(freePort() + "\n", "2");
		// Removal asks nothing, so it gets no input.
		run("", "1");

		assertFalse(new File(dest, "readme.txt").exists());
		// The directories the install created go as well as the files.
		assertFalse(new File(dest, "vq").exists());
		assertFalse(new File(dest, "classes").exists());
	}

	@Test
	public void removalGoesOnPastAFileAlreadyDeleted() throws Exception {
		run(freePort() + "\n", "2");
		Context c = new Context(ctx);
		// Records a second file and saves the context, then deletes the first recorded file so
		// removal meets a missing entry before reaching notes.txt.
		c.putString("file.2", "notes.txt");
		c.putInt("Files", 2);
		c.save();
		new File(dest, "notes.txt").createNewFile();
		new File(dest, "readme.txt").delete();
		run("", "1");

		assertFalse(new File(dest, "notes.txt").exists());
	}

	@Test
	public void installStopsWhenExtractionFails() throws Exception {
		// The first entry's data becomes an invalid deflate block.
		File zip = new File(tmp.getRoot(), "setup/pam.zip");
		byte[] b = Files.readAllBytes(zip.toPath());
		// In a ZIP local header, data starts after 30 fixed bytes plus the name and extra-field
		// lengths, read here from the low bytes at offsets 26 and 28; for "readme.txt" with no
		// extra field that is byte 40.
		b[30 + b[26] + b[28]] = (byte) 0xFF;
		Files.write(zip.toPath(), b);
		try {
			run(freePort() + "\n", "2");
			// fail() throws AssertionError, which the ZipException catch does not take, so a run
			// that completes fails the test.
			fail();
		} catch (ZipException e) {
		}

		// Nothing is copied to DestDir/setup once extraction throws.
		assertFalse(new File(dest, "setup").exists());
	}

	@Test
	public void configureChangesOnlyTheNamedEntries() throws Exception {
		new File(dest, "vq/server/cfg").mkdirs();
		Files.write(new File(dest, "vq/server/cfg/server.cfg").toPath(),
				"http:\n  key:main;\n  reports:0;\n  connections:5;\n  port:1;\n  fbp:1;\n  on:false;\n".getBytes());
		int port = freePort();
		run(port + "\n", "5");

		// Only the port, fbp and on lines are rewritten; reports and connections keep their place
		// and indentation.
		assertTrue(cfg().contains("reports:0;\n  connections:5;\nport:" + port + ";\nfbp:" + port + ";\non:true;"));
	}

	@Test
	public void configureRefusesABusyPortTwice() throws Exception {
		new File(dest, "vq/server/cfg").mkdirs();
		Files.write(new File(dest, "vq/server/cfg/server.cfg").toPath(), CFG.getBytes());
		ServerSocket busy = new ServerSocket(0);
		int port = freePort();
		try {
			// The busy port is given twice and refused both times; the third answer is accepted.
			run(busy.getLocalPort() + "\n" + busy.getLocalPort() + "\n" + port + "\n", "5");
		} finally {
			busy.close();
		}

		assertTrue(cfg().contains("port:" + port + ";"));
	}

	@Test
	public void recapWithoutAnActionLabel() throws Exception {
		// An unsaved context built in memory, with action 6 and the values the recap reads.
		Context c = new Context(ctx);
		c.putString("Action", "6");
		c.putString("DisplayMode", "1");
		c.putString("HttpPort", "1");
		c.putString("DestDir", dest.getPath());
		c.putString("SetupVersion", "1.0.0.0");
		// getRecapInfo is private, so it is reached through reflection.
		Method m = RecapModule.class.getDeclaredMethod("getRecapInfo");
		m.setAccessible(true);

		// With no label for action 6, the recap holds four entries.
		assertEquals(4, ((Vector) m.invoke(new RecapModule(c))).size());
	}

	@Test
	public void windowRemovalRunsNoInstallTasks() throws Exception {
		// Needs a display, so it is skipped when headless.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		run(freePort() + "\n", "2");
		File script = new File(dest, "setup/setup");
		// Clears the executable flag for every user; the install test shows that an install sets
		// it.
		script.setExecutable(false, false);
		mode = "DisplayMode=3";
		run("", "1");

		// The flag stays cleared, so removal in mode 3 ran no step that makes the script
		// executable.
		assertFalse(script.canExecute());
	}
}
