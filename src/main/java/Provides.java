import java.applet.Applet;
import java.io.IOException;
import java.net.URL;

import javax.swing.JOptionPane;

/**
 * RPM Dependency Checker Applet. This applet is used to check dependencies for
 * RPM packages listed on a web page.
 * <p/>
 * This Java Applet passes the queries of required rpm packages to the 'provides
 * library' and sets the results of checks in Javascript.
 */

public class Provides extends Applet {
	String VERSION = "0.7";

	String JSCRIPT_FUNCTION = "setProvides";
	/**
	 * Debug flag
	 */
	boolean debugFlag = false;
	String ERR_CANT_EXEC_RPM = "Can't execute rpm";
	String WHOAMI = "RPM Dependency Checker " + VERSION + " (c) by Jan "
	    + "Kowalski (http://author.example)" + " licensed to http://rpm-site.example";

	/**
	 * This function sets information about the status of the package in the
	 * browser by calling a JavaScript function.
	 * <p/>
	 * 
	 * @param name the name of the package being checked
	 * @param status true if the rpm package is available.
	 * @param humanname the name of the package shown to the user
	 */
	public void setProvidesInfo(String name, boolean status, String humanname) {
		// name and humanname go through jsString so that a quote or backslash in them cannot close
		// the single-quoted literals. status is a boolean, so it always appears as 'true' or
		// 'false'.
		String jscript = "javascript:" + JSCRIPT_FUNCTION + "('" + jsString(name)
		    + "', '" + status + "', '" + jsString(humanname) + "');";
		debug("Calling jscript: " + jscript);
		try {
			URL url = new URL(jscript);
			getAppletContext().showDocument(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a value for use inside a quoted JavaScript string within a
	 * javascript: URL, using unicode escapes for all but plain characters.
	 */
	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c < 128 && Character.isLetterOrDigit(c)) || ".-_+() ".indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	/**
	 * Get provides information.
	 * <p/>
	 * 
	 * @param name the name of the rpm package
	 * @return true if the rpm package is available.
	 */
	boolean getProvidesInfo(String name) throws IOException {
		if (rpmprovides.rpmProvides(name) == 1) {
			debug("rpmProvides " + name + " = true");
			return true;
		} else {
			debug("rpmProvides " + name + " = false");
			return false;
		}
	}

	/**
	 * Get provides information.
	 * <p/>
	 * 
	 * @param name the name of the rpm package
	 * @param oper operator ("=", ">", ">=", ...)
	 * @param version required version ("1.2.3")
	 * @return true if the rpm package is available.
	 */
	boolean getProvidesInfo(String name, String oper, String version)
	    throws IOException {
		if (rpmprovides.rpmProvidesVersion(name, oper, version) == 1) {
			debug("rpmProvides " + name + " " + oper + " " + version + " = true");
			return true;
		} else {
			debug("rpmProvides " + name + " " + oper + " " + version + " = false");
			return false;
		}
	}

	/**
	 * Checks each requested provide (from the "provides" parameter, separated
	 * by '|') and reports the result to the page.
	 */
	public void init() {
		System.out.println(WHOAMI);
		String pdebug = getParameter("debug");
		if (pdebug != null)
			if (pdebug.equals("true"))
				debugFlag = true;
		// The applet's setting overrides the static flag in rpmprovides, which otherwise starts as
		// true.
		rpmprovides.setDebug(debugFlag);
		String names = getParameter("provides");
		// split takes a regex, so the bar must be escaped. "a|b >= 1.0" yields two entries: "a"
		// and "b >= 1.0".
		String[] provides = names.split("\\|");
		for (int i = 0; i < provides.length; i++) {
			String[] dep = provides[i].split(" ");
			debug("Checking provides: " + dep[0]);
			try {
				// Fields are separated by single spaces. Exactly three fields mean name, operator
				// and version; any other count checks only the presence of dep[0]. A versioned
				// check is reported under name plus version, e.g. "b1.0", so the page can tell it
				// apart from a plain check of "b".
				if (dep.length == 3)
					// name, operator and version given
					setProvidesInfo(dep[0] + dep[2], getProvidesInfo(dep[0], dep[1],
					    dep[2]), dep[0]);
				else
					// only the package/provides presence is checked
					setProvidesInfo(dep[0], getProvidesInfo(dep[0]), dep[0]);
			} catch (IOException e) {
				error(ERR_CANT_EXEC_RPM);
				// The first failure to run rpm stops the loop, and the remaining entries are never
				// reported.
				return;
			}
		}
	}

	public void debug(String str) {
		if (debugFlag)
			System.err.println(str);
	}

	public void error(String str) {
		JOptionPane.showMessageDialog(null, str, "Error",
		    JOptionPane.ERROR_MESSAGE);
	}

}
