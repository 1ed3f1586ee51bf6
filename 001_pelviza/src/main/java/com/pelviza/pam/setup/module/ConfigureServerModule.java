package com.pelviza.pam.setup.module;

import com.pelviza.config.Registry;
import com.pelviza.config.Service;
import com.pelviza.pam.setup.gui.ConfigureServerGui;
import com.pelviza.setup.Context;
import com.pelviza.setup.Input;
import com.pelviza.setup.MainFrame;
import com.pelviza.setup.Module;
import com.pelviza.setup.Output;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * A DigiVQ Manager service module which configures the server port
 */
public class ConfigureServerModule extends Module {

	//  ************************************************************************
	//  ************************************************************************
	//  DigiWebSetup Module Interface
	//  ************************************************************************
	//  ************************************************************************
	
	//  ************************************************************************
	//  ConfigureServerModule()
	//  ************************************************************************

	/**
	 *  Module constructor. Creates the GUI when running in GUI display mode
	 *  and reads the operating system values.
	 *
	 *  @param  c  Setup context
	 */
	public ConfigureServerModule(Context c) throws Exception {
		super(c);

		// The GUI exists only in DisplayMode 3. Otherwise gui stays null, so only that mode may
		// use process(MainFrame).
		if (c.getInt("DisplayMode") == 3) {
			gui = new ConfigureServerGui();
		}
		os = System.getProperty("os.name");		
		osValue = c.getInt("OsValue");
	}

	//  ************************************************************************
	//  isParticipant()
	//  ************************************************************************

	/**
	 *  Returns true if this module has anything to do for the desired action.
	 *  The Context provides needed information for the decision.
	 *
	 *  @return  true if this module will do anything for the given action
	 */
	public boolean isParticipant() throws Exception {
		// Only action 1 is skipped; every other action runs this module.
		switch (ctx.getInt("Action")) {
		case 1:
			return false;
		}
		return true;
	}

	//  ************************************************************************
	//  process(MainFrame)
	//  ************************************************************************

	/**
	 *  The GUI-version of process(). Displays this module's GUI in the
	 *  MainFrame and configures the server.
	 *
	 *  @param   frame  The MainFrame
	 *  @return  the constant for the button pressed which returned control
	 *           to the automation
	 */
	public int process(MainFrame frame) throws Exception {

		frame.display(gui);
		frame.enableButton(1, false);
		frame.enableButton(2, false);
		frame.enableButton(3, false);

		switch (ctx.getInt("Action")) {
		// As on the console, action 6 leaves the server alone; the page goes on with Next.
		case 6:
			return 2;

		default:

			// A cancelled frame returns its pressed button without configuring.
			if (frame.isCancelled()) {
				return (frame.getButtonPressed());
			}
		
			gui.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			configureServer();
			gui.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			
			// Returns 2 whatever configureServer did.
			return 2;
		}
	}


	//  ************************************************************************
	//  process(Input,Output)
	//  ************************************************************************

	/**
	 *  The non-GUI version of process(). Behavior and return code are the
	 *  same as for the GUI-based process.
	 *
	 *  @param  in   Input stream for prompts
	 *  @param  out  Output stream for messages
	 *  @return  the constant for the button pressed which returned control
	 *           to the automation
	 */
	public int process(Input in, Output out) throws Exception {

		// Actions 1 and 6 return 1 without touching the server.
		switch (ctx.getInt("Action")) {
		case 1:
			Output.message("Removing ConfigureServerModule...");
			return 1;

		case 6:
			return 1;
		
		default:
			// The input is read and ignored; any answer goes on to configure.
			switch (Input.getInput()) {
			default:
				break;
			}
		
			Output.message("Configuring server...");			
			
			configureServer();
			return 2;
		}
	}

	//  ************************************************************************
	//  End of Module Interface
	//  ************************************************************************

	
	
	//  ************************************************************************
	//  ************************************************************************
	//  Public Members
	//  ************************************************************************
	//  ************************************************************************

	//  ************************************************************************
	//  configureServer()
	//  ************************************************************************
	
