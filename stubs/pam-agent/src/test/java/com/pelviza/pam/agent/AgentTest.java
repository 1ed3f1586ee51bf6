/*
 * Checks the PAM classes against a PAMAgent that answers from system.txt on a port the system
 * picks (port 0). The agent is started once before all tests and closed after the shared SNMP
 * connection. The pamain helper drives the PAMain servlet through proxy objects in place of a
 * servlet container.
 */
package com.pelviza.pam.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelviza.pam.common.Messages;
import com.pelviza.pam.servlets.*;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The PAM classes against the agent stand-in serving system.txt on a free loopback port. */
public class AgentTest {
	private static PAMAgent agent;
	private static PAMSystem system;
	private static SNMPConnection connection;

	@BeforeClass
	public static void start() throws Exception {
		agent = new PAMAgent("system.txt", 0, InetAddress.getLoopbackAddress());
		system = new PAMSystem("Test", "127.0.0.1", String.valueOf(agent.getPort()));
		connection = system.getConnection();
	}

	@AfterClass
	public static void stop() throws Exception {
		system.closeConnection();
		agent.close();
	}

	@Test
	public void agentCommands() {
		AgentInfo info = new AgentInfo(connection);
		assertEquals("PAM Agent", info.getName());
		assertEquals("2.4.20", info.getOSVersion());
		assertTrue(info.isFeatureSupported(AgentInfo.CALL_HANGUP_FEATURE));
		assertTrue(new ManagementSystemStatus(connection).isStatusOK());
		ManagementDriverVersions drivers = new ManagementDriverVersions(connection, 1);
		assertEquals(2, drivers.getDriverCount());
		assertEquals(2, drivers.getNumber(1));
		assertEquals("pamfep", drivers.getName(1));
		assertEquals("2.0.1", drivers.getVersion(1));
	}

	@Test
	public void serialAdapterCommands() {
		AdapterInfo info = new AdapterInfo(connection, 1);
		assertEquals(386, info.getBoardType());
		assertEquals(4, info.getTotalChannels());
		assertEquals("A1B2C3", info.getMainBoardSerialNumber());
		AdapterState state = new AdapterState(connection, 1);
		assertEquals(12, state.getCPUUsage());
		assertEquals(86400, state.getRunningSeconds());
		AllSerialSummaries summaries = new AllSerialSummaries(connection, 1);
		assertEquals(4, summaries.getPortCount());
		assertEquals(15230, summaries.getTxBytes(0));
		assertEquals(2, summaries.getFramingErrors(1));
		assertEquals("Closed", summaries.getStateString(2));
		assertEquals(4000, summaries.getRxBytes(3));
		AllSerialDetails details = new AllSerialDetails(connection, 1);
		assertEquals(4, details.getPortCount());
		assertEquals(AllSerialDetails.SERIAL_PARITY_EVEN, details.getParity(1));
		assertEquals(2, details.getFlowOutDsr(2));
		assertEquals(115200, details.getBaudRate(3));
	}

	@Test
	public void lineAndChannelCommands() {
		for(boolean extended : new boolean[] { false, true }) {
			ManagementAdapterStatus status = new ManagementAdapterStatus(connection, 2, extended);
			assertEquals(3, status.getTotalChannels());
			assertEquals(64000, status.getRxRate(0));
			assertEquals(31200, status.getTxRate(1));
			assertEquals(ManagementAdapterStatus.BUSY_OUT_ENABLE_IMMED, status.getBusyOut(2));
			// an inbound and an outbound call; the idle channel is not in use
			assertEquals(2, status.getChannelsUsedPerLine(1));
			assertEquals(2, status.getTotalChannelsUsed());
		}
		AllCallStatus calls = new AllCallStatus(connection, 2, 1);
		assertEquals(3, calls.getChannelCount());
		assertEquals(2, calls.getCallType(1));
		assertEquals(3, calls.getTimeSlot(2));
		assertEquals("Idle", calls.getCallStateText(3));
		DS1ExtendedStatus ds1 = new DS1ExtendedStatus(connection, 2, 1);
		assertEquals(3, ds1.getUnavailableSeconds());
		assertEquals(6, ds1.getCRCErrors());
		BChannelStatus bchannel = new BChannelStatus(connection, 2, 1);
		assertEquals(64000, bchannel.getChannelRate());
		assertEquals("5550199", bchannel.getRemoteNumber());
		assertEquals(3, new BChannelExtendedStatus(connection, 2, 1).getReceivedCRCErrors());
		ModemStatus modem = new ModemStatus(connection, 2, 2);
		assertEquals("V.34", modem.getModulationDesc());
		assertEquals("Zoë", modem.getCallerID());
		BRIStatus bri = new BRIStatus(connection, 3, 1);
		assertEquals(BRIStatus.STATE_ACTIVATED, bri.getActivationState());
		assertEquals(BRIStatus.SPID_PENDING, bri.getSPIDState_1());
	}

