package com.pelviza.pam.servlets;

import com.pelviza.pam.common.Defines;

import java.nio.charset.StandardCharsets;

import org.snmp4j.PDU;
import org.snmp4j.smi.OctetString;

/**
 * A command sent to the PAM agent over the management channel. Agent information (command
 * PAM_NOOP) is read at OID_PREFIX + OID_AGENTINFO.<subIndex1>.<subIndex2>, every other command at
 * OID_PREFIX + OID_COMMAND<adapter>.<command>.<subIndex1>.<subIndex2>.
 */
public abstract class MgmtChannelCommand extends DataFetch {
	protected SNMPConnection connection;
	private String _oid;
	private boolean _accesserror = false;

	public MgmtChannelCommand(SNMPConnection connection, int command, int adapter,
		int subindex1, int subindex2
	) {
		this.connection = connection;
		_oid = Defines.OID_PREFIX
			+ (command == Defines.PAM_NOOP ? Defines.OID_AGENTINFO
				: Defines.OID_COMMAND + adapter + "." + command)
			+ "." + subindex1 + "." + subindex2;
	}

	/**
	 * Gets the command's value, the UTF-8 text of its octets, and hands it to parseData: null when
	 * the agent does not answer or answers with an error.
	 */
	public void run() {
		PDU reply = connection.get(_oid);
		_accesserror = (reply != null) && (reply.getErrorStatus() != PDU.noError);
		parseData((reply == null) || _accesserror ? null
			: new String(((OctetString) reply.get(0).getVariable()).getValue(), StandardCharsets.UTF_8));
	}

	protected abstract void parseData(String result);

	public boolean isAccessError() {
		return(_accesserror);
	}
}