	public void configureServer() throws Exception {

		// Retrieve data from context
		this.path = ctx.getString("DestDir");
		this.port = ctx.getString("HttpPort");

		boolean gui_mode = false;
		if (ctx.getInt("DisplayMode") == 3) {
			gui_mode = true;
		} 
	
		// With DestDir "/opt/pam" the file is "/opt/pam/vq/server/cfg/server.cfg".
		String s = path
			+ File.separator + "vq" + File.separator + "server" + File.separator
			+ "cfg" + File.separator + "server.cfg";

		m_cfgfile = new File(s);

		// If server.cfg is missing, unreadable or read-only, or no matching section is found,
		// nothing is changed and the server is neither stopped nor started.
		if (m_cfgfile.exists() && m_cfgfile.canRead() && m_cfgfile.canWrite()) {

			// Read server.cfg configuration file
			readCfgFile(m_cfgfile);

			// Picks the first section, in file order, whose header contains "http" and which has
			// an entry containing "key:main".
			m_section = findSection("http", "key:main");
			
			if (m_section == null) {
				return;
			} else {

				portValue = m_section.getValue("port");

				// A changed port stops the server, rewrites the file and restarts it. An unchanged
				// port only starts it.
				if (portValue.compareTo(port) != 0) {
					
					// Stop server
					stopServer();
															
					// Replace port value in server.cfg
					if (m_section.setValue("port", port)
							&& m_section.setValue("fbp", port)
							&& m_section.setValue("on", "true")) {

						if (gui_mode) {
							this.gui.setStatusLabelText("Writing server.cfg file");
							// Each GUI status message stays up for half a second before the step
							// runs.
							Thread.sleep(500);
						} else {
							Output.message("Writing server.cfg file...");
						}

						// A failed write ends the run with an error and leaves the server stopped.
						if (!writeCfgFile(m_cfgfile)) {
							throw new IOException("Unable to write " + m_cfgfile);
						}
	
						// Launch.html is written only on Windows, chosen here by os.name rather
						// than osValue.
						if (System.getProperty("os.name").startsWith("Windows")) {
							if (gui_mode) {
								this.gui.setStatusLabelText("Writing launch.html file");
								Thread.sleep(500);
							} else {
								Output.message("Writing launch.html file...");
							}

							writeLaunchFile(port);
						}
							
						
					} else {
						// The three setValue calls short-circuit: if "port" is not found, "fbp"
						// and "on" are not tried. In that case nothing is written, but the server
						// is still started.
						Output.message("Unable to set port values");
					}

					// Start server
					startServer();
					
				} else {
					startServer();	
				}
			}
		}
	}


	//  ************************************************************************
	//  stopServer()
	//  ************************************************************************
	
	private boolean stopServer() throws Exception {

		// osValue 1 and 2 use the Windows service DigiPamS. Other values pick the directory of the
		// digipams script (for 3 the one UnixTasksModule.initDir3 gives, where the script is
		// written), and unlisted values do nothing and return false. The service is stopped
		// only when status() reports 4, then polled every 100 ms until it reports 1, with no time
		// limit.
		boolean waitStatus = false;
		Service service = null;
		
		switch (osValue) {
		case 1:
		case 2:
			 
			service = new Service("DigiPamS");
			if (service.status() == 4) {
				boolean gui_mode = false;
				if (ctx.getInt("DisplayMode") == 3) {
					gui_mode = true;
				} 
				if (gui_mode) {
					this.gui.setStatusLabelText("Stopping Windows service");
					Thread.sleep(500);
				} else {
					Output.message("Stopping Windows service...");
				}
			
				// StartCmd and StopCmd are brought in line with the running JVM before the service
				// is stopped.
				checkRegistryCommands();
				service.stop();
				
				// Make sure service is stopped before continuing
				while (service.status() != 1) {
					Thread.sleep(100);
				}
				
				waitStatus = true;
			}
			break;
		case 3:
			waitStatus = unixStopServer(UnixTasksModule.initDir3());	
			break;
		case 4:
			waitStatus = unixStopServer("/usr/sbin");
			break;
		case 5:
		case 6:
		case 7:
			waitStatus = unixStopServer("/etc/init.d");	
			break;
		case 8:
			waitStatus = unixStopServer("/sbin/init.d");
			break;
		default:
			break;
		}
		return waitStatus;
	}
	

	//  ************************************************************************
	//  unixStopServer(String directory)
	//  ************************************************************************

