package com.pelviza.pam.servlets;

/**
 * Provides functionality to retrieve BRIStatus details from the device.
 * 
 * 
 */
public class BRIStatus extends MgmtChannelCommand
{
	private static final int BRIStatusCmd = 16;

	private int power;
	/**
	 * Compare activation_state only with STATE_ACTIVATED. The value 7 is also SPID_INPROGRESS,
	 * which belongs to the separate SPID state scale.
	 */
	private int activation_state;
	private int receive_info_state;
	private int transmit_info_state;
	private long loss_of_sync;
	private long collisions;
	private int spid_count;
	private int spid_state_0;
	private int spid_state_1;

	/** The state value to indicate the device is ready to accept calls */
	public static final int STATE_ACTIVATED = 7;

	/** The state value indicating no SPIDs */
	public static final int SPID_NOSPIDS = 1;

	/** The state value indicating SPIDs are pending assignment */
	public static final int SPID_PENDING = 2;

	/** The state value indicating SPIDs are ready for use */
	public static final int SPID_SUCCESSFUL = 4;

	/** The state value indicating SPID assignment failed due to rejection */
	public static final int SPID_FAILED_REJECTION = 5;

	/** The state value indicating SPID assignment is in progress */
	public static final int SPID_INPROGRESS = 7;

	/** The state value indicating SPID assignment failed due to excessive tries */
	public static final int SPID_FAILED_EXCESSIVE = 8;

	/**
	 * Initialize with adapter/line info
	 * 
	 * @param connection
	 *            connection to SNMP
	 * @param adapter
	 *            adapater number
	 * @param line
	 *            line to command
	 */
	public BRIStatus(SNMPConnection connection, int adapter, int line)
	{
		// Per-line query: the channel argument is 0.
		super(connection, BRIStatusCmd, adapter, line, 0);
	}

	/**
	 * Parse the incoming values out of the given result.
	 * 
	 * @param result
	 *            result string from device.
	 */
	protected void parseData(String result)
	{
		power = connection.parseInt(result, "POWER", "0");
		activation_state = connection.parseInt(result, "ACTIVATION_STATE", "0");
		receive_info_state = connection.parseInt(result, "RECEIVE_INFO_STATE", "0");
		transmit_info_state = connection.parseInt(result, "TRANSMIT_INFO_STATE", "0");
		// These long fields are filled from parseInt, so they stay within int range.
		loss_of_sync = connection.parseInt(result, "LOSS_OF_SYNC", "0");
		collisions = connection.parseInt(result, "COLLISIONS", "0");
		spid_count = connection.parseInt(result, "SPID_COUNT", "0");
		// SPID states fall back to "1", which is SPID_NOSPIDS, so absent states read as no SPIDs.
		// The other fields here fall back to 0.
		spid_state_0 = connection.parseInt(result, "SPID_STATE_0", "1");
		spid_state_1 = connection.parseInt(result, "SPID_STATE_1", "1");
	}

	/**
	 * Returns the Collisions. Format: Integer.
	 */
	public long getCollisions()
	{
		getData();
		return collisions;
	}

	/**
	 * Returns the Loss of Sync. Format: Integer.
	 */
	public long getLossOfSync()
	{
		getData();
		return loss_of_sync;
	}

	/**
	 * Returns the Power. Format: Integer.
	 */
	public int getPower()
	{
		getData();
		return power;
	}

	/**
	 * Returns the Receive Info State. Format: Integer.
	 */
	public int getReceiveInfoState()
	{
		getData();
		return receive_info_state;
	}

	/**
	 * Returns the SPID count. Format: Integer.
	 */
	public int getSPIDCount()
	{
		getData();
		return spid_count;
	}

	/**
	 * Returns the SPID state 0. Format: Integer.
	 */
	public int getSPIDState_0()
	{
		getData();
		return spid_state_0;
	}

	/**
	 * Returns the SPID state 1. Format: Integer.
	 */
	public int getSPIDState_1()
	{
		getData();
		return spid_state_1;
	}

	/**
	 * Returns the activation state. Format: Integer.
	 * STATE_ACTIVATED means the device is ready to accept calls.
	 */
	public int getActivationState()
	{
		getData();
		return activation_state;
	}

	/**
	 * Returns the Transmit Info State. Format: Integer.
	 */
	public int getTransmitInfoState()
	{
		getData();
		return transmit_info_state;
	}

	/**
	 * Returns a SPID negotiation state for the specified spid_index (SPID 1 or 2).
	 * Index 0 yields getSPIDState_0(), any other valid index getSPIDState_1().
	 * 
	 * If a SPID index is specified that is out of range of the SPID count, this
	 * method returns NO SPIDS.
	 * 
	 * @return the SPID state (one of: NO SPIDS, PENDING, SUCCESSFUL, FAILED
	 *         REJECTION, IN PROGRESS, or FAILED EXCESSIVE).
	 */
	public int getSPIDNegotiatingState(int spid_index)
	{
		int spidnegstate = SPID_NOSPIDS;

		// A SPID count of 0 always gives NO SPIDS. Index 0 reads state 0, and any other index
		// below the count reads state 1. For example, with count 2, index 1 gives state 1 and
		// index 2 gives NO SPIDS.
		if (spid_index >= 0 && spid_index < getSPIDCount())
			spidnegstate = (spid_index == 0) ? getSPIDState_0() : getSPIDState_1();

		return spidnegstate;
	}
}
