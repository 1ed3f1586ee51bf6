package com.pelviza.pam.servlets;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Provides functionality to retrieve AllSerialSummaries from the device.
 * 
 */
public class AllSerialSummaries extends MgmtChannelCommand
{
	/**
	 * Command code passed to the superclass. AllSerialDetails uses 104 for the same adapter-wide
	 * form.
	 */
	private static final int AllSerialSummariesCmd = 103;

	private int adapternumber;
	private int adaptertype;
	private int portcount;
	private int[] state;
	private long[] tx_bytes;
	private long[] rx_bytes;
	private int[] rts;
	private int[] cts;
	private int[] dtr;
	private int[] dsr;
	private int[] dcd;
	private int[] in_xonxoff;
	private int[] out_xonxoff;
	private long[] parity_errors;
	private long[] overrun_errors;
	private long[] framing_errors;
	private int[] testmode;

	/** Serial State: Closed */
	public static final int SERIAL_CLOSED = 1; 
	/** Serial State: Open */
	public static final int SERIAL_OPEN = 2; 
	/** Serial State: Active */
	public static final int SERIAL_ACTIVE = 3; 

	/** Flow Signal: Deasserted */
	public static final int SERIAL_FLOW_DEASSERTED = 1; 
	/** Flow Signal: Asserted */
	public static final int SERIAL_FLOW_ASSERTED = 2; 

	/**
	 * Initialize an AllSerialSummaries object with adapter info.
	 * 
	 * @param connection
	 * @param adapter
	 */
	public AllSerialSummaries(SNMPConnection connection, int adapter)
	{
		// Adapter-wide query: the line and channel arguments are both 0.
		super(connection, AllSerialSummariesCmd, adapter, 0, 0);
	}

	/**
	 * Parse the incoming values out of the given result.
	 * 
	 * @param result result string from device.
	 */
	protected void parseData(String result)
	{
		adapternumber = connection.parseInt(result, "ADAPTER_NUMBER", "0");
		adaptertype = connection.parseInt(result, "TYPE", "0");
		portcount = connection.parseInt(result, "CHANNEL_COUNT", "0");

		// Arrays are rebuilt with length portcount on every parse, so port arguments run from 0 to
		// portcount - 1.
		state = new int[portcount];
		tx_bytes = new long[portcount];
		rx_bytes = new long[portcount];
		rts = new int[portcount];
		cts = new int[portcount];
		dtr = new int[portcount];
		dsr = new int[portcount];
		dcd = new int[portcount];
		in_xonxoff = new int[portcount];
		out_xonxoff = new int[portcount];
		parity_errors = new long[portcount];
		overrun_errors = new long[portcount];
		framing_errors = new long[portcount];
		testmode = new int[portcount];
		
		for (int port = 0; port < portcount; port++)
		{
			// SUMMARIES entries are numbered from 1. The fallback holds 14 zeros, one per field
			// below.
			String summary = connection.parseString(result, "SUMMARIES", (port + 1), "0,0,0,0,0,0,0,0,0,0,0,0,0,0");
			
			// Consecutive commas produce no empty token, so an empty field shifts every later
			// value one slot earlier.
			StringTokenizer st = new StringTokenizer(summary, ",");

			// A short entry leaves the remaining fields at 0. A non-numeric token throws
			// NumberFormatException, which this catch does not handle.
			try {
				state[port] = (int) Long.parseLong(st.nextToken());
				// Byte and error counters stay long. State, signal and test-mode values are cast
				// to int, keeping only their low 32 bits.
				tx_bytes[port] = Long.parseLong(st.nextToken());
				rx_bytes[port] = Long.parseLong(st.nextToken());
				rts[port] = (int) Long.parseLong(st.nextToken());
				cts[port] = (int) Long.parseLong(st.nextToken());
				dtr[port] = (int) Long.parseLong(st.nextToken());
				dsr[port] = (int) Long.parseLong(st.nextToken());
				dcd[port] = (int) Long.parseLong(st.nextToken());
				in_xonxoff[port] = (int) Long.parseLong(st.nextToken());
				out_xonxoff[port] = (int) Long.parseLong(st.nextToken());
				parity_errors[port] = Long.parseLong(st.nextToken());
				overrun_errors[port] = Long.parseLong(st.nextToken());
				framing_errors[port] = Long.parseLong(st.nextToken());
				testmode[port] = (int) Long.parseLong(st.nextToken());
			}
			catch( NoSuchElementException nsee )
			{
				// exception occurred, continue to use default values.
			}
		}
	}
	
	/**
	 * Returns the adapter number.
	 * 
	 * @return adapter number, format: Integer.
	 */
	public int getAdapterNumber()
	{
		getData();
		return adapternumber;
	}
	
	/**
	 * Returns the type of adapter.
	 * 
	 * @return type of adapter, format: Integer.
	 */
	public int getAdapterType()
	{
		getData();
		return adaptertype;
	}
	
	/**
	 * Returns a flag indicating if this serial port is currently
	 * in use.
	 * 
	 * @return true if the port is closed (i.e. idle).
	 */
	public boolean isIdle(int port)
	{
		// Only SERIAL_CLOSED counts as idle. A 0 from a missing or short entry, or any unknown
		// code, counts as in use.
		return ( getState(port) == SERIAL_CLOSED );
	}
	
