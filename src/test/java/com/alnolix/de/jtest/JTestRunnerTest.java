/*
 * Runs JTestRunner as a separate java process in a fresh temporary folder, with the test class
 * path and an optional -D switch set to yes. It checks the exit code, the console output and the
 * log files written to that folder. The switches sample.fail and sample.error are expected to make
 * one of SampleCase's three tests fail or break. The cases cover success, failure, error, an
 * unknown class, no arguments and an unknown option.
 */
package com.alnolix.de.jtest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/** Starts JTestRunner as a user does: a java process in a working folder of its own. */
public class JTestRunnerTest extends TestCase {
    File dir_;
    String output_;

    protected void setUp() throws Exception {
        dir_ = Files.createTempDirectory("jtest").toFile();
    }

    protected void tearDown() {
        // listFiles is not recursive, so the folder is removed only if the runner left nothing but
        // plain files in it.
        for (File file : dir_.listFiles()) {
            file.delete();
        }
        dir_.delete();
    }

    int startRunner(String property, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        if (property != null) {
            command.add("-D" + property + "=yes");
        }
        command.add("com.alnolix.de.jtest.JTestRunner");
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir_).redirectErrorStream(true).start();
        // Reads all output before waitFor, so a full pipe cannot block the child; stderr is merged
        // into it.
        output_ = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    public void testPassingClassExitsZeroAndWritesItsLogs() throws Exception {
        assertEquals(output_, 0, startRunner(null, "com.alnolix.de.jtest.SampleCase"));
        assertTrue(output_, output_.indexOf("Running suite: ...") >= 0);
        assertTrue(output_, output_.indexOf("Summary: OK. (3 total. 3 ok. 0 failed, 0 error)") >= 0);
        // The runner writes a text log and an XML log into its working folder, which here is dir_.
        assertTrue(new File(dir_, "jtest.log").length() > 0);
        assertTrue(new String(Files.readAllBytes(new File(dir_, "jtest.xml.log").toPath())).indexOf("<record>") >= 0);
    }

    public void testFailuresErrorsAndBadArguments() throws Exception {
        // Exit code 2 comes with one failed test, 4 with an error or a construction error, and 1
        // with bad arguments.
        assertEquals(output_, 2, startRunner("sample.fail", "com.alnolix.de.jtest.SampleCase"));
        assertTrue(output_, output_.indexOf("Summary: FAILED! (3 total. 2 ok. 1 failed, 0 error)") >= 0);
        // --verbose adds a line per test, such as okay: and exception:.
        assertEquals(output_, 4, startRunner("sample.error", "--verbose", "com.alnolix.de.jtest.SampleCase"));
        assertTrue(output_, output_.indexOf("okay:      testPasses(com.alnolix.de.jtest.SampleCase)") >= 0);
        assertTrue(output_, output_.indexOf("exception: testBreaksOnRequest") >= 0);

        // An unknown class name counts as a construction error.
        assertEquals(output_, 4, startRunner(null, "no.such.Case"));
        assertTrue(output_, output_.indexOf("Class no.such.Case not found!") >= 0);
        assertTrue(output_, output_.indexOf("1 construction error(s)!") >= 0);

        assertEquals(output_, 1, startRunner(null));
        assertTrue(output_, output_.indexOf("Usage: Test [options] <class1> ...") >= 0);
        assertEquals(output_, 1, startRunner(null, "--fast", "com.alnolix.de.jtest.SampleCase"));
        assertTrue(output_, output_.indexOf("Invalid command line option: --fast") >= 0);
    }
}
