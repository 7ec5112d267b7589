import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Builds demo-pkg from its spec and installs it into the private rpm database
 * that HOME/.rpmmacros names; the build sets HOME for the tests.
 */
class RpmDb {
	private static boolean installed = false;

	static synchronized void install() throws Exception {
		if (installed)
			return;
		Path home = Files.createDirectories(Path.of(System.getenv("HOME")));
		Files.writeString(home.resolve(".rpmmacros"), "%_dbpath " + home + "/db\n%_topdir "
		    + home + "/build\n");
		run("rpm", "--initdb");
		run("rpmbuild", "-bb", "--quiet", "src/test/resources/demo-pkg.spec");
		run("rpm", "-i", "--nodeps", "--replacepkgs", home
		    + "/build/RPMS/noarch/demo-pkg-1.2-1.noarch.rpm");
		installed = true;
	}

	private static void run(String... cmdline) throws Exception {
		if (new ProcessBuilder(cmdline).inheritIO().start().waitFor() != 0)
			throw new IllegalStateException(String.join(" ", cmdline) + " failed");
	}
}