	/**
	 * Returns the port count for the given adapter.
	 * 
	 * @return port count, format: Integer.
	 */
	public int getPortCount()
	{
		getData();
		return portcount;
	}
	
	/**
	 * Returns the number of serial ports that are currently in use.
	 */
	public int getPortsInUseCount()
	{
		// Each isIdle call runs getData() again, once per port.
		int l_portcount = getPortCount();
		int inuse = 0;
		for( int i = 0; i < l_portcount; i++ )
		{
			if ( !isIdle(i) ) 
			{
				inuse = inuse + 1;
			}
		}
		
		return inuse;
	}
	
	/**
	 * Returns the current serial state.
	 * 
	 * @return current serial state.
	 */
	public int getState(int port)
	{
		getData();
		return state[port];
	}
	
	/**
	 * Returns the current serial state as a String object.
	 * 
	 * @return current serial state.
	 */
	public String getStateString(int port)
	{
		String str = "";

		int l_test_mode = getTestMode(port);
		
		// When SerialTestChannelMode reports a test mode, its text replaces the Closed/Open/Active
		// text entirely.
		if ( SerialTestChannelMode.isTestMode(l_test_mode) )
		{
			str = SerialTestChannelMode.convertModeToString(l_test_mode);
		}
		else
		{
			switch (getState(port))
			{
				case SERIAL_CLOSED:
					str = "Closed";
					break;
		
				case SERIAL_OPEN:
					str = "Open";
					break;
		
				case SERIAL_ACTIVE:
					str = "Active";
					break;
		
				default:
					str = "Unknown";
			}
		}
		return str;
	}
	
	/**
	 * Returns the test mode (internal test, sending test data, etc)
	 * 
	 * @return test mode.
	 */
	public int getTestMode(int port)
	{
		getData();
		return testmode[port];
	}
	
	/**
	 * Returns the number of bytes transmitted.
	 * 
	 * @return byte count.
	 */
	public long getTxBytes(int port)
	{
		getData();
		return tx_bytes[port];
	}
	
	/**
	 * Returns the number of bytes received.
	 * 
	 * @return byte count.
	 */
	public long getRxBytes(int port)
	{
		getData();
		return rx_bytes[port];
	}
	
	/**
	 * Returns the RTS status of the port.
	 * 
	 * @return RTS status.
	 */
	public int getRTS(int port)
	{
		getData();
		return rts[port];
	}
	
	/**
	 * Returns the CTS status of the port.
	 * 
	 * @return CTS status.
	 */
	public int getCTS(int port)
	{
		getData();
		return cts[port];
	}
	
	/**
	 * Returns the DTR status of the port.
	 * 
	 * @return DTR status.
	 */
	public int getDTR(int port)
	{
		getData();
		return dtr[port];
	}
	
	/**
	 * Returns the DSR status of the port.
	 * 
	 * @return DSR status.
	 */
	public int getDSR(int port)
	{
		getData();
		return dsr[port];
	}
	
	/**
	 * Returns the DCD status of the port.
	 * 
	 * @return DCD status.
	 */
	public int getDCD(int port)
	{
		getData();
		return dcd[port];
	}

	/**
	 * Returns a String representation of the X On/Off state.
	 */
	private static String getXOnXOffString(int xonxoff)
	{
		String str = "";
		switch (xonxoff)
		{
			// Uses the same 1 and 2 codes as LED.DEASSERTED and LED.ASSERTED.
			case SERIAL_FLOW_DEASSERTED:
				str = "Off";
				break;

			case SERIAL_FLOW_ASSERTED:
				str = "On";
				break;

			default:
				// An unknown code renders as an HTML non-breaking space, which shows as an empty
				// cell on a page.
				str = "&nbsp;";
		}
		return str;
	}
	
	/**
	 * Returns the 'In' X on/off state.
	 * @return 'In' X on/off state.
	 */
	public int getInXOnXOff(int port)
	{
		getData();
		return in_xonxoff[port];
	}
	
	/**
	 * Returns a string representation of the 'In' X on/off state.
	 * @return a string representation of the 'In' X on/off state.
	 */
	public String getInXOnXOffString(int port)
	{
		return getXOnXOffString( getInXOnXOff(port) );
	}
	
	/**
	 * Returns the 'Out' X on/off state.
	 * @return the 'Out' X on/off state.
	 */
	public int getOutXOnXOff(int port)
	{
		getData();
		return out_xonxoff[port];
	}
	
	/**
	 * Returns a string representation of the 'Out' X on/off state.
	 * @return a string representation of the 'Out' X on/off state.
	 */
	public String getOutXOnXOffString(int port)
	{
		return getXOnXOffString( getOutXOnXOff(port) );
	}
	
	/**
	 * Returns the number of framing errors.
	 * 
	 * @return number of errors.
	 */
	public long getFramingErrors(int port)
	{
		getData();
		return framing_errors[port];
	}
	
	/**
	 * Returns the number of overrun errors.
	 * 
	 * @return number of errors.
	 */
	public long getOverrunErrors(int port)
	{
		getData();
		return overrun_errors[port];
	}
	
	/**
	 * Returns the number of parity errors.
	 * 
	 * @return number of errors.
	 */
	public long getParityErrors(int port)
	{
		getData();
		return parity_errors[port];
	}

	
} // AllSerialSummaries
