package com.pelviza.pam.setup.module;

import com.pelviza.pam.setup.gui.UnixTasksGui;
import com.pelviza.setup.Context;
import com.pelviza.setup.Input;
import com.pelviza.setup.MainFrame;
import com.pelviza.setup.Module;
import com.pelviza.setup.Output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/*
 * UnixTasksModule
 * 
 * The installer for all unix based OS'
 */
public class UnixTasksModule extends Module{

	private UnixTasksGui gui;
	private String os;
	private int osValue;
	private Runtime runtime;


	/**
	 * Creates a UnixTasksModule.
	 */	
	public UnixTasksModule(Context ctx) throws Exception{
		super(ctx);
				
		// display mode 3 is the GUI mode
		if(ctx.getInt("DisplayMode") == 3)
			gui = new UnixTasksGui();
		
		os = System.getProperty("os.name");
		osValue = ctx.getInt("OsValue");
		runtime = Runtime.getRuntime();

	}

	/**
	 * Returns true if the os is not windows and the action is not 5
	 * @throws Exception
	 * @return true if the os is not windows and the action is not 5.
	 */
	public boolean isParticipant() throws Exception{
		boolean isParticipant = false;

		// Any os.name starting with "Windows" is excluded; elsewhere every action except 5 takes
		// part.
		if(!os.startsWith("Windows")) {
			
			switch(ctx.getInt("action")) {
			case 5:
				break;
			default:
				isParticipant = true;
				break;
			}
			
		}
		return isParticipant;
	}


	/**
	 * Implementation of GUI version of <code>process</code>.
	 * 
	 * @param frame MainFrame object containing information needed
	 *              for the GUI installation
	 * @return the next button action (2)
	 */
	public int process(MainFrame frame) throws Exception{
		
		frame.display(gui); 

		// Back, Next and Cancel stay disabled while the tasks run; the page always reports Next
		// (2) once they finish. As on the console, action 1 runs the uninstall steps and action 6
		// runs no tasks.
		frame.enableButton(1, false);
		frame.enableButton(2, false);
		frame.enableButton(3, false);
				
		switch(ctx.getInt("action")){
		case 1:
			stopServer();
			deleteServerFromStartup();
			deleteScriptFiles();
			break;
		case 6:
			break;
		default:
			makeSetupScriptExecutable();
			
			createScriptFiles();
	
			addServerToStartup();

			break;
		}
		return 2;
	}

	/**
	 * Implementation of non-GUI version of <code>process</code>.
	 * 
	 * @return the resulting button action
	 * @param in A <code>Input</code> object that can be written to for input.
	 * @param out A <code>Output</code> object that can be used to display 
	 *            messages to stdout or dialogs.
	 */
	public int process(Input in, Output out) throws Exception {
		
		int lastButtonPressed = 0;

		switch(ctx.getInt("action")) {
		// Order matters: the stop command runs the startup script, so the server is stopped before
		// that script file is deleted.
		case 1:
			out.message("Stopping server...");
			stopServer();
			
			out.message("Deleting server process from startup...");
			deleteServerFromStartup();
			
			out.message("Deleting server script files...");
			deleteScriptFiles();
			
			lastButtonPressed = 1;
			break;		
		// Action 6 runs no tasks and reports Back (1).
		case 6:
			lastButtonPressed = 1;
			break;
		default:
		
			switch(in.getInput()) {
			
			default:
				out.message("Performing Unix specific tasks...");
				
				makeSetupScriptExecutable();
				
				createScriptFiles();
		
				addServerToStartup();
				
				lastButtonPressed = 2;
				break;
			}
		}

		return lastButtonPressed;
	}
	
	/********						private methods					********/
	
	// Make the ./setup executable
	private void makeSetupScriptExecutable() {
		
		try {
			String destDir = ctx.getString("DestDir");
			String cmd = "chmod 755 " + destDir + File.separator + "setup/setup";
			
			Process p = runtime.exec(cmd);
			
			p.waitFor();	// we don't care about the output
		} catch (Exception e) {
			Output.message("Error making setup script executable");
		}
	}

	// The directory of the osValue 3 script, for writing, starting, stopping and removing it
	static String initDir3() {
		String dirName = "/etc/rc.d/init.d";
		
		// Check to see if the script should go in "/etc/init.d" instead
		// of the normal "/etc/rc.d/init.d".	
		File d = new File(dirName);
		if(!d.isDirectory()) {
			
			d = new File("/etc/init.d");
			if(d.isDirectory())
				dirName = "/etc/init.d";
		}
		return dirName;
	}

