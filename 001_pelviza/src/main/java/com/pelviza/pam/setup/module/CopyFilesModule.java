/*
 * Installs, upgrades or removes the server's files during setup. The constructor opens pam.zip
 * from the launcher's folder for every action except 1 and 5. Either process method then extracts
 * the archive into DestDir, recording top-level files and directories in the context as file.N and
 * dir.N with counts Files and Dirs, and copies the setup files into DestDir/setup. On upgrade
 * (action 4) the old tree is first moved to a temp folder, and its .ini and .pam files are copied
 * back after extraction. Removal (action 1) reads the recorded keys back to delete what was
 * installed, and the static destDir is reset from DestDir at the start of each process call before
 * the helpers read it.
 */
package com.pelviza.pam.setup.module;

import com.pelviza.config.Registry;
import com.pelviza.config.Service;
import com.pelviza.pam.setup.FileOperations;
import com.pelviza.pam.setup.ZipOperations;
import com.pelviza.pam.setup.gui.CopyFilesGui;
import com.pelviza.setup.Context;
import com.pelviza.setup.Input;
import com.pelviza.setup.MainFrame;
import com.pelviza.setup.Module;
import com.pelviza.setup.Output;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CopyFilesModule extends Module
{

    /**
     * Created only in display mode 3; text is added to it only after that mode has been checked.
     */
    private CopyFilesGui gui;
    /**
     * Opened in the constructor for install-type actions and closed at the end of a full
     * extraction; it stays null for actions 1 and 5.
     */
    private ZipFile zipFile;
    /**
     * Wraps zipFile and extracts one entry at a time into a target directory.
     */
    private ZipOperations zo;

	/**
	 * Selects directory entries whose names end in .pam; upgrade uses it to carry those files
	 * across, and removal uses it to delete them.
	 */
	public class PamFilenameFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// The match is case-sensitive, so a name ending in .PAM is not selected.
			if (name.endsWith(".pam"))
				return true;
			else
				return false;
		}

		public String[] getFileList(File dir) {
			// File.list returns bare names, not paths, so every caller prefixes the directory
			// itself.
			return (dir.list(this)); 
		}
	}

    /**
     * Static, so every instance shares it; each process method sets it from DestDir before
     * copySetupFiles and checkRegistryCommands read it.
     */
    private static String destDir = null;
	/**
	 * Only copySetupFiles reads this, testing it for a "Windows" prefix; every other OS choice
	 * goes by osValue.
	 */
	private String os;
	/**
	 * Values 1 and 2 take the Windows branches in every switch below.
	 */
	private int osValue;

    public CopyFilesModule(Context ctx) throws Exception
    {
        super(ctx);

        if (ctx.getInt("DisplayMode") == 3)
            gui = new CopyFilesGui();

		os = System.getProperty("os.name");
		osValue = ctx.getInt("OsValue");

		// Only install-type actions need the archive, so actions 1 and 5 leave zipFile and zo
		// null.
		switch (ctx.getInt("Action"))
		{
			case 1:
			case 5:
				break;

			default: // install, reinstall or upgrade
			{
				String startdir = null;
				int index;

				switch (osValue)
				{
					case 1:
					case 2:
						// Here the last path element of Setup.argv0 is cut off, e.g.
						// C:\inst\setup.exe yields C:\inst; other systems use the property
						// unchanged as the folder.
						startdir = System.getProperty("Setup.argv0");
						index = startdir.lastIndexOf(File.separator);
						startdir = startdir.substring(0, index);
					break;

					default:
						startdir = System.getProperty("Setup.argv0");
					break;
				}

            	// If the archive is absent, the ZipFile constructor throws and so does this
            	// constructor.
            	zipFile = new ZipFile(startdir + File.separator + "pam.zip");

            	zo = new ZipOperations(zipFile);
				break;
			}
		}
		      
    }

    /*

    destDir is the location of the PAM directory for this install

    */

    public boolean isParticipant() throws Exception
    {
        // Removal takes part only when an earlier install recorded files or directories; a missing
        // key throws, and that is read as nothing to remove.
        switch (ctx.getInt("Action"))
        {
        case 1: // Removing
            try
            {
                if (ctx.getInt("Files") > 0)
                    return true;
                if (ctx.getInt("Dirs") > 0)
                    return true;
            }
            catch (Exception e) {}
            return false;

        case 5: // Configuring
            return false;

        default:
            return true;
        }
    }

    /**
     * GUI path. It disables the buttons, backs up on upgrade, stops the server, extracts, copies
     * the setup files, and on upgrade restores the saved files. It returns the extractor's
     * non-zero result on cancel, and 2 otherwise.
     */
    public int process(MainFrame mFrame) throws Exception
    {
        this.mFrame = mFrame;

        destDir = ctx.getString("DestDir");

		String tempdir = null;

        mFrame.display(gui);
        // Buttons 1 to 3 are disabled, and nothing in this method enables them again.
        mFrame.enableButton(1, false);
        mFrame.enableButton(2, false);
        mFrame.enableButton(3, false);

        switch (ctx.getInt("Action"))
        {
            case 4: // Upgrade - backup setup, and pam files to the temp directory

				stopServer();

                int i = destDir.lastIndexOf(File.separator);
				// The backup folder keeps the last element of DestDir: with DestDir /opt/pam and
				// Setup.TempDir /tmp, tempdir is /tmp/pam. The installed files are moved there,
				// and the context file at ctx.getPath() is copied alongside.
				tempdir = System.getProperty("Setup.TempDir") + File.separator + destDir.substring(i+1);
                FileOperations.moveFiles(destDir, tempdir, "");
				FileOperations.copyFile(ctx.getPath(), tempdir);
                break;

			default: // Install, reinstall
                break;
        }

        // If CurrentVersion is absent, getString throws, the exception is discarded, and
        // PreviousVersion is left as it was.
        try // move the current version to the previous version
        {
            String currversion = ctx.getString("CurrentVersion");
            ctx.putString("PreviousVersion", currversion);
            ctx.removeKey("CurrentVersion");
        }
		catch (Exception e){}

		// This runs for every action, so an upgrade sends a second stop request; the Windows
		// branch acts only when the service reports running.
		stopServer();

        // A non-zero result is the button pressed to cancel extraction, and it ends this step.
        int ret = extractZipFile();
        if (ret != 0)
        {
            return ret;
        }

        copySetupFiles();

		// The old control .ini and every .pam file from the backup are copied into DestDir after
		// extraction, so they are written after the archive's contents.
		if (ctx.getInt("Action") == 4)
		{
			File fileTemp = new File(tempdir +  File.separator + "PAMControl.ini");
			if (fileTemp.exists() == true)
				FileOperations.copyFile(fileTemp.getPath(), destDir);
	
			PamFilenameFilter pfFilter = new PamFilenameFilter();
    		File objDir = new File(tempdir);
    		String strObjList[] = pfFilter.getFileList(objDir);
    		for (int i = 0; i < strObjList.length; i++)
    		{
        		String backupFile = tempdir + File.separator + strObjList[i];
				FileOperations.copyFile(backupFile, destDir);
    		}

        }

        return 2;
    }

    /**
     * Console path. Removal is done here in full and returns 1. Upgrade backs up as in the GUI
     * path, with a single stop request. The remaining steps follow process(MainFrame).
     */
    public int process(Input input, Output output) throws Exception
    {
        this.input = input;
        this.output = output;

        destDir = ctx.getString("DestDir");

		String tempdir = null;

        // Dropping CurrentVersion before the action runs is ignored if the key is already missing.
        try // remove the current version field
        {
            ctx.removeKey("CurrentVersion");
        }
		catch (Exception e){}

        switch (ctx.getInt("Action"))
        {
			case 1: // Removing
            {

				Output.message("Removing files...");

				try
				{
                	String destdir = destDir + File.separator;

                	String file;
                	// file.1 to file.Files are the top-level archive entries recorded by
                	// extractZipFile, relative to DestDir.
                	int count = ctx.getInt("Files");
                	for (int i=1; i<=count; i++)
                	{
                    	file = destdir + ctx.getString("file." + i);

                    	File f = new File(file);
                    	if (f.exists() == true)
						{
                    		int tries = 0;
                    		// Waits up to about one second (10 x 100 ms) for the file to become
                    		// writable. Then it tries the delete up to six times with a one-second
                    		// pause between failures. A file that still resists is left in place
                    		// without notice.
                    		while ((f.canWrite() != true) && (tries < 10))
                    		{
                        		Thread.sleep(100);
                        		tries++;
                        	}
    	
                        	tries = 0;
                        	while ((f.delete() != true) && (tries < 5))
                        	{
                            	try
                            	{
    	                   	     	Thread.sleep(1000);
        	                	}
                	        	catch (InterruptedException e){}

                            	tries++;
                        	}
						}
						else
							continue;
                	}

                	String dir;
                	int dirCount = ctx.getInt("Dirs");
                	// Each dir.N holds a top-level directory name from the archive, and it is
                	// handed to FileOperations.deleteFiles.
                	for (int i=1; i<=dirCount; i++)
                	{
                    	dir = destdir + ctx.getString("dir." + i);
                    	FileOperations.deleteFiles(dir);
                	}

					// The control .ini and the .pam files in DestDir are deleted directly, whether
					// or not the archive recorded them.
					File conf = new File(destdir + "PAMControl.ini");
					if(conf.exists())
						conf.delete();

					PamFilenameFilter pfFilter = new PamFilenameFilter();
    				File objDir = new File(destDir);
    				String strObjList[] = pfFilter.getFileList(objDir);
    				for (int i = 0; i < strObjList.length; i++)
    				{
        				String destinationFile = destdir + strObjList[i];
						File fileToDelete = new File(destinationFile);
						fileToDelete.delete();
    				}
				}
				catch (Exception e){}

				// Returns 1 even when a step above threw, because the catch discards the
				// exception.
				return 1;
			}

            case 4: // Upgrade - backup setup, and pam files to the temp directory
            {
				stopServer();

                int i = destDir.lastIndexOf(File.separator);
				tempdir = System.getProperty("Setup.TempDir") + File.separator + destDir.substring(i+1);
                FileOperations.moveFiles(destDir, tempdir, "");
				FileOperations.copyFile(ctx.getPath(), tempdir);
                break;
			}

			default: // Install, reinstall
				break;

        }

        // The switch has only a default branch, so the copy goes ahead whatever Input.getInput
        // returns.
        switch (Input.getInput())
        {
            default:
            {
                Output.message("Copying files...");

                try // move the current version to the previous version
                {
                    String currversion = ctx.getString("CurrentVersion");
                    ctx.putString("PreviousVersion", currversion);
                    ctx.removeKey("CurrentVersion");
                }
				catch (Exception e){}

				// An exception from extraction ends the run, as on the GUI path, before the setup
				// files are copied.
                int ret = extractZipFile();
                if (ret != 0)
                {
                    return ret;
                }

                copySetupFiles();

				if (ctx.getInt("Action") == 4)
				{
					File fileTemp = new File(tempdir +  File.separator + "PAMControl.ini");
					if (fileTemp.exists() == true)
						FileOperations.copyFile(fileTemp.getPath(), destDir);

					PamFilenameFilter pfFilter = new PamFilenameFilter();
    				File objDir = new File(tempdir);
    				String strObjList[] = pfFilter.getFileList(objDir);
    				for (int i = 0; i < strObjList.length; i++)
    				{
        				String backupFile = tempdir + File.separator + strObjList[i];
						FileOperations.copyFile(backupFile, destDir);
    				}

				}

                return 2;
            }
        }
    }

    /**
     * Returns 1 for every action.
     */
    public int cleanup() throws Exception
    {
        switch (ctx.getInt("Action"))
        {
            default:
                return 1;
        }
    }

    /**
     * Copies pam.zip, setup.jar and the OS launcher files from the launcher's folder into
     * DestDir/setup, listing each one in the GUI. Returns 0 on success or when source and
     * destination are the same folder. Returns 254 if any step throws, and files copied before the
     * failure stay.
     */
    public int copySetupFiles()
    {
        try
        {
            String source = null;
            String dest = destDir + File.separator + "setup";
            int index = 0;
            File f;

			boolean sourceAndDestSame = false;

			// Windows paths are compared ignoring case, so C:\Pam\setup matches c:\pam\setup.
			if (os.startsWith("Windows") == true)
			{
				source = System.getProperty("Setup.argv0");
				index = source.lastIndexOf(File.separator);
				source = source.substring(0, index);

            	sourceAndDestSame = dest.equalsIgnoreCase(source);
			}
			else
			{
				source = System.getProperty("Setup.argv0");

            	sourceAndDestSame = dest.equals(source);
			}

            // When setup is already running from DestDir/setup, it would copy onto itself, so the
            // copy is skipped.
            if (sourceAndDestSame == true)
                return 0;
		
            f = new File(dest);
            if (f.exists() == false)
                f.mkdirs();


            f = new File(source);

            Vector files = new Vector();
			files.addElement("pam.zip");
            files.addElement("setup.jar");

			// Windows needs the executable and its three DLLs; other systems need a single file
			// named setup.
			switch (osValue)
			{
				case 1:
				case 2:
            	files.addElement("setup.exe");
            	files.addElement("registry.dll");
            	files.addElement("service.dll");
            	files.addElement("shelllink.dll");
				break;

				default:
            	files.addElement("setup");
				break;
			}

            String file;

            Enumeration e = files.elements();
            while (e.hasMoreElements())
            {
                boolean gui_mode = (ctx.getInt("DisplayMode") == 3);
                file = (String) e.nextElement();
                if (gui_mode)
                    gui.addText("setup/" + file.toString() + "\n");

                FileOperations.copyFile(source + File.separator + file, dest);
            }
			
        }
        catch (Exception e)
        {
            return 254;
        }
        return 0;
    }


    /**
     * On Windows, it acts only if the service reports running (4). It first refreshes the registry
     * commands, then stops the service and polls every 100 ms until the status is 1. Unix values
     * run the control script in the directory chosen for osValue. Returns true only when a Windows
     * stop happened or the script ran without an exception, and false for unknown values.
     */
    private boolean stopServer() throws Exception
    {
        boolean success = false;

        switch (osValue)
        {
            case 1: // Windows
            case 2:
				{
            		Service s = new Service("DigiPamS");
            		int serviceStatus = s.status();
            		if (serviceStatus == 4) // running
            		{
                		boolean gui_mode = (ctx.getInt("DisplayMode") == 3);
    
                		if (gui_mode)
                    		gui.addText("Stopping Windows service\n");
                		else
                    		Output.message("Stopping Windows service");
    
            			// StartCmd and StopCmd are brought up to date with the current JVM before
            			// the stop is issued.
            			checkRegistryCommands();
    
            			// stop the service
            			//
            			s.stop();
        
            			// wait until stopped
            			while (s.status() != 1)
                			Thread.sleep(100);
    
						success = true;
					}
				}
    
            // Windows yields false when the service was not running.
            return success;
    
            // Each Unix value selects the directory that holds the digipams control script; 3 takes
            // UnixTasksModule.initDir3, where the script is written.
            case 3:
            return unixStopServer(UnixTasksModule.initDir3());

            case 4:
            return unixStopServer("/usr/sbin");

			case 5:
			case 6:
			case 7:
			return unixStopServer("/etc/init.d");
    
			case 8:
            return unixStopServer("/sbin/init.d");
    
            default: // Unknown
            return success;
        }
    }

    /**
     * Runs the control script in the given directory with argument stop, waits for it to exit plus
     * one more second, then returns true. Any exception, including a missing script, yields false
     * with no message.
     */
    private boolean unixStopServer(String digiPamControlPath)
    {
        try
        {
            boolean gui_mode = (ctx.getInt("DisplayMode") == 3);
            if (gui_mode)
                gui.addText("Attempting to stop server process\n");
            else
                Output.message("Attempting to stop server process...");

            Process p = Runtime.getRuntime().exec(digiPamControlPath + "/digipams stop");
            p.waitFor();
            Thread.sleep(1000);
            p.destroy();
            return true;
        }
        catch (Exception e)
        {
        }

        // the process must have failed
        return false;
    }

    /**
     * Mirrors stopServer. On Windows it starts the service only if it reports stopped (1), then
     * polls every 100 ms until the status is 4. On Unix it runs the control script with start.
     */
    private boolean startServer() throws Exception
    {
        boolean success = false;

        switch (osValue)
        {
            case 1: // Windows
            case 2:
				{
            		Service s = new Service("DigiPamS");
            		int serviceStatus = s.status();
            		if (serviceStatus == 1) // stopped
            		{
                		boolean gui_mode = (ctx.getInt("DisplayMode") == 3);
    
                		if (gui_mode)
				{
                    			gui.addText("Starting Windows service\n");
					// The half-second pause comes before the start only in GUI mode.
					Thread.sleep(500);
				}
                		else
                    			Output.message("Starting Windows service...");
    
            			// start the service
            			s.start();
        
            			// wait until running
            			while (s.status() != 4)
                			Thread.sleep(100);
    
						success = true;
					}
				}
                return success;
    
            case 3:
            return unixStartServer(UnixTasksModule.initDir3());

            case 4:
            return unixStartServer("/usr/sbin");

			case 5:
			case 6:
			case 7:
            return unixStartServer("/etc/init.d");
    
			case 8:
            return unixStartServer("/sbin/init.d");

            default: // Unknown
            return success;
        }
    }

    /**
     * Works like unixStopServer with argument start and a two-second wait; an exception is
     * reported through Output.message and yields false.
     */
    private boolean unixStartServer(String digiPamControlPath)
    {
        try
        {
            boolean gui_mode = (ctx.getInt("DisplayMode") == 3);
            if (gui_mode)
                gui.addText("Starting server process\n");
            else
                Output.message("Starting server process...");

            Process p = Runtime.getRuntime().exec(digiPamControlPath + "/digipams start");
            p.waitFor();

	    // wait to let things initialize properly
            Thread.sleep(2000);

	    // process is started as a daemon, we don't need it anymore
            p.destroy();
 
            return true;
        }
        catch (Exception e)
        {
            Output.message("unixStartServer exception: " + e.toString());
        }

        // unknown error has occurred
        return false;
    }

    /**
     * Reads StartCmd from the service's key under HKLM\SYSTEM\CurrentControlSet\Services. If it
     * does not contain the current Setup.JVM path, both commands are rebuilt around that JVM and
     * the method returns true. Otherwise it returns false and changes nothing.
     */
    private boolean checkRegistryCommands() throws Exception
    {
        // determine the path of the command line
        String start = null;

        String quote = "\"";

        // read the service command line from the registry
        Registry reg = new Registry(Registry.LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Services\\DigiPamS");
        String startcmd = reg.getStringValue("StartCmd");
        String jvm = System.getProperty("Setup.JVM");
        // This is a plain substring test: any StartCmd containing the JVM path anywhere counts as
        // current.
        int index = startcmd.indexOf(jvm);
        if (index == -1)
        {
            // values do not match

            String cmd = null;

            // remove the old values
            reg.removeValue("StartCmd");
            reg.removeValue("StopCmd");

            // create new command line
            cmd = quote + System.getProperty("Setup.JVM") + quote + " " +
                  System.getProperty("Setup.Switch.Classpath") + " " +
                  quote + destDir + "\\classes\\classes.zip;";


            // get the current setup.jar path name
            String currClassPath = null;
            String setupJarPath = null;
            String pamDirectory = null;

            currClassPath = System.getProperty("java.class.path");
            start = System.getProperty("Setup.argv0");
            pamDirectory = start.substring(0, start.lastIndexOf(File.separator));

            setupJarPath = pamDirectory + File.separator + "setup.jar;";

            // Each removal matches the exact text including its trailing ';'. With launcher folder
            // C:\inst and class path C:\inst\setup.jar;C:\lib\x.jar, the remainder is
            // C:\lib\x.jar. An entry at the very end, having no ';', is kept.
            index = currClassPath.indexOf(setupJarPath);
            if (index != -1)
            {
                // found the setup jar path
                String p1 = currClassPath.substring(0, index);
                String p2 = currClassPath.substring(index + setupJarPath.length());

                currClassPath = p1 + p2;
            }

            String pamDir = pamDirectory + File.separator + ";";

            index = currClassPath.indexOf(pamDir);
            if (index != -1)
            {
                String p1 = currClassPath.substring(0, index);
                String p2 = currClassPath.substring(index + pamDir.length());

                currClassPath = p1 + p2;
            }


            // add the remaining class path, if any
            if (currClassPath.compareTo("") != 0)
            {
                cmd += currClassPath;
            }

            // make sure there is a ; before the class
            if (cmd.endsWith(";") == false)
                cmd += ";";
            cmd += quote;

            String newstartcmd = null;
            String stopcmd = null;

            // Both commands use the same quoted JVM and class path and differ only in the class
            // named and the -nogui flag.
            newstartcmd = cmd + " vq.server.console -nogui";
            stopcmd = cmd + " vq.server.stop";

            // add the new values
            reg.putStringValue("StartCmd", newstartcmd);
            reg.putStringValue("StopCmd", stopcmd);
            return true;
        }

        return false;
    }


    /**
     * For an entry name containing '/', its first path element is recorded once as dir.N, while
     * names without '/' become file.N; Files and Dirs are updated as it goes. For example, a.txt,
     * lib/x.jar and lib/y.jar give file.1=a.txt, Files=1, dir.1=lib and Dirs=1.
     */
    private int extractZipFile() throws Exception
    {
        boolean gui_mode = (ctx.getInt("DisplayMode") == 3);

        int fileCounter = 0;
        int dirCounter = 0;

        Vector dirList = new Vector();

        Enumeration e = zipFile.entries();

        while (e.hasMoreElements())
        {
            ZipEntry currentEntry = (ZipEntry) e.nextElement();

			// digipams.exe is only extracted on Windows
			if (osValue == 1 || osValue == 2 || !currentEntry.toString().equalsIgnoreCase("digipams.exe"))
			{
            	if (gui_mode)
					gui.addText(currentEntry.toString() + "\n");

            	zo.extractFile(currentEntry, destDir);

            	int index = currentEntry.toString().indexOf("/");

            	if (index > -1)
            	{
                	String dirname = currentEntry.toString().substring(0, index);
                	if (dirList.contains(dirname) == false)
                	{
                    	dirCounter++;
                    	dirList.addElement(dirname);

                    	ctx.putString("dir." + dirCounter, dirname);
                    	ctx.putInt("Dirs", dirCounter);
                	}
            	}
            	else
            	{
                	fileCounter++;

                	ctx.putString("file." + fileCounter, currentEntry.toString());
                	ctx.putInt("Files", fileCounter);
            	}
			}

            // check for cancel
            if (gui_mode == true && mFrame.isCancelled())
                return mFrame.getButtonPressed();
        }

        zipFile.close();
        return 0;
    }

}
