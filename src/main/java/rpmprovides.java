import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Java implementation of the rpmprovides CLI util.
 */
public class rpmprovides {
	/**
	 * Debug flag.
	 */
	static boolean debugFlag = true;
	
	/**
	 * Just for testing.
	 * <p/> 
	 * @param args package name, operator and version
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		if (rpmProvidesVersion(args[0], args[1], args[2]) == 1)
			System.out.println(args[0] + " " + args[1] + " " + args[2] + " - OK");
		else
			System.out
					.println(args[0] + " " + args[1] + " " + args[2] + " - NOTOK");
		if (rpmProvides(args[0]) == 1)
			System.out.println(args[0] + " - OK");
		else
			System.out.println(args[0] + " - NOTOK");
	}

	/**
	 * Main method to check for required rpm package.
	 * 
	 * @param pkgname the name of the required package
	 * @param reqOper the comparison operator (<,>,=,...)
	 * @param version the version "1.2.3-4"
	 * @return 1 if rpm package is available, else 0 (or exception)
	 */
	public static int rpmProvidesVersion(String pkgname, String reqOper,
			String version) throws IOException {
		return rpmProvidesCheck(pkgname, reqOper, version, true);
	}
	
	public static int rpmProvides(String pkgname) throws IOException {
		return rpmProvidesCheck(pkgname, "", "", false);
	}

	/**
	 * The 'provides' checking routine.
	 * 
	 * @param pkgname is the name of the required package
	 * @param reqOper is the operation used to check version (<, >, =)
	 * @param reqVer is the required pkg version or '' if not known
	 * @param checkVersion whether the version has to be checked
	 * @return 1 if the package is available, else 0
	 * @throws IOException
	 */
	public static int rpmProvidesCheck(String pkgname, String reqOper,
			String reqVer, boolean checkVersion) throws IOException {
		ArrayList<String> outputLines = new ArrayList<String>();

		// rpmlib(...) names are answered from the rpm --showrc listing, not from a --whatprovides
		// query, keeping only the line of the feature asked for. Both branches produce lines in
		// the form name|version.
		if (pkgname.matches("^rpmlib\\(.+\\)$")) {
			outputLines = parseShowRc(execGetStdout(new String[] { "rpm",
					"--showrc" }));
			outputLines.removeIf(line -> !line.startsWith(pkgname + "|"));
		} else {
			// The command is passed as an array, so pkgname reaches rpm as one argument. The query
			// format prints one name|version line for each providing package.
			outputLines = execGetStdout(new String[] { "rpm", "-q",
					"--queryformat", "%{NAME}|%{VERSION}\n", "--whatprovides", pkgname });
		}
		Iterator<String> it = outputLines.iterator();
		String provides, provVersion;
		int ret = 0;
		// Check if we have right 'provides' and the 'version' matches
		debug("Checking req: " + pkgname + " reqOper: " + reqOper + " reqVer: "
				+ reqVer + " checkVersion: " + checkVersion);
		while (it.hasNext()) {
			String out = it.next();
			debug("RPM OUT: " + out);
			// lines are expected as name|version
			String[] prov = out.split("\\|");
			// With no bar in the line, split returns the whole line as its only element. Such
			// lines are skipped, so output with no match leaves ret at 0.
			if (prov[0].equals(out)) 
				// there is not '|' string found in out variable
				continue;
			provides = prov[0];
			provVersion = prov[1];
			debug("Found provides " + provides + " with version: " + provVersion);
			// Without a version check, the first name|version line is enough.
			if (!checkVersion) {
			  ret = 1;
			  break;
			}
			// Versions are compared segment by segment, see compareVersions
			if (reqOper.equals(">=")) {
				// A result of <= 0 means the provided version sorts at or after the required one,
				// e.g. required "1.9" against provided "1.10".
				if (compareVersions(reqVer, provVersion) <= 0) {
					ret = 1;
					break;
				}
			} else
				if (reqOper.equals(">")) {
				if (compareVersions(reqVer, provVersion) < 0) {
					ret = 1;
					break;
				}
			} else
				if (reqOper.equals("=>")) {
				// "=>" is handled the same as ">=", and "=<" the same as "<=".
				if (compareVersions(reqVer, provVersion) <= 0) {
					ret = 1;
					break;
				}
			} else
				if (reqOper.equals("=<")) {
				if (compareVersions(reqVer, provVersion) >= 0) {
					ret = 1;
					break;
				}
			} else
				if (reqOper.equals("<=")) {
				if (compareVersions(reqVer, provVersion) >= 0) {
					ret = 1;
					break;
				}
			} else
				if (reqOper.equals("<")) {
				if (compareVersions(reqVer, provVersion) > 0) {
					ret = 1;
					break;
				}
			} else
				if (reqOper.equals("=")) {
				// An operator not listed here never matches, so the result stays 0.
				if (reqVer.equals(provVersion)) {
					ret = 1;
					break;
				}
			}
		}
		return ret;
	}

