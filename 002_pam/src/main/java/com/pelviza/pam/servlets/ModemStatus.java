package com.pelviza.pam.servlets;

/**
 * ModemStatus class. Provides IP address managed channel
 * level information.
 * 
 */
public class ModemStatus extends MgmtChannelCommand {
	/** Management MODEM_STATUS command */
	private static final int ModemStatusCmd = 24;

	/* Modem Status */
    private int mode;
    /**
     * These fields are filled only by parseData, and each getter calls getData before reading its
     * field.
     */
    private int dte_transmit_rate;
    private int dte_receive_rate;
    private int port;
    private int index;
    private long connect_time;
    private int initial_transmit_rate;
    private int initial_receive_rate;
    private int current_transmit_rate;
    private int current_receive_rate;
    private int modulation;
    private int compression;
    private int error_correction;
    private int page_number;
    private int last_disconnect;
    /**
     * The three text fields keep the "-" default when absent, so none of them is left null by a
     * successful parse.
     */
    private String caller_id;
    private String local_number;
    private String remote_number;


	/**
	 * Construct a modem status object
	 * associated with this connection
	 * 
	 * @param connection 			the SNMPConnection
	 * @param adapter_number 			the adapter number
	 * @param channel_number     the channel number
	 * 
	 * @see SNMPConnection
	 */
	public ModemStatus(
			SNMPConnection connection, 
			int adapter_number,
			int channel_number
	) {
		// Adapter and channel go in the first and third positions; the value between them is
		// always 0 here, as in the adapter and system commands.
		super(connection,ModemStatusCmd,adapter_number,0,channel_number);
	}

	/**
	 * Parses the data recieved from the SNMP get operation
	 * 
	 * @param result The results of the SNMP operation
	 */
	protected void parseData(String result)
	{
		// Numeric fields default to 0 and text fields to "-" when their variable is absent, so a
		// missing value cannot be told apart from a real 0 or "-".
		mode = connection.parseInt(result,"MODE","0");
		dte_transmit_rate = connection.parseInt(result,"DTE_TRANSMIT_RATE","0");
		dte_receive_rate = connection.parseInt(result,"DTE_RECEIVE_RATE","0");
		port = connection.parseInt(result,"PORT","0");
		index = connection.parseInt(result,"INDEX","0");
		// parseInt yields an int that is widened to long, so connect time never exceeds int range
		// despite the long field.
		connect_time = connection.parseInt(result,"CONNECT_TIME","0");
		initial_transmit_rate = connection.parseInt(result,"INITIAL_TRANSMIT_RATE","0");
		initial_receive_rate = connection.parseInt(result,"INITIAL_RECEIVE_RATE","0");
		current_transmit_rate = connection.parseInt(result,"CURRENT_TRANSMIT_RATE","0");
		current_receive_rate = connection.parseInt(result,"CURRENT_RECEIVE_RATE","0");
		modulation = connection.parseInt(result,"MODULATION","0");
		compression = connection.parseInt(result,"COMPRESSION","0");
		error_correction = connection.parseInt(result,"ERROR_CORRECTION","0");
		page_number = connection.parseInt(result,"PAGE_NUMBER","0");
		last_disconnect = connection.parseInt(result,"LAST_DISCONNECT","0");
		caller_id = connection.parseString(result,"CALLER_ID","-");
		local_number = connection.parseString(result,"LOCAL_NUMBER","-");
		remote_number = connection.parseString(result,"REMOTE_NUMBER","-");
	}

    /**
     * The caller id if known
     * 
     * @return the caller id.
     */
    public String getCallerID() {
    	getData();
        return caller_id;
    }

    /**
     * Returns the compression
     * 
     * @return the compression
     */
    public int getCompression() {
    	getData();
        return compression;
    }

    /**
     * The connect_time of modem call.
     * 
     * @return the connect_time of modem call.
     */
    public long getConnectTime() {
    	getData();
        return connect_time;
    }

    /**
     * Gets the current receive rate.
     * 
     * @return current_receive_rate
     */
    public int getCurrentReceiveRate() {
    	getData();
        return current_receive_rate;
    }

    /**
     * Gets the current transmit rate.
     * 
     * @return current_transmit_rate
     */
    public int getCurrentTransmitRate() {
    	getData();
        return current_transmit_rate;
    }

    /**
     * Gets the DTE receive rate.
     * 
     * @return dte_receive_rate
     */
    public int getDTEReceiveRate() {
    	getData();
        return dte_receive_rate;
    }

    /**
     * Gets the DTE transmit rate.
     * 
     * @return dte_transmit_rate
     */
    public int getDTETransmitRate() {
    	getData();
        return dte_transmit_rate;
    }

    /**
     * The error correction protocol in place.
     * 
     * @return error_correction
     */
    public int getErrorCorrection() {
    	getData();
        return error_correction;
    }

    /**
     * Returns the index
     * 
     * @return index
     */
    public int getIndex() {
    	getData();
        return index;
    }

    /**
     * The receive rate at call initialization.
     * 
     * @return initial_receive_rate
     */
    public int getInitialReceiveRate() {
    	getData();
        return initial_receive_rate;
    }

    /**
     * The transmit rate at call initialization.
     * 
     * @return initial_transmit_rate
     */
    public int getInitialTransmitRate() {
    	getData();
        return initial_transmit_rate;
    }

    /**
     * The last disconnect reason
     * 
     * @return last_disconnect
     */
    public int getLastDisconnect() {
    	getData();
        return last_disconnect;
    }

    /**
     * Returns the local number
     * 
     * @return local number
     */
    public String getLocalNumber() {
    	getData();
        return local_number;
    }


    /**
     * The mode of operation on modem channel
     * 
     * @return mode
     */
    public int getMode() {
    	getData();
        return mode;
    }

    /**
     * The protocol of data transmission
     * 
     * @return modulation
     */
    public int getModulation() {
    	getData();
        return modulation;
    }

	/**
	 * Returns a Modulation Description in text
	 * 
	 * @return modulation description
	 */
	public String getModulationDesc()
	{
		String desc = null;

		// Codes 7 and 14 to 31 have no entry and, like 0 or anything above 35, read "Unknown".
		// Codes 1 to 13 are data modulations and 32 to 35 the fax ones.
		switch(getModulation()) {
			case 1: { desc = "103"; break; }
			case 2: { desc = "212A"; break; }
			case 3: { desc = "V.21"; break; }
			case 4: { desc = "V.22"; break; }
			case 5: { desc = "V.22 BIS"; break; }
			case 6: { desc = "V.23"; break; }
			case 8: { desc = "V.32"; break; }
			case 9: { desc = "V.32 BIS"; break; }
			case 10: { desc = "V.34"; break; }
			case 11: { desc = "V.34 BIS"; break; }
            case 12: { desc = "56K FLEX"; break; }
			case 13: { desc = "V.90"; break; }
			case 32: { desc = "V.17"; break; }
			case 33: { desc = "V.21 CH2"; break; }
			case 34: { desc = "V.21 TER"; break; }
			case 35: { desc = "V.29"; break; }
			default: {
				desc = "Unknown";
				break;
			}
		}

		return(desc);
	}



    /**
     * Returns the number of pages received by fax.
     * 
     * @return page_number
     */
    public int getPageNumber() {
    	getData();
        return page_number;
    }

    /**
     * Returns the port
     * 
     * @return port
     */
    public int getPort() {
    	getData();
        return port;
    }

    /**
     * Returns the remote number
     * 
     * @return remote number
     */
    public String getRemoteNumber() {
    	getData();
        return remote_number;
    }


}
