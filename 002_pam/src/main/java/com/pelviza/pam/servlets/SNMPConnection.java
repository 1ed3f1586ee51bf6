package com.pelviza.pam.servlets;

import com.pelviza.pam.common.Defines;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP (v1) GET over UDP to a PAM agent. The agent answers each command OID with one text value
 * made of KEY=VALUE entries, ENTRY_SEPARATOR between entries. A value that holds several fields
 * (the rows of SUMMARIES, DETAILS and CHANNEL_INFO, the columns of STAT_n and DRIVER_n) has
 * FIELD_SEPARATOR between them; fields are counted from 1.
 */
public class SNMPConnection {
	public static final String ENTRY_SEPARATOR = "\n";
	public static final String FIELD_SEPARATOR = ";";

	private int _port;
	private InetAddress _inetaddr;
	private Snmp _snmp;

	public SNMPConnection(int port) {
		_port = port;
	}

	public void setInetAddr(InetAddress inetaddr) {
		_inetaddr = inetaddr;
	}

	/**
	 * Sends a GET for the OID and returns the agent's reply, or null when there is no address or
	 * no reply within Defines.SOCKET_TIMEOUT. The socket is opened on first use.
	 */
	public PDU get(String oid) {
		if(_inetaddr == null) {
			return(null);
		}
		try {
			if(_snmp == null) {
				DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
				transport.setMaxInboundMessageSize(Defines.DATAGRAM_MAX_LENGTH);
				_snmp = new Snmp(transport);
				_snmp.listen();
			}
			CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
				new UdpAddress(_inetaddr, _port), new OctetString(Defines.PUBLIC_COMMUNITY));
			target.setVersion(SnmpConstants.version1);
			target.setTimeout(Defines.SOCKET_TIMEOUT);
			target.setRetries(0);
			target.setMaxSizeRequestPDU(Defines.DATAGRAM_MAX_LENGTH);
			PDU pdu = new PDUv1();
			pdu.setType(PDU.GET);
			pdu.add(new VariableBinding(new OID(oid)));
			return(_snmp.send(pdu, target).getResponse());
		} catch(IOException e) {
			return(null);
		}
	}

	public void closeSocket() {
		if(_snmp != null) {
			try {
				_snmp.close();
			} catch(IOException e) {
			}
			_snmp = null;
		}
	}

	public String parseString(String result, String key, String defaultvalue) {
		if(result != null) {
			String prefix = key + "=";
			String[] entries = result.split(ENTRY_SEPARATOR);
			for(int i = 0; i < entries.length; i++) {
				if(entries[i].startsWith(prefix)) {
					return(entries[i].substring(prefix.length()));
				}
			}
		}
		return(defaultvalue);
	}

	public String parseString(String result, String key, int index, String defaultvalue) {
		String value = parseString(result, key, null);
		if(value != null) {
			String[] fields = value.split(FIELD_SEPARATOR, -1);
			if(index >= 1 && index <= fields.length) {
				return(fields[index - 1]);
			}
		}
		return(defaultvalue);
	}

	public int parseInt(String result, String key, String defaultvalue) {
		return(toInt(parseString(result, key, defaultvalue), defaultvalue));
	}

	public int parseInt(String result, String key, int index, String defaultvalue) {
		return(toInt(parseString(result, key, index, defaultvalue), defaultvalue));
	}

	private static int toInt(String value, String defaultvalue) {
		try {
			return(Integer.parseInt(value.trim()));
		} catch(NumberFormatException e) {
			return(Integer.parseInt(defaultvalue));
		}
	}
}