	private boolean unixStopServer(String directory) {
		
		try {
			boolean gui_mode = false;
			if (ctx.getInt("DisplayMode") == 3) {
				gui_mode = true;
			} 
			if (gui_mode) {
				this.gui.setStatusLabelText("Attempting to stop server process");
				Thread.sleep(500);
			} else {
				Output.message("Attempting to stop server process...");
			}
			
			// Runs a command such as "/etc/init.d/digipams stop", waits for it to exit, then waits
			// two more seconds. Returns true whatever the exit code, and false only when an
			// exception occurs.
			Process proc = Runtime.getRuntime().exec(directory + "/digipams stop");
			proc.waitFor();
			Thread.sleep(2000);
			proc.destroy();
			return true;
			
		} catch (Exception e) {
			Output.message("unixStopServer exception: " + e.toString());
			return false;
		}
	}

	
	//  ************************************************************************
	//  startServer()
	//  ************************************************************************

	private boolean startServer() throws Exception {
				
		// Mirrors stopServer: the service is started only when status() reports 1, then polled
		// until it reports 4.
		boolean waitStatus = false;
		Service service = null;
		
		switch (osValue) {
		case 1:
		case 2:
			
			service = new Service("DigiPamS");
			if (service.status() == 1) {
	
				boolean gui_mode = false;
				if (ctx.getInt("DisplayMode") == 3) {
					gui_mode = true;
				} 
				if (gui_mode) {
					this.gui.setStatusLabelText("Starting Windows service");
					Thread.sleep(500);
				} else {
					Output.message("Starting Windows service...");
				}
				
				checkRegistryCommands();
				service.start();
	
				// Make sure service is started before continuing
				while (service.status() != 4) {
					Thread.sleep(100);
				}
				waitStatus = true;
			}
			break;
		case 3:
			waitStatus = unixStartServer(UnixTasksModule.initDir3());	
			break;
		case 4:
			waitStatus = unixStartServer("/usr/sbin");
			break;
		case 5:
		case 6:
		case 7:
			waitStatus = unixStartServer("/etc/init.d");	
			break;
		case 8:
			waitStatus = unixStartServer("/sbin/init.d");
			break;
		default:
			break;
		}
		return waitStatus;
	}


	//  ************************************************************************
	//  unixStartServer(String directory)
	//  ************************************************************************

	private boolean unixStartServer(String directory) {
		
		try {
			boolean gui_mode = false;
			if (ctx.getInt("DisplayMode") == 3) {
				gui_mode = true;
			} 
			if (gui_mode) {
				this.gui.setStatusLabelText("Starting server process");
			} else {
				Output.message("Starting server process...");
			}
			
			// As in the stop, exceptions here are reported through Output even in GUI mode, but
			// no half-second pause follows the status text.
			Process proc = Runtime.getRuntime().exec(directory + "/digipams start");
			proc.waitFor();
			Thread.sleep(2000);
			proc.destroy();
			return true;
			
		} catch (Exception e) {
			Output.message("unixStartServer exception: " + e.toString());
		}
		return false;
	}	
	
	
	//  ************************************************************************
	//  Section class
	//
	//    A named section of server.cfg together with its entry lines.
	//  ************************************************************************

	public class Section {
		
		private String name;
		private Vector entries;
			
