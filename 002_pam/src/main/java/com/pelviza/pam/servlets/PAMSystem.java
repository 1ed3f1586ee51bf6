/*
 * Represents one monitored host. The constructor picks a port, assigns a sequential id, and
 * creates an SNMPConnection with a system-status command bound to it. run() resolves the DNS name,
 * passes the address to the connection, and swaps in a freshly refreshed status object.
 * getConnection, getInetAddr and getSystemStatus call getData() first; getStatus() turns the
 * resolved address and the status reply into one of three codes.
 */
package com.pelviza.pam.servlets;

import com.pelviza.pam.common.Defines;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PAMSystem extends DataFetch {
	public static final int SYSTEM_OK = 0;
	public static final int SYSTEM_NOT_FOUND = -1;
	public static final int SOCKET_NOT_FOUND = -2;
	
	private SNMPConnection _connection;
	private InetAddress    _inetaddr;
	private String         _systemid;
	private String         _displayname;
	private String         _dns;
	private ManagementSystemStatus _mss;

	/**
	 * Shared by every instance; the static synchronized getNewSystemId hands out "0", "1", "2" in
	 * construction order.
	 */
	private static long _mastersystemid = 0;

	private String _port;
	private int _portInt;
	
	public PAMSystem(String displayname, String dns, String port) {
		_displayname = displayname;
		_dns         = dns;
		try {
			_port = port;
			_portInt = Integer.parseInt(port);
		} catch(NumberFormatException e) {
			_port = Defines.SOCKET_PORT;
			_portInt = Defines.SOCKET_PORT_INT;
		}
		
		_systemid    = getNewSystemId();

		SNMPConnection l_connect = new SNMPConnection(_portInt);
		setConnection(l_connect);
	    setSystemStatus(new ManagementSystemStatus(l_connect));
	}

	protected PAMSystem() {
	}
	
	public String getDisplayName() {
		return(_displayname);
	}
	
	public String getDns() {
		return(_dns);
	}
	
	public String getPort() {
		return(_port);
	}

	public int getPortInt() {
		return(_portInt);
	}

	public String getSystemId() {
		return(_systemid);
	}
	
	protected synchronized static String getNewSystemId() {
		return(String.valueOf(_mastersystemid++) );
	}
	
	public void run() {
		InetAddress l_ia = null;
		try {
			l_ia = InetAddress.getByName(_dns);
		} catch (UnknownHostException e) {
			// An unresolved name leaves the address null, which getStatus reports as
			// SYSTEM_NOT_FOUND and getIpAddress as "Unknown".
			l_ia = null;
		}
		
		setInetAddr(l_ia);
		_connection.setInetAddr(l_ia);
		
		ManagementSystemStatus l_status = new ManagementSystemStatus(_connection); 
		setSystemStatus(l_status);
		l_status.refreshData();
	}
	
	public void closeConnection() {
		if(_connection != null) {
			_connection.closeSocket();
		}
	}

	public SNMPConnection getConnection() {
		getData();

		return _connection;
	}

	public void setConnection(SNMPConnection connection) {
		// Closes the previous socket before replacing it; in the constructor _connection is still
		// null, so nothing is closed.
		closeConnection();

		_connection = connection;
	}

	public InetAddress getInetAddr() {
		getData();

		return _inetaddr;
	}

	public void setInetAddr(InetAddress inetaddr) {
		_inetaddr = inetaddr;
	}

	public String getIpAddress() {
		InetAddress ia = getInetAddr();
		return(ia != null ? ia.getHostAddress() : "Unknown");
	}
	
	public int getStatus() {
		int status = SYSTEM_NOT_FOUND;
		
		// An unresolved address gives -1; a resolved host whose status is not OK gives -2;
		// otherwise 0.
		if(getInetAddr() != null) {
			status = getSystemStatus().isStatusOK() ? SYSTEM_OK : SOCKET_NOT_FOUND;
		}
		
		return(status);
	}

	public ManagementSystemStatus getSystemStatus() {
		getData();

		return _mss;
	}

	public void setSystemStatus(ManagementSystemStatus mss) {
		_mss = mss;
	}
}
