package com.pelviza.pam.servlets;

/**
 * This command will retrieve the call states
 * of all the channels on a particular line
 * on a particular adapter.
 */
public class AllCallStatus extends MgmtChannelCommand
{

  // OID:  .1.3.6.1.4.1.332.57.2.1.x.22.y.0
  private static final int AllCallStatusCmd = 22;

  // The data fields below will be lazy-loaded.  See method: getData()

  private int channel_count;

  private int[] call_state;

  private int[] call_type;

  private int[] index;

  private int[] time_slot;

  private int[] busy_out;

  /**
   * Both tables are indexed by the numeric code. parseData sets codes past the end of a table to 0
   * ("Unknown") so the text lookups stay in range.
   */
  private static final String[] textCallState =
  {
    "Unknown", "Idle", "Inbound", "Outbound" };

  private static final String[] textCallType =
  {
    "Unknown", "B Channel", "Modem" };

  public AllCallStatus(SNMPConnection connection, int adapter, int line)
  {
    // Sub-index 1 is the line. Channels come back as rows of one reply, so sub-index 2 is 0.
    super(connection, AllCallStatusCmd, adapter, line, 0);
  } // AllCallStatus()

  protected void parseData(String result)
  {
    /* The result holds one row, STAT_<n>, for each channel
     * on the line in question; columns 1 to 4 hold the
     * call state, call type, index and time slot.
     */
    channel_count =
      connection.parseInt(result, "STAT_COUNT", "0");

    // All five arrays share STAT_COUNT as their length. Rows are 0-based: a count of 3 reads
    // STAT_0, STAT_1 and STAT_2. A count of 0 leaves empty arrays, and every count method then
    // returns 0.
    call_state = new int[channel_count];
    call_type = new int[channel_count];
    index = new int[channel_count];
    time_slot = new int[channel_count];
    busy_out = new int[channel_count];

    for (int x = 0; x < channel_count; x++)
    {
      String name = "STAT_" + x;

      call_state[x] =
        connection.parseInt(result, name, 1, "0");
      if (call_state[x] >= textCallState.length)
      {
        call_state[x] = 0;
      }

      call_type[x] =
        connection.parseInt(result, name, 2, "0");
      if (call_type[x] >= textCallType.length)
      {
        call_type[x] = 0;
      }

      index[x] =
        connection.parseInt(result, name, 3, "0");

      time_slot[x] =
        connection.parseInt(result, name, 4, "0");

      // TODO:  Figure out how to get busy_out info
      busy_out[x] = 1;

    } // for loop
    return;

  } // parseData()


  public int[] getCallState()
  {
    getData();
    return ( call_state );
  } // getCallState()

  /**
   * @param Channel  An int from 0 to the number of channels on the
   * line (exclusive)
   * @return int  The channel's call state
   */
  public int getCallState(int Channel)
  {
    // getChannelCount() triggers getData(), so the arrays exist before indexing. Positions at or
    // past the count read as 1 (Idle) instead of indexing past the arrays.
    if (Channel >= getChannelCount())
    {
      return ( 1 );
    }
    return ( call_state[Channel] );
  } // getCallState()

  /**
   * @param Channel  An int from 0 to the number of channels on the
   * line (exclusive)
   * @return String  The channel's call state, as text
   */
  public String getCallStateText(int Channel)
  {
    // Only an idle channel (state 1) can be labelled as busied out. A busy-out state of 2 or 3
    // picks one of the two labels. Otherwise the state table text is returned.
    int state = getCallState(Channel);

    // An idle channel may in fact be busied out
    if ((state == 1) &&
      (getBusyOutState(getIndex(Channel)) != 1))
    {
      if (getBusyOutState(Channel) == 2)
      {
        return ( "Busy Out" );
      } // if
      if (getBusyOutState(Channel) == 3)
      {
        return ( "- Busy Out -" );
      } // if
    } // if

    return ( textCallState[state] );
  } // getCallStateText()

  public int getIdleCount()
  {
    // Counts state 1 in the cached array. When no channels were reported, the loop doesn't run and
    // 0 is returned.
    int l_channel_count = getChannelCount();
    int[] l_call_state = getCallState();
    int result = 0;

    // TODO: We can use the "index" value
    // to determine which channels are busied out

    for (int x = 0; x < l_channel_count; x++)
    {
      if (l_call_state[x] == 1)
      {
        result++;
      }
    } // for
    return ( result );
  } // getIdleCount()