		public Section() {
			entries = new Vector();
		}
	
		
		public void setName(String name) {
			this.name = name;
		}
	
		
		public String getName() {
			return (this.name);
		}
	
		
		public void addEntry(String s) {
			entries.addElement(s);
		}
	
		
		public String getEntry(int idx) {
			return ((String) entries.elementAt(idx));
		}
		
	
		public int size() {
			return (entries.size());
		}
	
	
		public boolean isName(String s) {
			// Header text is matched by substring, so "http" also matches a header like "https:".
			boolean retval = false;
			
			if (name != null && name.indexOf(s) > -1) {
				retval = true;
			}
			return retval;
		}
		
	
		public boolean existsEntry(String s) {
			
			boolean retval = false;
			for (int i=0; i<entries.size() && retval == false; i++)
			{
				if (((String) entries.elementAt(i)).indexOf(s) > -1) {
					retval = true;
				}
			}
			return retval;
		}
	
		
		public boolean setValue(String key, String value) {
			
			// Replaces the whole first entry named key with "key:value;", dropping indentation
			// and anything else on that line. For example, "  port:8080;" becomes "port:9090;".
			// Only the name before the colon is matched, so "on" leaves "connections:5;" alone.
			boolean retval = false;
			String s;
			for (int i=0; i<entries.size() && retval == false; i++)
			{
				s = (String) entries.elementAt(i);
				if (s.trim().startsWith(key + SEPARATOR))
				{
					s = new String(key + SEPARATOR + value + TERMINATOR); 
					entries.setElementAt(s, i);
					retval = true;
				}
			}
			return retval;
		}
	
		
		public String getValue(String key) {
			
			// Takes the first entry named key, as setValue matches it, and returns the text after
			// its first colon, up to the first semicolon or the line end. "port:8080;" gives
			// "8080", but "port: 8080;" gives " 8080" with the space kept. Returns null when no
			// such entry exists.
			String retval = null;
			String s;
			int colon;
			int semi;
			for (int i=0; i<entries.size() && retval == null; i++)
			{
				s = (String) entries.elementAt(i);
				if (s.trim().startsWith(key + SEPARATOR))
				{
					colon = s.indexOf(SEPARATOR);
					semi = s.indexOf(TERMINATOR);
					if (colon > -1)
					{
						colon++;
						if (semi > colon )
						{
							retval = s.substring(colon, semi);
						} 
						else 
						{
							retval = s.substring(colon);
						}
					}
				}
			}
			
			return retval;
		}
	}


	//  ************************************************************************
	//  findSection()
	//
	//    Returns the first section whose name contains the given name and
	//    which has an entry containing the given text, or null.
	//  ************************************************************************

	private Section findSection(String name, String entry) {

		Section section;

		for (int i=0; i<m_sections.size(); i++)
		{
			section = (Section) m_sections.elementAt(i);
			if (section.isName(name) && section.existsEntry(entry)) {
				return section;
			}
		}
		return null;
	}

	
	//  ************************************************************************
	//  readCfgFile()
	//  ************************************************************************
	
