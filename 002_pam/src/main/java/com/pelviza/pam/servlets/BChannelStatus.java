package com.pelviza.pam.servlets;

/**
 * Provides functionality to retrieve BChannelStatus details from the device.
 * 
 */
public class BChannelStatus extends MgmtChannelCommand
{
	private static final int BChannelStatusCmd = 29;

	private int mode;
	private int dte_transmit_rate;
	private int dte_receive_rate;
	private int port;
	private int index;
	private long connect_time;
	private int channel_rate;
	private int compression;
	private int last_disconnect;
	private String local_number;
	private String remote_number;

	/**
	 * Initialize with adapter/line info
	 * 
	 * @param connection
	 *            connection to SNMP
	 * @param adapter
	 *            adapater number
	 * @param channel
	 *            channel to command
	 */
	public BChannelStatus(SNMPConnection connection, int adapter, int channel)
	{
		// Per-channel query: the line argument is 0.
		super(connection, BChannelStatusCmd, adapter, 0, channel);
	}

	/**
	 * Parse the incoming values out of the given result.
	 * 
	 * @param result
	 *            result string from device.
	 */
	protected void parseData(String result)
	{
		mode = connection.parseInt(result, "MODE", "0");
		dte_transmit_rate = connection.parseInt(result, "DTE_TRANSMIT_RATE", "0");
		dte_receive_rate = connection.parseInt(result, "DTE_RECEIVE_RATE", "0");
		port = connection.parseInt(result, "PORT", "0");
		index = connection.parseInt(result, "INDEX", "0");
		// connect_time is declared long but is filled from parseInt, so it holds no more than int
		// range.
		connect_time = connection.parseInt(result, "CONNECT_TIME", "0");
		channel_rate = connection.parseInt(result, "CHANNEL_RATE", "0");
		compression = connection.parseInt(result, "COMPRESSION", "0");
		last_disconnect = connection.parseInt(result, "LAST_DISCONNECT", "0");
		// The numbers are kept as text with "-" as the fallback. Every other field here is numeric
		// with "0" as its fallback.
		local_number = connection.parseString(result, "LOCAL_NUMBER", "-");
		remote_number = connection.parseString(result, "REMOTE_NUMBER", "-");
	}

	/**
	 * Returns the Channel Rate.
	 */
	public int getChannelRate()
	{
		// Each getter calls getData() first, because the fields are assigned only in parseData.
		getData();
		return channel_rate;
	}

	/**
	 * Returns the compression.
	 */
	public int getCompression()
	{
		getData();
		return compression;
	}

	/**
	 * Returns the Connection Time.
	 */
	public long getConnectTime()
	{
		getData();
		return connect_time;
	}

	/**
	 * Returns the DTE Transmit Rate.
	 */
	public int getDTETransmitRate()
	{
		getData();
		return dte_transmit_rate;
	}

	/**
	 * Returns the DTE Receive Rate.
	 */
	public int getDTEReceiveRate()
	{
		getData();
		return dte_receive_rate;
	}

	/**
	 * Returns the Index. Format: Integer.
	 */
	public int getIndex()
	{
		getData();
		return index;
	}

	/**
	 * Returns the Last Disconnect. Format: Integer.
	 */
	public int getLastDisconnect()
	{
		getData();
		return last_disconnect;
	}

	/**
	 * Returns the Local Number.
	 */
	public String getLocalNumber()
	{
		getData();
		return local_number;
	}

	/**
	 * Returns the Mode.
	 */
	public int getMode()
	{
		getData();
		return mode;
	}

	/**
	 * Returns the Port.
	 */
	public int getPort()
	{
		getData();
		return port;
	}

	/**
	 * Returns the Remote Number.
	 */
	public String getRemoteNumber()
	{
		getData();
		return remote_number;
	}
}