  public int getInboundCount()
  {
    int l_channel_count = getChannelCount();
    int[] l_call_state = getCallState();
    int result = 0;

    // TODO: We can use the "index" value
    // to determine which channels are busied out

    for (int x = 0; x < l_channel_count; x++)
    {
      if (l_call_state[x] == 2)
      {
        result++;
      }
    } // for
    return ( result );
  } // getInboundCount()

  public int getOutboundCount()
  {
    int l_channel_count = getChannelCount();
    int[] l_call_state = getCallState();
    int result = 0;

    // TODO: We can use the "index" value
    // to determine which channels are busied out

    for (int x = 0; x < l_channel_count; x++)
    {
      if (l_call_state[x] == 3)
      {
        result++;
      }
    } // for
    return ( result );
  } // getOutboundCount()

  public int getBChannelCount()
  {
    // Only active channels count. An idle channel is skipped even if its type reads as B Channel
    // (1).
    int l_channel_count = getChannelCount();
    int[] l_call_state = getCallState();
    int[] l_call_type = getCallType();
    int result = 0;

    // TODO: We can use the "index" value
    // to determine which channels are busied out

    for (int x = 0; x < l_channel_count; x++)
    {
      if ((l_call_state[x] != 1) &&
        (l_call_type[x] == 1))
      {
        result++;
      }
    } // for
    return ( result );
  } // getBChannelCount()

  public int[] getCallType()
  {
    getData();
    return ( call_type );
  } // getCallType()

  /**
   * @param Channel  An int from 0 to the number of channels on the
   * line (exclusive)
   * @return int  The channel's call type
   */
  public int getCallType(int Channel)
  {
    // Past the end this reads as 1, the B Channel code.
    if (Channel >= getChannelCount())
    {
      return ( 1 );
    }
    return ( call_type[Channel] );
  } // getCallType()

  /**
   * @param Channel  An int from 0 to the number of channels on the
   * line (exclusive)
   * @return String  The channel's call type in text
   */
  public String getCallTypeText(int Channel)
  {
    // Past the end gives "B Channel". An idle channel gives &nbsp; so its table cell still
    // renders.
    if (Channel >= getChannelCount())
    {
      return ( textCallType[1] );
    }

    int[] l_call_state = getCallState();
    if (l_call_state[Channel] == 1)
    {
      return ( "&nbsp;" );
    }

    int[] l_call_type = getCallType();
    return ( textCallType[l_call_type[Channel]] );
  } // getCallTypeText()

  public int getModemCount()
  {
    // Same as getBChannelCount, but for type 2 (Modem).
    int l_channel_count = getChannelCount();
    int[] l_call_state = getCallState();
    int[] l_call_type = getCallType();
    int result = 0;

    // TODO: We can use the "index" value
    // to determine which channels are busied out

    for (int x = 0; x < l_channel_count; x++)
    {
      if ((l_call_state[x] != 1) &&
        (l_call_type[x] == 2))
      {
        result++;
      }
    } // for
    return ( result );
  } // getModemCount()

  /**
   * @param Channel  An int from 0 to the number of channels on the
   * line (exclusive)
   * @return int  The channel's busied out state
   */
  public int getBusyOutState(int Channel)
  {
    // 1 means not busied out. getBusyOutCount counts any other value, and getCallStateText labels
    // 2 and 3.
    if (Channel >= getChannelCount())
    {
      return ( 1 );
    }
    return ( busy_out[Channel] );
  } // getBusyOutState()

  public int getBusyOutCount()
  {
    int l_channel_count = getChannelCount();
    int result = 0;

    for (int x = 0; x < l_channel_count; x++)
    {
      // Looked up by each channel's reported index, not its position. An index at or beyond the
      // count reads as 1 and is not counted.
      if (getBusyOutState(index[x]) != 1)
      {
        result++;
      }
    } // for
    return ( result );
  } // getBusyOutCount()


  public int getChannelCount()
  {
    getData();
    return ( channel_count );
  } // getChannelCount()


  public int getIndex(int Channel)
  {
    // Same past-the-end fallback of 1 as the other per-channel getters.
    if (Channel >= getChannelCount())
    {
      return ( 1 );
    }
    return ( index[Channel] );
  } // getIndex()

  public int getTimeSlot(int Channel)
  {
    if (Channel >= getChannelCount())
    {
      return ( 1 );
    }
    return ( time_slot[Channel] );
  } // getTimeSlot()

} // AllCallStatus
