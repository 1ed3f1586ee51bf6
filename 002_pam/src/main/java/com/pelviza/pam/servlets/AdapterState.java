/*
 * Fetches the load and traffic state of one adapter with management command 6 and exposes it
 * through getters. Each getter calls the inherited getData before returning its field, and
 * parseData fills all six fields from named entries of the agent's reply, each taking "0" when the
 * entry is absent.
 */
package com.pelviza.pam.servlets;

/**
 * This command will retrieve the system state of
 * a particular adapter.
 */
public class AdapterState extends MgmtChannelCommand
{

  // OID:  .1.3.6.1.4.1.332.57.2.1.x.6.0.0
  private static final int AdapterStateCmd = 6;

  // The data fields below will be lazy-loaded.  See method: getData()

  private int memory_usage;

  private int cpu_usage;

  private long host_to_adapter_count;

  private long adapter_to_host_count;

  private long running_seconds;

  private long running_milliseconds;


  public AdapterState(SNMPConnection connection, int adapter)
  {
    // Line and sub-index are both 0 because the state covers the whole adapter rather than one
    // line.
    super(connection, AdapterStateCmd, adapter, 0, 0);
  } // AdapterState()

  protected void parseData(String result)
  {
    memory_usage =
      connection.parseInt(result, "MEMORY_USAGE", "0");

    cpu_usage =
      connection.parseInt(result, "CPU_USAGE", "0");

    // Counters come from parseInt and are widened to long, so they hold only int-range values.
    host_to_adapter_count =
      connection.parseInt(result, "HOST_TO_ADAPTER_COUNT", "0");

    adapter_to_host_count =
      connection.parseInt(result, "ADAPTER_TO_HOST_COUNT", "0");

    running_seconds =
      connection.parseInt(result, "RUNNING_SECONDS", "0");

    running_milliseconds =
      connection.parseInt(result, "RUNNING_MILLISECONDS", "0");

  } // parseData()


  public long getAdapterToHostCount()
  {
    getData();
    return ( adapter_to_host_count );
  } // getAdapterToHostCount()


  public int getCPUUsage()
  {
    getData();
    return ( cpu_usage );
  } // getCPUUsage()

  public long getHostToAdapterCount()
  {
    getData();
    return ( host_to_adapter_count );
  } // getHostToAdapterCount()

  public int getMemoryUsage()
  {
    getData();
    return ( memory_usage );
  } // getMemoryUsage()

  public long getRunningMiliseconds()
  {
    getData();
    return ( running_milliseconds );
  } // getRunningMiliseconds()

  public long getRunningSeconds()
  {
    getData();
    return ( running_seconds );
  } // getRunningSeconds()

} // AdapterState