	private boolean readCfgFile(File cfgfile) throws FileNotFoundException {

		// m_sections is appended to and never cleared here, so each call adds the file's sections
		// after those already held. Any IOException, including a missing file, closes the reader
		// and returns false.
		boolean retval = false;
	
		BufferedReader br = null;
		try {
	
			br = new BufferedReader(new FileReader(cfgfile));

			Section section = new Section();
			String s = null;
	
			while ((s = br.readLine()) != null) {
	
				// A line ending in a colon starts a new section, named by the whole line with the
				// colon included. Lines before the first header go into an unnamed section, which
				// is always added, even when empty.
				if (s.endsWith(SEPARATOR)) {
					m_sections.addElement(section);
					section = new Section();
					section.setName(new String(s));
				} else {
					section.addEntry(s);
				}
			}
	
			m_sections.addElement(section);
	
			br.close();
	
			retval = true;
	
		} catch (IOException e) {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e1) {
				}
			}
		}
		return retval;
	}

	
	//  ************************************************************************
	//  writeCfgFile()
	//  ************************************************************************

	private boolean writeCfgFile( File cfgfile)	{

		boolean retval = false;
	
		// make sure this file isn't in the way
		cfgfile.delete();
	
		BufferedWriter bw = null;
		try
		{
			bw = new BufferedWriter( new FileWriter(cfgfile));
	
			String s = null;
			Section section;
	
			for (int i=0; i<m_sections.size(); i++)
			{
				section = (Section) m_sections.elementAt(i);
				// The unnamed leading section has no header, so its entries are written back
				// without one. Every line ends with the platform line separator.
				if ((s = section.getName()) != null)
				{
					bw.write(s);
					bw.newLine();
				}
	
				for (int j=0; j<section.size(); j++)
				{
					s = section.getEntry(j);
					bw.write(s);
					bw.newLine();
				}
			}
	
			bw.close();
	
			retval = true;
	
		} catch (FileNotFoundException e) {
		} catch (IOException e)	{
	
			try {
				bw.close();
			} catch (IOException e1) {
			}
		}
		return retval;
	}


	//  ************************************************************************
	//  writeLaunchFile()
	//  ************************************************************************

	private boolean writeLaunchFile(String port) {
		
		boolean retval = false;
		
		BufferedWriter bw = null;
		try
		{
			bw = new BufferedWriter( new FileWriter(path + File.separator + "Launch.html"));
	
			String s = "<HTML><HEAD>";
			bw.write(s);
			bw.newLine();
			s = "<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL=http://localhost:" + port + "/\">";
			bw.write(s);
			bw.newLine();
			s = "</HEAD><BODY></BODY></HTML>";
			bw.write(s);
			bw.newLine();	
	
			bw.close();
	
			retval = true;
	
		} catch (FileNotFoundException e) {
		} catch (IOException e)	{
	
			try {
				bw.close();
			} catch (IOException e1) {
			}
		}
		return retval;
	}	
	
	
	//  ************************************************************************
	//  checkRegistryCommands()
	//
	//    Check StartCmd and StopCmd keys in registry.  These should contain 
	//    the path to the JVM that is running setup.  If not, set the path
	//    appropriately.
	//  ************************************************************************
	
	private void checkRegistryCommands() throws Exception {

		// StartCmd and StopCmd are rewritten only when StartCmd does not contain the Setup.JVM
		// property. Both share one prefix: the quoted JVM, the class path switch, then a quoted
		// class path that starts with DestDir\classes\classes.zip; and ends in a semicolon.
		String quote = "\"";
		Registry reg = new Registry(Registry.LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Services\\DigiPamS");
		String s = reg.getStringValue("StartCmd");

		if (s.indexOf(System.getProperty("Setup.JVM")) == -1) {

			// Registry is using a different JVM
			reg.removeValue("StartCmd");
			reg.removeValue("StopCmd");

			s = quote
				+ System.getProperty("Setup.JVM")
				+ quote 
				+ " "
				+ System.getProperty("Setup.Switch.Classpath")
				+ " "
				+ quote
				+ ctx.getString("DestDir")
				+ "\\classes\\classes.zip"
				+ ";";

			String classpath = System.getProperty("java.class.path");
			String argv0 = System.getProperty("Setup.argv0");
			// Setup.argv0 must contain File.separator, or lastIndexOf gives -1 and substring
			// throws.
			String setupDir = argv0.substring(0, argv0.lastIndexOf(File.separator));

			// Remove the setup jar and the setup directory from the class path
			String entry = setupDir + File.separator + "setup.jar;";
			// Only the first occurrence is removed, and only when a semicolon follows it. With
			// setupDir C:\setup, "C:\setup\setup.jar;C:\lib\a.jar" becomes "C:\lib\a.jar", so the
			// prefix ends "classes.zip;C:\lib\a.jar;".
			int idx = classpath.indexOf(entry);
			if (idx != -1) {
				classpath = classpath.substring(0, idx) + classpath.substring(idx + entry.length());
			}

			entry = setupDir + File.separator + ";";
			idx = classpath.indexOf(entry);
			if (idx != -1) {
				classpath = classpath.substring(0, idx) + classpath.substring(idx + entry.length());
			}

			// An empty class path leaves the prefix ending in "classes.zip;", so no second
			// semicolon is added.
			if (classpath.compareTo("") != 0) {
				s = s.concat(classpath);
			}
			
			if (!s.endsWith(TERMINATOR)) {
				s = s.concat(";");
			}

			s = s.concat(quote);
			String cmd = s; 

			s = cmd.concat(" vq.server.console -nogui %1 %2 %3 %4 %5 %6 %7 %8 %9");
			reg.putStringValue("StartCmd", s);
			
			s = cmd.concat(" vq.server.stop %1 %2 %3 %4 %5 %6 %7 %8 %9");
			reg.putStringValue("StopCmd", s);					
		}	
	}
	
	
	//  ************************************************************************
	//  End of Public Members
	//  ************************************************************************


	//  ************************************************************************
	//  ************************************************************************
	//  Private Data
	//  ************************************************************************
	//  ************************************************************************	

	
	private ConfigureServerGui gui;
	
	private static final String TERMINATOR = ";";
	private static final String SEPARATOR = ":";

	private String portValue;
	private Vector m_sections = new Vector();
	private File m_cfgfile;
	private Section m_section;
	
	// Values retrieved from context
	private String path;
	private String port;
	private String os;
	private int osValue;
	private static final int START_PORT = 1024;
	private static final int END_PORT = 65535;
}