	public static void debug(String str) {
		if (debugFlag)
			System.err.println(str);
	}

	public static ArrayList<String> execGetStdout(String[] cmdline)
			throws IOException {
		ArrayList<String> result = new ArrayList<String>();
		Process p = Runtime.getRuntime().exec(cmdline);
		BufferedReader in = new BufferedReader(new InputStreamReader(p
				.getInputStream()));
		String s;
		try {
			// Only stdout is collected. The exit status of rpm is never checked.
			while ((s = in.readLine()) != null) {
				result.add(s);
			}
		} catch (java.io.IOException e) {
		} finally {
			in.close();
			p.destroy();
		}
		return result;
	}

	/**
	 * Compares two versions like compareTo, but segment by segment: runs of
	 * digits as numbers and runs of letters as text, so "1.10" is after "1.9".
	 */
	public static int compareVersions(String v1, String v2) {
		Matcher m1 = VERSION_SEGMENT.matcher(v1), m2 = VERSION_SEGMENT.matcher(v2);
		while (m1.find()) {
			if (!m2.find())
				return 1;
			String s1 = m1.group(), s2 = m2.group();
			boolean num1 = Character.isDigit(s1.charAt(0)), num2 = Character.isDigit(s2.charAt(0));
			// As in rpm, a numeric segment sorts after a text segment.
			int c = num1 != num2 ? (num1 ? 1 : -1) : num1 ? new BigInteger(s1)
			    .compareTo(new BigInteger(s2)) : s1.compareTo(s2);
			if (c != 0)
				return c;
		}
		return m2.find() ? -1 : 0;
	}

	static final Pattern VERSION_SEGMENT = Pattern.compile("\\d+|[a-zA-Z]+");

	/**
	 * Parses the output from 'rpm --showrc'. This method takes the output
	 * Arraylist. Each entry in the list corresponds to one line of the output
	 * from rpm --showrc. Each entry matching a rpmlib dependency is put into an
	 * Arraylist that is returned.
	 * 
	 * @param rpmLines the output lines of 'rpm --showrc'
	 * @return ArrayList containing String-objects. Each String-object formatted
	 *         as "rpmlib(name)|version".
	 */
	public static ArrayList<String> parseShowRc(ArrayList<String> rpmLines) {
		ArrayList<String> provides = new ArrayList<String>();
		Iterator<String> it = rpmLines.iterator();
		// Accepts only lines indented by four whitespace characters, such as "    rpmlib(X) =
		// 4.1". The result is rewritten as "rpmlib(X)|4.1" to match the --whatprovides format.
		Pattern p = Pattern.compile("\\s{4}(rpmlib\\(.+\\))\\s=\\s(.*)");
		while (it.hasNext()) {
			Matcher m = p.matcher(it.next());
			if (m.matches()) {
				provides.add(m.group(1) + "|" + m.group(2));
			}
		}
		return provides;
	}

	public static int rpmInit() {
		return 1;
	}

	public static void rpmDone() {
	}

	public static void setDebug(boolean flag) {
		rpmprovides.debugFlag = flag;
  }

}