	// Creates the script file which will start the server on reboot
	private void createScriptFiles() {
		
		// For an osValue not listed here dirName stays null, building the script name throws, and
		// the outer catch reports that no script was written.
		String  dirName = null;

		// On Solaris, the directory where we install the server
		// script is /etc/init.d
		switch(osValue) {
		case 3:
			dirName = initDir3();
			break;
		case 4:
			dirName = "/usr/sbin";
			break;
		case 5:
		case 6:
		case 7:
			dirName = "/etc/init.d";
			break;
		case 8:
			dirName = "/sbin/init.d";
			break;
		}

		try {
			Process p = null;
			String cmd = null;
			String destDir = ctx.getString("DestDir");
			String quote = "\"";
			StringBuffer buf;
			PrintWriter out;

			// Builds the Java command prefix used by both start and stop. For JVM /usr/bin/java,
			// switch -classpath, DestDir /opt/pam and class path setup.jar it gives
			// "/usr/bin/java" -classpath "/opt/pam/classes/classes.zip:setup.jar:" with the quotes
			// kept.
			cmd = quote + System.getProperty("Setup.JVM") + quote + " " + 
					   System.getProperty("Setup.Switch.Classpath") + " " + 
					   quote + destDir + "/classes/classes.zip:";

			if(System.getProperty("java.class.path").compareTo("") != 0)
				cmd = cmd.concat(System.getProperty("java.class.path"));

			// The class path always ends with a colon before the closing quote, whether or not the
			// current class path was empty.
			if(!cmd.endsWith(":"))
				cmd = cmd.concat(":");

			cmd = cmd.concat(quote);

			// Name of the script file
			buf = new StringBuffer(dirName);
			buf.append("/digipams");

			// Write out the script file
			out = new PrintWriter(new BufferedWriter(new FileWriter(new File(buf.toString()))));

			out.println("#! /bin/sh");
			out.println("#");
			out.println("# digipams          Start/Stop the digipams server");
			out.println("#");
			if( osValue == 3) {
				// chkconfig reads this header when addServerToStartup runs chkconfig --add: run
				// levels 2 to 5, start priority 40, stop priority 60.
				out.println("# chkconfig: 2345 40 60");	// Make sure chkconfig will add it to init.d on reboot
			}
			out.println("# description: Digi PortAssist Manager Server");
			out.println("");
			out.println("");
			out.println("RETVAL=0");
			out.println("");
			out.println("# See how we were called.");
			out.println("case \"$1\" in");
			out.println("start)");
			out.println("echo -n \"Starting digipams : \"");

			// Launch Java from the install directory
			out.println("cd " + destDir);

		    // The server starts in the background with its output discarded, so the script returns
		    // at once; stop runs in the foreground.
		    out.println(cmd + " vq.server.console -nogui > /dev/null &");
		    out.println("echo \"started\"");

			out.println(";;");
			out.println("stop)");
			out.println("echo -n \"Stopping digipams : \"");

			// Launch Java from the install directory
			out.println("cd " + destDir);

		    out.println(cmd + " vq.server.stop > /dev/null");
		    out.println("echo \"stopped\"");

			out.println(";;");
			out.println(" *)");
			out.println("echo \"Usage: digipams {start|stop}\"");
			out.println("exit 1");
			out.println("esac");
			out.println("");
			out.println("exit $RETVAL");
			out.close();

			// Same path as the script written above, so the file is executable before it is linked
			// into startup.
			cmd = "chmod 755 " + dirName + File.separator + "digipams";

			p = null;
			try {
				p = Runtime.getRuntime().exec(cmd);
			} catch(Exception e) {
			}

			try {
				p.waitFor();
			} catch(Exception e) {
			}

		} catch (Exception e) {
			Output.message("Error creating server script file");
		}
	}

