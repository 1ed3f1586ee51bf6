// Stand-in for the PAM agent device program: a plain SNMP (v1) responder for the command OIDs.
package com.pelviza.pam.agent;

import com.pelviza.pam.common.Defines;
import com.pelviza.pam.servlets.SNMPConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Usage: PAMAgent DATAFILE [PORT [ADDRESS]] (PORT defaults to Defines.SOCKET_PORT, ADDRESS to
 * loopback). The data file describes the system: a line [OID] (below Defines.OID_PREFIX, e.g.
 * [.2.1.1.103.0.0]) starts the reply to that OID, whose KEY=VALUE lines follow; lines starting
 * with # are comments; the file and the replies are UTF-8. A GET is answered with the reply text
 * in SNMPConnection's format; an OID that the file does not hold gets the error noSuchName.
 */
public class PAMAgent implements CommandResponder {
	private Map<String, String> _replies = new HashMap<String, String>();
	private DefaultUdpTransportMapping _transport;
	private Snmp _snmp;

	public PAMAgent(String datafile, int port, InetAddress address) throws IOException {
		BufferedReader in = Files.newBufferedReader(Paths.get(datafile), StandardCharsets.UTF_8);
		String oid = null;
		for(String line = in.readLine(); line != null; line = in.readLine()) {
			if(line.startsWith("[")) {
				oid = Defines.OID_PREFIX + line.substring(1, line.indexOf(']'));
				_replies.put(oid, "");
			} else if(oid != null && line.indexOf('=') > 0 && !line.startsWith("#")) {
				String reply = _replies.get(oid);
				_replies.put(oid, reply.isEmpty() ? line : reply + SNMPConnection.ENTRY_SEPARATOR + line);
			}
		}
		in.close();
		_transport = new DefaultUdpTransportMapping(new UdpAddress(address, port));
		_transport.setMaxInboundMessageSize(Defines.DATAGRAM_MAX_LENGTH);
		_snmp = new Snmp(_transport);
		_snmp.addCommandResponder(this);
		_snmp.listen();
	}

	public int getPort() {
		return(_transport.getListenAddress().getPort());
	}

	public void close() throws IOException {
		_snmp.close();
	}

	public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
		PDU pdu = event.getPDU();
		if(pdu == null || pdu.getType() != PDU.GET) {
			return;
		}
		PDU reply = (PDU) pdu.clone();
		reply.setType(PDU.RESPONSE);
		for(int i = 0; i < reply.size(); i++) {
			VariableBinding vb = reply.get(i);
			String text = _replies.get(vb.getOid().toDottedString());
			if(text == null) {
				reply = (PDU) pdu.clone();
				reply.setType(PDU.RESPONSE);
				reply.setErrorStatus(PDU.noSuchName);
				reply.setErrorIndex(i + 1);
				break;
			}
			vb.setVariable(new OctetString(text.getBytes(StandardCharsets.UTF_8)));
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
				event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), reply,
				event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		} catch(Exception e) {
			System.err.println(e);
		}
		event.setProcessed(true);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : Defines.SOCKET_PORT_INT;
		InetAddress address = args.length > 2 ? InetAddress.getByName(args[2])
			: InetAddress.getLoopbackAddress();
		PAMAgent agent = new PAMAgent(args[0], port, address);
		System.out.println("PAM agent stand-in on " + address.getHostAddress() + ":" + agent.getPort());
		Thread.currentThread().join();
	}
}
