/*
 * Tests rpmprovides against a private rpm database holding demo-pkg, installed once before all
 * tests: command-line output, each version operator, rpmlib features from showrc, and parsing
 * showrc into name|version entries.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class rpmprovidesTest {
	@BeforeAll
	static void installDemoPackage() throws Exception {
		RpmDb.install();
	}

	/**
	 * Restores System.out in finally even when main throws, then returns what main printed.
	 */
	private static String runMain(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			rpmprovides.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	// "nothere" also covers rpm's "no package provides" line, which has no '|' and is skipped.
	@Test
	void commandLineCheck() throws Exception {
		// Each query prints two lines, one with operator and version and one for the bare name.
		assertEquals("demo-cap >= 1.1 - OK\ndemo-cap - OK\n", runMain("demo-cap", ">=", "1.1"));
		assertEquals("nothere = 1 - NOTOK\nnothere - NOTOK\n", runMain("nothere", "=", "1"));
	}

	// demo-pkg is installed at version 1.2.
	@ParameterizedTest
	@CsvSource({ ">=,1.2,1", ">=,1.3,0", ">,1.1,1", ">,1.2,0", "=>,1.2,1", "=>,1.3,0",
	    "=<,1.2,1", "=<,1.1,0", "<=,1.2,1", "<=,1.1,0", "<,1.3,1", "<,1.2,0", "=,1.2,1",
	    "=,1.20,0", "~,1.2,0", ">=,1.10,0", "<,1.10,1" })
	void versionOperators(String oper, String version, int expected) throws Exception {
		// Versions compare per numeric segment, so 1.2 is below 1.10 and not equal to 1.20; => and
		// =< act as >= and <=, and ~ gives 0.
		assertEquals(expected, rpmprovides.rpmProvidesVersion("demo-pkg", oper, version));
	}

	@Test
	void rpmlibFeatureFromShowRc() throws Exception {
		// These expectations need FileCaps' showrc version to be at least 4.0 and below 5.0.
		assertEquals(1, rpmprovides.rpmProvidesVersion("rpmlib(FileCaps)", ">=", "4.0"));
		assertEquals(0, rpmprovides.rpmProvidesVersion("rpmlib(FileCaps)", ">=", "5.0"));
		assertEquals(0, rpmprovides.rpmProvidesVersion("rpmlib(NoSuchFeature)", ">=", "1.0"));
		assertEquals(0, rpmprovides.rpmProvides("rpmlib(NoSuchFeature)"));
	}

	@Test
	void parseShowRcKeepsRpmlibFeatures() {
		// Only the indented feature lines are kept; headings, blank and macro lines drop out.
		ArrayList<String> lines = new ArrayList<String>(List.of("ARCHITECTURE AND OS:",
		    "Features supported by rpmlib:", "    rpmlib(FileCaps) = 4.6.1-1",
		    "    rpmlib(PayloadIsXz) = 5.2-1", "", "-13: _dbpath\t%{_var}/lib/rpm"));
		assertEquals(List.of("rpmlib(FileCaps)|4.6.1-1", "rpmlib(PayloadIsXz)|5.2-1"),
		    rpmprovides.parseShowRc(lines));
	}
}
