package com.pelviza.pam.servlets;

/**
 * ManagementSystemStatus class. Provides IP address managed
 * system level information.
 * 
 */

public class ManagementSystemStatus extends MgmtChannelCommand {
	/** Management SYSTEM_STATUS command */
	private static final int ManagementSystemStatusCmd = 100;

	/** T/F whether system is ok */
	private boolean statusOK;
	
	/**
	 * Constructs a Management System Status object using the
	 * specified connection.
	 * 
	 * @param connection 			the SNMPConnection object
	 * 
	 * @see SNMPConnection
	 */
	public ManagementSystemStatus(SNMPConnection connection)
	{
		super(connection,ManagementSystemStatusCmd,0,0,0);
		statusOK = false;
	}

	/**
	 * Parses the data recieved from the SNMP get operation
	 * 
	 * @param result The results of the SNMP operation
	 */
	protected void parseData(String result)
	{
		// Reset first so a null result or an access error reports not OK rather than an earlier
		// value.
		statusOK = false;
		
		if((result != null) && !isAccessError()) {
			String status = connection.parseString(result,"STATUS",null);
	
			// Without a STATUS variable, a HOST_OS variable counts as OK
			if(status == null) {
				if(connection.parseString(result,"HOST_OS",null) != null) {
					status = "OK";
				}
			}
	
			// The match ignores case, so "ok" also counts; any other STATUS value means not OK.
			statusOK = (status != null) && status.equalsIgnoreCase("OK");
		}
	}

	/**
	 * Returns whether the system is ok or not
	 * 
	 * @return whether the system is ok or not
	 */
	public boolean isStatusOK()
	{
		getData();
		return statusOK;
	}
}