	@Test
	public void agentErrorIsAnAccessError() {
		ManagementAdapterStatus unknown = new ManagementAdapterStatus(connection, 9);
		assertEquals(0, unknown.getLineCount());
		assertTrue(unknown.isAccessError());
		ManagementAdapterStatus known = new ManagementAdapterStatus(connection, 2);
		known.getData();
		assertFalse(known.isAccessError());
	}

	@Test
	public void systemStatuses() throws Exception {
		assertEquals(PAMSystem.SYSTEM_OK, system.getStatus());
		assertEquals(PAMSystem.SYSTEM_NOT_FOUND, new PAMSystem("x", "pam-system.invalid", "2362").getStatus());
		DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		String port = String.valueOf(free.getLocalPort());
		free.close();
		PAMSystem silent = new PAMSystem("x", "127.0.0.1", port);
		assertEquals(PAMSystem.SOCKET_NOT_FOUND, silent.getStatus());
		silent.closeConnection();
	}

	private static String table(boolean allowMods) {
		StringWriter text = new StringWriter();
		SerialSummaryTable.Build(new PAMSupport(new PrintWriter(text)), system, 1, allowMods);
		return text.toString();
	}

	@Test
	public void serialSummaryTable() {
		String links = table(true);
		assertTrue(links.contains("DisplayMode=27&ViewIndex=0\">Test<"));
		assertTrue(links.contains("DisplayMode=30&ViewIndex=1\">Display Results<"));
		assertTrue(links.contains("DisplayMode=29&ViewIndex=3\">Display Results<"));
		assertTrue(links.contains("ResetIndex=2\" onClick=\"return confirm("));
		String plain = table(false);
		assertTrue(plain.contains("<TD>4</TD><TD>Sending Test Data</TD><TD>4096</TD>"));
		assertFalse(plain.contains("/PAMain"));
	}

	@Test
	public void pamainShowsStatusAndSummary() throws Exception {
		String page = pamain("1");
		assertTrue(page.startsWith("<STRONG>Test: </STRONG>OK<TABLE"));
		assertTrue(page.contains("<TD>2</TD><TD>Internal Test</TD>"));
		// no usable adapter: the status alone, and the SNMP session is closed all the same
		int sockets = sockets();
		assertEquals("<STRONG>Test: </STRONG>OK", pamain(null));
		assertEquals("<STRONG>Test: </STRONG>OK", pamain("abc"));
		assertEquals(sockets, sockets());
	}

	private static String pamain(String adapter) throws Exception {
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getInitParameterdisplayname", "Test");
		answers.put("getInitParameterdns", "127.0.0.1");
		answers.put("getInitParameterport", String.valueOf(agent.getPort()));
		answers.put("getParameteradapter", adapter);
		StringWriter page = new StringWriter();
		answers.put("getWriter", new PrintWriter(page));
		answers.put("getServletContext", proxy(ServletContext.class, answers));
		PAMain servlet = new PAMain();
		servlet.init((ServletConfig) proxy(ServletConfig.class, answers));
		servlet.doGet((HttpServletRequest) proxy(HttpServletRequest.class, answers),
			(HttpServletResponse) proxy(HttpServletResponse.class, answers));
		return page.toString();
	}

	// the sockets this process holds open
	private static int sockets() throws IOException {
		int n = 0;
		try(DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for(Path fd : fds) {
				if(Files.readSymbolicLink(fd).toString().startsWith("socket:")) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Fakes a servlet API interface: each call is answered from answers by the method name
	 * followed by its first argument (getInitParameter("dns") looks up "getInitParameterdns"). So
	 * setContentType and any unlisted call do nothing and give null, unlike a real container. An
	 * unlisted method with a primitive return type fails with a NullPointerException, as Proxy
	 * cannot unbox null.
	 */
	private static Object proxy(Class<?> type, Map<String, Object> answers) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
			(p, method, args) -> answers.get(method.getName() + (args != null ? args[0] : "")));
	}
}
