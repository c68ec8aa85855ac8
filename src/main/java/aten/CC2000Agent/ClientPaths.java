/*
 * Holds the paths used to extract and launch the Java client. initialize takes the client version
 * from the FrameManager's second config line and resolves the paths once, so
 * CC2000Agent.frameManager must be set first.
 */
package aten.CC2000Agent;

import java.io.File;
import java.net.URL;

public class ClientPaths
{
	private static boolean initialized = false;

	public static String tmpDir;
	public static String deviceListFileName = null;
	public static String clientFilePath = null;
	public static String javaExecutable = null;
	public static String appDir = null;
	
	public static String testTag = null;

	/**
	 * Built during class initialization, while javaExecutable and clientFilePath are still null;
	 * resolvePaths later fills elements 0 and 3.
	 */
	public static String[] javaCommandLine = {javaExecutable, "-Xmx128M", "-classpath", clientFilePath};
	public static String[] clientClassNames = {"CC2K4140R1Client", "CC2KSNClient", "CC2KIP8000Client", "CC2000Client"};
	
	static
	{
		tmpDir = System.getProperty("java.io.tmpdir");
	}
	
	private static String clientVersion = "122";
	
	// Prevent creation
	private ClientPaths()
	{
	}
	
	public static void initialize()
	{
		if (!initialized)
		{
			clientVersion = CC2000Agent.frameManager.getConfigLines()[1];
			resolvePaths();
			initialized = true;
		}
	}
	
	private static void resolvePaths()
	{
		// This temp-dir .jar path stays only if locating the code source throws. Otherwise it
		// becomes a .dat beside the application, e.g. JavaClient122.dat for version 122.
		clientFilePath = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + "JavaClient" + clientVersion + ".jar";
		
        try {
            URL url = CC2000Agent.class.getProtectionDomain().getCodeSource().getLocation();
    		File appPath = new File(url.toURI());
    		File folder = appPath.getParentFile();
			appDir = folder.getAbsolutePath();
			clientFilePath = appDir + System.getProperty("file.separator") + "JavaClient" + clientVersion + ".dat";
			testTag = "test";
				
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		javaExecutable = System.getProperty("java.home") 
				+ System.getProperty("file.separator") 
				+ "bin" + System.getProperty("file.separator") 
				+ "java";
		
		javaCommandLine[0] = javaExecutable;
		javaCommandLine[3] = clientFilePath;
	}
}
