/*
 * Runs ProvidesPage in a separate JVM against the installed demo package and checks that each
 * '|'-separated entry of its provides parameter comes back as one setProvides URL, in order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProvidesPageTest {
	@Test
	void reportsEachEntryToThePage() throws Exception {
		RpmDb.install();
		Process page = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
		    "target/classes", "ProvidesPage", "provides=demo-cap|demo-pkg >= 1.0|nothere")
		    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String out = new String(page.getInputStream().readAllBytes());
		assertEquals(0, page.waitFor());
		// Output before the first newline is ignored; demo-pkg's first argument joins name and
		// version, and nothere reports false.
		assertEquals("javascript:setProvides('demo-cap', 'true', 'demo-cap');\n"
		    + "javascript:setProvides('demo-pkg1.0', 'true', 'demo-pkg');\n"
		    + "javascript:setProvides('nothere', 'false', 'nothere');\n",
		    out.substring(out.indexOf('\n') + 1));
	}
}
