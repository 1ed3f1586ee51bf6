package com.pelviza.pam.servlets;

/**
 * ManagementDriverVersions class. Provides IP address managed
 * management driver level information.
 * 
 */
public class ManagementDriverVersions extends MgmtChannelCommand {
	/** Management DRIVER_VERSIONS command */
	private static final int ManagementDriverVersionsCmd = 4;

    /** Number of drivers in the list */
	private int driver_count;
    /** Driver numbers */
    private int[] number;
    /** Driver names */
    private String[] name;
    /** Driver versions */
    private String[] version;

	/**
	 * Construct a management driver versions object
	 * associated with this connection
	 * 
	 * @param connection 			the SNMPConnection
	 * @param adapter_number 			the adapter number
	 * 
	 * @see SNMPConnection
	 */
	public ManagementDriverVersions(
			SNMPConnection connection, 
			int adapter_number
	) {
		super(connection,ManagementDriverVersionsCmd,adapter_number,0,0);
	}
	
	/**
	 * Parses the data recieved from the SNMP get operation
	 * 
	 * @param result The results of the SNMP operation
	 */
	protected void parseData(String result)
	{
		// A missing DRIVER_COUNT gives 0 and empty arrays, so every indexed getter then throws
		// ArrayIndexOutOfBoundsException.
		driver_count = connection.parseInt(result,"DRIVER_COUNT","0");
		
		number = new int[driver_count];
		name = new String[driver_count];
		version = new String[driver_count];

		for (int i=0;i < driver_count;i++) {
			// Variable names count from 0, so the third driver is DRIVER_2. Fields 1, 2 and 3 of
			// each hold number, name and version.
			String vname = new StringBuffer("DRIVER_").append(i).toString();
			number[i] = connection.parseInt(result,vname,1,"0");
			name[i] = connection.parseString(result,vname,2,"Unknown");
			version[i] = connection.parseString(result,vname,3,"Unknown");
		}
	}

    /**
     * The driver count.
     * 
     * @return the driver count
     */
    public int getDriverCount() {
    	getData();
        return(driver_count);
    }

    /**
     * The driver name.
     * 
     * @return the driver name
     */
    public String getName(int index) {
    	getData();
        // index must be below getDriverCount().
        return(name[index]);
    }

    /**
     * The driver number.
     * 
     * @return the driver number
     */
    public int getNumber(int index) {
    	getData();
        return(number[index]);
    }

    /**
     * The driver version.
     * 
     * @return the driver version
     */
    public String getVersion(int index) {
    	getData();
        return(version[index]);
    }
}
