package com.pelviza.config;

/**
 * Version Object.  This object should hold DigiPam style version information:
 * e.g. 1.3.2.2 = Version 1.3 Revision 2 Build 2
 */
public class Version {

	//------------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------------

	/**
	 * Class Constructor
	 * 
	 * @param version		A dot separated string containing version information
	 */
	public Version(String version ) {

		int i, ii;
		String str = version;
		
		i=str.indexOf(".");						// Major
		setMajor(Integer.valueOf( str.substring(0,i) ).intValue());
		str = str.substring(i+1);
		ii=str.indexOf(".");
		setMinor(Integer.valueOf( str.substring(0,ii) ).intValue());
		str = str.substring(ii+1);
		i=str.indexOf(".");
		setRevision(Integer.valueOf( str.substring(0,i) ).intValue());
		setBuild(new Integer(str.substring(i+1)).intValue());

	}
		
	//------------------------------------------------------------------------
	// Member Methods
	//------------------------------------------------------------------------

	/**
	 * Accepts a second version object and compares it to this one.
	 * 
	 * @param v 	Version to compare to
	 * @return	0 = match, 1 = older, 2 = newer
	 */
	public int compareTo(Version v) {
		int retval;
		
		if (getMajor() < v.getMajor()) {
			retval = 1;
		} else if (getMajor() > v.getMajor()) {
			retval = 2;
		} else if (getMinor() < v.getMinor()) {
			retval = 1;
		} else if (getMinor() > v.getMinor()) {
			retval = 2;
		} else if (getRevision() < v.getRevision()) {
			retval = 1;
		} else if (getRevision() > v.getRevision()) {
			retval = 2;
		} else if (getBuild() < v.getBuild()) {
			retval = 1;
		} else if (getBuild() > v.getBuild()) {
			retval = 2;
		} else {
			retval = 0;
		}
				
		return retval;		
	}

	/**
	 * Accepts a second version object and compares it to this one.
	 * 
	 * @param v 	Version to compare to
	 * @return	0-4, depending on level of difference
	 */
	public int differentAt(Version v) {
		int retval;
		retval = 0;
		if (getMajor() == v.getMajor()) {
			retval++;
			if (getMinor() == v.getMinor()) {
				retval++;
				if (getRevision() == v.getRevision()) {
					retval++;
					if (getBuild() == v.getBuild()) {
						retval++;
					}
				}
			}
		}
		
		return retval;		
	}

	/**
	 * ToString Method
	 * 
	 * @return String	The version represented as a simple string
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(String.valueOf(getMajor()));
		sb.append(".").append(getMinor()).append(".");
		sb.append(getRevision()).append(".").append(getBuild());

		return sb.toString();
	}

	
	//------------------------------------------------------------------------
	// Private Data
	//------------------------------------------------------------------------

	private int major;
	private int minor;
	private int revision;
	private int build;
	private void setMajor(int major) {
		this.major = major;
	}
	private void setMinor(int minor) {
		this.minor = minor;
	}
	private void setRevision(int revision) {
		this.revision = revision;
	}
	private void setBuild(int build) {
		this.build = build;
	}
	private int getMajor() {
		return major;
	}
	private int getMinor() {
		return minor;
	}
	private int getRevision() {
		return revision;
	}
	private int getBuild() {
		return build;
	}
}
