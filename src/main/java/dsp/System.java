/*
 * Finds and creates the application's working directories, and opens links in a browser.
 * computeUserHome picks the user home by trying an override file, then the platform default
 * directory (its Documents subfolder if present), then the user.home property, then the working
 * directory; test mode uses a build-target folder instead. The temp, projects, export, functions,
 * templates and cache directories are created lazily and kept in static fields, and setters can
 * replace several of them. A shutdown hook can delete the temp tree on exit.
 */
package dsp;

import dsp.util.FileCopier;
import dsp.util.Logger;
import dsp.util.OsCheck;
import dsp.util.Util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.swing.filechooser.FileSystemView;

public class System {
    static boolean test = false;
    static File userHome = null;
    static File temp = null;
    static File projectsHome = null;
    static File exportHome = null;
    static File functionsHome = null;
    static OsCheck.OSType operatingSystem = OsCheck.getOperatingSystemType();
    private static File templatesHome;
	private static File cacheHome;
	
    private static synchronized File computeUserHome(boolean test) {
    	
    	// The cached result is reused only outside test mode; a test call searches again and
    	// overwrites the cache at the end.
    	if(computedUserHome != null && !test) {
    		return computedUserHome;
    	}
    	
    	// home-override.txt in the working directory may hold a path. It is used if that path
    	// exists or can be created, and it returns before the cache is set.
    	File overrideHome = new File("home-override.txt");
    	if(overrideHome.exists()) {
    		try {
    			String overHome = Util.loadFile(overrideHome);
    			File overHomeFile = new File(overHome);
    			if(overHomeFile.exists() || overHomeFile.mkdirs()) {
    				Logger.log("Using home directory from home-override.txt");
    				Logger.log("Home directory set to [" + overHome + "]");
    				return overHomeFile;
    			}
    		} catch (IOException e1) {
    		}
    		// Reached when the override could not be read or created; the default search follows.
    		Logger.log("Found home directory in home-override.txt, but was unable to create directories. Permissions issue?");
    		Logger.log("Proceeding with default user home...");
    	}
    	
        // Test mode keeps the home inside the build target folder and skips the platform lookup.
        File dsphome = new File("target/user-home/");

        if (!test) {
            File uh = new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath());
            //take the Documents folder if it exists
            if(uh.exists()) {
	            File docs = new File(uh, "Documents");
	            if(docs.exists()) {
	            	uh = docs;
	            }
            }
            dsphome = new File(uh, "Spektar/");
        }
        boolean success = true;
        if (!dsphome.exists()) {
            success = dsphome.mkdirs();
        }
        // Second choice, used when the first folder could not be created: a folder under the
        // user.home system property.
        if(!success) {
        	File uh = new File(java.lang.System.getProperty("user.home"));
        	dsphome = new File(uh, "Spektar/");
        	success = true;
            if (!dsphome.exists()) {
                success = dsphome.mkdirs();
            }
        }
        // Last choice is a folder relative to the working directory; if that also fails, the
        // method throws.
        if(!success) {
	        dsphome = new File("Spektar/");
	    	success = true;
	        if (!dsphome.exists()) {
	            success = dsphome.mkdirs();
	        }
        }
        if(!success) {
        	throw new RuntimeException("Could not establish user home.");
        }
        Logger.log("User home set to " + dsphome);
        computedUserHome = dsphome;
        return dsphome;
    }

    /**
     * Result of the last completed default search, reused by non-test calls.
     */
    static File computedUserHome = null;
    
    /**
     * Uses a folder under java.io.tmpdir, or under the build target in test mode. The path is
     * returned whether or not mkdirs succeeded.
     */
    private static File computeTemp() {
        File dsphome = new File("target/build-tmp/");
        if (!test) {
            File uh = new File(java.lang.System.getProperty("java.io.tmpdir"));
            dsphome = new File(uh, "Spektar");
        }
        if(!dsphome.exists()) {
            dsphome.mkdirs();
        }
        return dsphome;
    }

    /**
     * Deletes the whole temp tree, resolving the temp path first if it is not set yet.
     */
    public static void cleanupTemp() throws IOException {
        File temp = getTemp();
        FileCopier.deleteTree(temp.getAbsolutePath());
    }

    /**
     * Registers a JVM shutdown hook that deletes the temp tree; any exception raised inside the
     * hook is discarded.
     */
    public static void cleanupTempOnShutdown() {
        Runtime r = Runtime.getRuntime();
        FileCopier fc = new FileCopier();
        java.lang.System.out.println("Setting up temp dir shutdown hook " + fc.hashCode());
        r.addShutdownHook(new Thread("dsp.System Shutdown hook") {
            public void run() {
            	try {
                    System.cleanupTemp();
            	} catch(Exception e) {
            	}
            }
        });
    }

    public static boolean isTest() {
        return test;
    }

    /**
     * Set this before the first getUserHome or getTemp call, because both keep their first result.
     */
    public static void setTest(boolean test) {
        System.test = test;
    }

    /**
     * Resolved lazily. setUserHome can set or replace it, and the projects and export homes are
     * built on this value.
     */
    public static File getUserHome() {
        if (userHome == null) {
            userHome = computeUserHome(test);
        }
        return userHome;
    }

    public static void setUserHome(File userHome) {
        System.userHome = userHome;
    }

    public static File getTemp() {
        if (temp == null) {
            temp = computeTemp();
        }
        return temp;
    }


    /**
     * Removes one trailing separator, so that /tmp/x/ becomes /tmp/x.
     */
    public static String getTempAsStringWithNoTrailingSlashes() {
        File temp = getTemp();
        String abs = temp.getAbsolutePath();
        if (abs.endsWith(File.separator)) {
            abs = abs.substring(0, abs.lastIndexOf(File.separator));
        }
        return abs;
    }

    public static String getUserHomeAsStringWithNoTrailingSlashes() {
        File temp = getUserHome();
        String abs = temp.getAbsolutePath();
        if (abs.endsWith(File.separator)) {
            abs = abs.substring(0, abs.lastIndexOf(File.separator));
        }
        return abs;
    }

    public static void setTemp(File temp) {
        System.temp = temp;
    }

    public static OsCheck.OSType getOperatingSystem() {
        return operatingSystem;
    }

    /**
     *
     * @return The directory where the application will store all its projects.
     */
    public static File getProjectsHome() {
        // Created under the user home on first use. A later setUserHome does not move a path that
        // is already cached.
        if (projectsHome == null) {
            projectsHome = new File(getUserHome(), "projects/");
            if(!projectsHome.exists()) {
                projectsHome.mkdirs();
            }
        }
        return projectsHome;
    }

    /**
     * Set the projects home dir to a custom directory.
     * @param projectsHome
     */
    public static void setProjectsHome(File projectsHome) {
        System.projectsHome = projectsHome;
    }
    /**
     *
     * @return The directory where the application will store its exports.
     */
    public static File getExportHome() {
        if (exportHome == null) {
            exportHome = new File(getUserHome(), "export/");
            if(!exportHome.exists()) {
                exportHome.mkdirs();
            }
        }
        return exportHome;
    }

    /**
     * Set the export home dir to a custom directory.
     * @param exportHome
     */
    public static void setExportHome(File exportHome) {
        System.exportHome = exportHome;
    }
    
    /**
     * Unlike projects and export, this calls computeUserHome(false) directly, so the test flag and
     * any setUserHome value are ignored.
     */
    public static File getFunctionsHome() {
    	if(functionsHome == null) {
    		functionsHome = new File(computeUserHome(false), "functions/");
            if(!functionsHome.exists()) {
            	functionsHome.mkdirs();
            }
    	}
    	return functionsHome;
    }

	public static File getTemplatesHome() {
		if(templatesHome == null) {
			templatesHome = new File(computeUserHome(false), "templates/");
			if(!templatesHome.exists()) {
				templatesHome.mkdirs();
			}
		}
		return templatesHome;
	}
	
	public static File getCacheHome() {
		if(cacheHome == null) {
			cacheHome = new File(computeUserHome(false), ".cache/");
			if(!cacheHome.exists()) {
				cacheHome.mkdirs();
			}
		}
		return cacheHome;
	}
	
	/**
	 * Tries the AWT Desktop browse action first. If that is unsupported or throws, it runs an
	 * OS-specific open command. Returns true once a browse or command has started, and false
	 * otherwise.
	 */
	public static boolean openInSysBrowser(String url) {
	    if(Desktop.isDesktopSupported()
	       && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
	        try {
	            Desktop.getDesktop().browse(new URI(url));
	            return true; 
	        } catch (Exception e) {
	        	Logger.log(e);
	        }
	    }
	    // Each branch logs an IOException and then returns false; an OS type with no branch
	    // returns false at once.
	    switch(OsCheck.getOperatingSystemType()) {
	    case Windows:
	        Runtime rt = Runtime.getRuntime();
	        try { 
	            rt.exec("rundll32 url.dll,FileProtocolHandler " + url);
	        	return true;
	        } catch (IOException e1) {
	    	    Logger.log(e1);
	        }
	        break;
	    case Linux:
	        rt = Runtime.getRuntime();
	        try { 
	            rt.exec("xdg-open " + url);
	        	return true;
	        } catch (IOException e1) {
	    	    Logger.log(e1);
	        }
	        break;
	    case MacOS:
	        rt = Runtime.getRuntime();
	        try { 
	            rt.exec("open " + url);
	        	return true;
	        } catch (IOException e1) {
	    	    Logger.log(e1);
	        }
	        break;
	    default:
	    	return false;
	    }
	    return false;	
	}

}
