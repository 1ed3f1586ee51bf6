/*
 * Builds the program's version text from fixed numeric parts; getVersion adds a leading "v",
 * getVersionDisplayString does not, and Devel appears in neither.
 */
package com.pelviza.pam.common;

public class Version
{

  public static final int Major = 1;
  public static final int Minor = 3;
  public static final int Build = 2;
  public static final int Devel = 0;

  public static String getVersion()
  {
    return( new String( "v" + Major + "." + Minor + "." + Build ) );
  } // getVersion()

  public static String getVersionDisplayString()
  {
    return( new String( Major + "." + Minor + "." + Build ) );
  } // getVersionDisplayString()

} // Version