	// Adds the server process to rc.
	private void addServerToStartup(){
		
		switch(osValue) {
		case 3:
			try {
				Process p = null;
				
				String cmd = "/sbin/chkconfig --add digipams"; 

				try {
					p = Runtime.getRuntime().exec(cmd);
				} catch(Exception e) {
					return;
				}
	
				try {
					p.waitFor();
				} catch(Exception e) {}
			} catch(Exception e) {}
			break;
		case 4:
			try {
				// The array form keeps the whole inittab entry as one argument to mkitab; it runs
				// the script once at run level 2 with output on the console.
				String[] cmd = { "/usr/sbin/mkitab",  "digipams:2:once:/usr/sbin/digipams start > /dev/console 2>&1  # Start Digi PAM Server" };
				runtime.exec(cmd).waitFor();
			} catch(Exception e) {}
			break;
		
		case 5:
		case 6:
		case 7:
			try {
				// The S95 link starts the server at run level 2 and the K95 link stops it at run
				// level 0; deleteServerFromStartup removes these same names.
				runtime.exec("ln -s /etc/init.d/digipams /etc/rc2.d/S95digipams").waitFor();		
				runtime.exec("ln -s /etc/init.d/digipams /etc/rc0.d/K95digipams").waitFor();		
			} catch(Exception e) {
			}
			break;
		case 8:
			try {
				// Same scheme with the S950 and K950 names used under /sbin.
				runtime.exec("ln -s /sbin/init.d/digipams /sbin/rc2.d/S950digipams").waitFor();		
				runtime.exec("ln -s /sbin/init.d/digipams /sbin/rc0.d/K950digipams").waitFor();		
			} catch(Exception e) {}
			break;
		}

		return;
	}
	
	// Deletes the script files. Ignores any errors.
	private void deleteScriptFiles(){
		
		// Keep these directories in step with createScriptFiles and stopServer so the file removed
		// is the one that was written.
		String  dirName = null;
		File    f = null;

		// On Solaris, the directory where we install the server
		// script is /etc/init.d
		switch(osValue) {
		case 3:
			dirName = initDir3();
			break;
		case 4:
			dirName = "/usr/sbin";
			break;
		case 5:
		case 6:
		case 7:
			dirName = "/etc/init.d";
			break;
		case 8:
			dirName = "/sbin/init.d";
			break;
		}

		try {
			// Name of the file
			StringBuffer buf = new StringBuffer(dirName);
			buf.append("/digipams");
			f = new File(buf.toString());
			f.delete();
		} catch (Exception e) {
		}
	}
	
	// Deletes the server process from rc.
	private void deleteServerFromStartup(){
		
		Process 	p = null;
		
		switch(osValue) {
		case 3:
			try {
				String cmd = "/sbin/chkconfig --del digipams"; 

				try {
					p = Runtime.getRuntime().exec(cmd);
				} catch(Exception e) {
					return;
				}
	
				try {
					p.waitFor();
				} catch(Exception e) {}
			} catch(Exception e) {}
			break;
		case 4:
			try {
				String cmd = "/usr/sbin/rmitab digipams"; 
				runtime.exec(cmd).waitFor();
			} catch(Exception e) {}
			break;
		case 5:
		case 6:
		case 7:
			try {
				File f = null;
				f = new File("/etc/rc2.d/S95digipams");
				f.delete();

				f = new File("/etc/rc0.d/K95digipams");
				f.delete();
			} catch(Exception e) {}
			break;
		case 8:
			try {
				File f = null;
				f = new File("/sbin/rc2.d/S950digipams");
				f.delete();

				f = new File("/sbin/rc0.d/K950digipams");
				f.delete();
			} catch(Exception e) {}
			break;
		}
		return;
	}
	
	// Stops the server if it is started
	private void stopServer() throws Exception{
		
		String  dirName;
		Process p;

		dirName = null;
		// On Solaris, the directory where we install the server
		// script is /etc/init.d
		switch(osValue) {
		case 3:
			dirName = initDir3();
			break;
		case 4:
			dirName = "/usr/sbin";
			break;
		case 5:
		case 6:
		case 7:
			dirName = "/etc/init.d";
			break;
		case 8:
			dirName = "/sbin/init.d";
			break;
		}

		try {
			// Name of the script file
			StringBuffer buf = new StringBuffer(dirName);
			// Runs the installed script with the stop argument; any failure, including a missing
			// script, is ignored so the uninstall steps continue.
			buf.append("/digipams stop");

			p = runtime.exec(buf.toString());

			// Wait
			p.waitFor();
			Thread.sleep(1000);
			p.destroy();

		} catch (Exception e) {
		}
	}
}
