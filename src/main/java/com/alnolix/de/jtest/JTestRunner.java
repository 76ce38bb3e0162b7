/*
 * Runs the JUnit TestCase classes named on the command line as one suite and turns the outcome
 * into a process exit code. doMain parses options and class names, adding each class to this
 * runner itself, then calls configureLogging, runTests and report in that order. The flags debug_,
 * verbose_ and stop_ are set only during parsing and are read later: by configureLogging for log
 * levels, by runTests to pick the progress listener, by report for how much it prints, and by the
 * runTest override to halt after the first problem. All logging goes through one named logger
 * whose records reach the text and XML files via handlers on the root logger.
 */
package com.alnolix.de.jtest;

import com.alnolix.de.jlog.LogUtil;

import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestFailure;
import junit.framework.TestListener;
import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * This is an automated test runner that can be used as class, from another
 * class or by calling this class's main routine to run a set of test suites,
 * that is all junit.framework.TestCase based classes.
 *
 * In contrast to the textui.TestRunner or the junit.framework.TestSuite,
 * this class
 * <UL>
 *   <LI>Logs more information; the test progress is also printed
 *       to System.out</LI>
 *   <LI>Two Logger outputs are generated:
 *       -  Simple log file, not specially formated
 *       -  XML Log file</LI>
 *   <LI>The logger config (logging levels, output files) may be
 *        configured in configureLogging()</LI>
 *   <LI>Performs testing (as usual), then prints a test report listing
 *       the test cases that failed.</LI>
 *   <LI>Returns a value != 0 if any test failed or had an error. If the
 *       test succeeded, then the main routine returns a value of 0.</LI>
 * </UL>
 *
 * The relation of this class's main routine to doMain() is the same as for
 * System.exit and the JVM.
 *
 * @see java.util.logging.Logger
 */
public class JTestRunner extends TestSuite {
    public static void main(String[] args) {
        // doMain returns 1 for a usage error, otherwise report's bitmask: 0 when all passed, 0x2
        // for failures, 0x4 for errors or construction errors, so for example 6 means both.
        System.exit(new JTestRunner().doMain(args));
    }

    /**
     * Main routine: scan args, run tests, report test summary
     */
    public int doMain(String[] args) {
        if (args.length == 0) {
            usage();
            return 1;
        }

        Date startDate = new Date();
        println("Starting test at " + startDate);

        // Tests are added to this runner, so its runTest override is what runs each test.
        TestSuite suite = this;
        Vector constructionErrors = new Vector();
        println("Constructing suite:");
        for (int argc = 0; argc < args.length; argc++) {
            String argv = args[argc];
            // Options and class names may be mixed in any order, because no test runs until the
            // whole loop has finished and every flag is set.
            if (argv.startsWith("--")) {
                if (argv.compareTo("--debug") == 0) {
                    println("    Setting debug mode");
                    debug_ = true;
                } else if (argv.compareTo("--verbose") == 0) {
                    println("    Setting verbose mode");
                    verbose_ = true;
                } else if (argv.compareTo("--stop") == 0) {
                    println("    Will stop on first error");
                    stop_ = true;
                } else {
                    println("** JTestRunner: Invalid command line option: "
                      + argv);
                    usage();
                    return 1;
                }
            } else {
                try {
                    println("    Adding test suite " + argv);
                    suite.addTestSuite(Class.forName(argv));
                } catch (Exception e) {
                    constructionErrors.addElement("Class " + argv + " not found!");
                }
            }
        }

        // Must follow argument parsing because the root level depends on debug_ and verbose_; its
        // false result on an IOException is ignored and tests still run with console output only.
        configureLogging();

        int ret = report(constructionErrors,
          runTests(suite, constructionErrors));
        Date endDate = new Date();

        // Integer division truncates, so a run of 1999 ms is reported as 1 second.
        long deltaTime = (endDate.getTime() - startDate.getTime()) / 1000;
        println("Ending test at " + endDate
          + ". Test ran " + deltaTime + " seconds.");

        return (ret);
    }

    /**
     * Run the suite, make sure reporters are added for the desired
     * behaviour.
     */
    public TestResult runTests(TestSuite suite, Vector constructionErrors) {
        TestResult result = new TestResult();

        // Only with neither flag set is the one-character-per-test reporter used; either flag
        // selects the one-line-per-test reporter.
        if (!debug_ && !verbose_) {
            result.addListener(getMinimalReporter());
        } else {
            println();
            result.addListener(getVerboseReporter());
        }

        print("Running suite: ");
        // The minimal reporter's characters continue on the "Running suite: " line, while verbose
        // lines start on a fresh one.
        if (debug_ || verbose_) {
            println();
        }
        suite.run(result);
        println();

        return (result);
    }
    
    public void run(TestResult result) {
        super.run(result);
        return;
    }
    
    public void runTest(Test test, TestResult result) {
        getLogger().finest("Running test " + test);
        // Problem count before the test, so the code below can tell whether this particular test
        // added a failure or error.
        int problems = result.failureCount() + result.errorCount();
        super.runTest(test, result);

        // wasSuccessful covers the whole result so far; result.stop() sets the flag that the
        // suite's run loop checks before starting the next test.
        if (!result.wasSuccessful() && stop_) {
            println("  ** non successful test: " + test);
            println("  ** STOP.");

            result.stop();
        } else {
            // Logs only when this test raised the count, e.g. 2 problems before and 3 after.
            if (result.failureCount() + result.errorCount() > problems) {
                getLogger().fine("failed test " + test);
            }
        }

        return;
    }


    /**
     * Confiure this JTest filehandler output, verbose/debug behaviour
     */
    protected boolean configureLogging() {
        boolean ret;

        try {
            // Relative names, so both log files are created in the current working directory.
            String xmlLogName  = "jtest.xml.log";
            String textLogName = "jtest.log";
            println("Will log to: " + textLogName + " and " + xmlLogName);

            java.util.logging.FileHandler jtesterFileTextHandler =
              new java.util.logging.FileHandler(textLogName);
            java.util.logging.FileHandler jtesterFileXmlHandler =
              new java.util.logging.FileHandler(xmlLogName);
        
            jtesterFileTextHandler.setFormatter(
              new java.util.logging.SimpleFormatter());
            jtesterFileXmlHandler.setFormatter(
              new java.util.logging.XMLFormatter());

            jtesterFileTextHandler.setLevel(java.util.logging.Level.ALL);
            jtesterFileXmlHandler.setLevel(java.util.logging.Level.ALL);
            
            // The handlers accept ALL, so the root level is the filter: ALL for debug, FINER for
            // verbose, FINE otherwise.
            if (debug_) {
                java.util.logging.Logger.getLogger("")
                  .setLevel(java.util.logging.Level.ALL);
            } else if (verbose_) {
                java.util.logging.Logger.getLogger("")
                  .setLevel(java.util.logging.Level.FINER);
            } else {
                java.util.logging.Logger.getLogger("")
                  .setLevel(java.util.logging.Level.FINE);
            }

            // Handlers go on the root logger so records from any logger that passes them to its
            // parents, including this runner's named logger, reach both files.
            java.util.logging.Logger.getLogger("")
              .addHandler(jtesterFileTextHandler);
            java.util.logging.Logger.getLogger("")
              .addHandler(jtesterFileXmlHandler);
            
            // These probe records show in the files which level is in effect; at the default FINE
            // only the last one appears.
            getLogger().finest("JTest DEBUG logging (finest)");
            getLogger().finer("JTest VERBOSE logging (finer)");
            getLogger().fine("JTest Always in file (fine)");
            
            ret = true;
        } catch (java.io.IOException ioe) {
            println("IOException while creating FileHandler: "
              + ioe.toString());
            ret = false;
        }

        return (ret);
    }

    /**
     * Report test results in one unifyed routine
     */
    private int report(Vector constructionErrors, TestResult mainTestResult) {
        int totalRunCount = mainTestResult.runCount();
        int totalFailureCount = mainTestResult.failureCount();
        int totalErrorCount = mainTestResult.errorCount();

        boolean wasSuccessful = mainTestResult.wasSuccessful();

        // Construction errors are not part of the TestResult, so success has to be overridden
        // here.
        if (constructionErrors.size() > 0) {
            wasSuccessful = false;
        }
        
        String okText = wasSuccessful ? "OK." : "FAILED!";

        println("===============================");
        println("Ran " + totalRunCount + " test(s). Status: " + okText);

        report("Constructor errors",
          constructionErrors.elements(), verbose_ || debug_);
        report("Errors",
          mainTestResult.errors(), verbose_ || debug_);
        report("Failures",
          mainTestResult.failures(), debug_);

        println("===============================");
        // The ok count is derived, e.g. 10 run, 2 failed, 1 error gives 7 ok.
        println("Summary: " + okText
          + " (" + totalRunCount + " total. "
          + (totalRunCount - totalFailureCount - totalErrorCount) + " ok. "
          + totalFailureCount + " failed, " + totalErrorCount + " error) "
          + (constructionErrors.size() > 0 ? (constructionErrors.size()
            + " construction error(s)!") : ""));
        println();
        
        int ret = 0;
        // Each problem kind sets its own bit, so the exit code tells failures (0x2) from errors
        // (0x4); neither bit can produce doMain's usage code 1.
        if (totalFailureCount > 0) {
            ret |= 0x2;
        }
        if (totalErrorCount > 0 || constructionErrors.size() > 0) {
            ret |= 0x4;
        }
        
        return (ret);
    }

    private void report(String type, java.util.Enumeration enumeration,
      boolean print) {
        // A null or empty enumeration prints nothing, not even the heading.
        if (enumeration != null && enumeration.hasMoreElements()) {
            getLogger().fine("   " + type + ":");
            println(type + ":");

            while (enumeration.hasMoreElements()) {
                Object listobj = enumeration.nextElement();

                println("    " + listobj);
                getLogger().fine("      " + listobj);
                
                // Only elements from the JUnit errors and failures lists carry a throwable;
                // construction-error strings are printed as they are.
                if (listobj instanceof TestFailure) {
                    TestFailure failure = (TestFailure)listobj;
                    getLogger()
                      .fine("      Stack: "
                      + LogUtil.getStackTrace(failure.thrownException()));
                }
            }
        }
        return;
    }

    private static void usage() {
        println();
        println("Usage: Test [options] <class1> ...");
        println("  Options:");
        println("  --verbose: Verbose logging and output");
        println("  --debug:   Debug logging");
        println("  --stop:    Stop on first error");
        println("Runs all classes passed as TestCase.");
        println();
    }

    private static void print(String s) {
        System.out.print(s);
    }
    private static void println(String s) {
        System.out.println(s);
    }
    private static void println() {
        println("");
    }

    /**
     * Minimal test reporter using '.' to indicate okay, 'F' for
     * failures and 'e' for errors.
     */
    private TestListener getMinimalReporter() {
        return (
          new TestListener() {
            // Set true in startTest and cleared by addError or addFailure, so endTest prints '.'
            // only for a test with no problem; a failing test shows just its 'F' or 'e'.
            private boolean testIsOk = false;

            public void addError(Test test, Throwable t) {
                testIsOk = false;
                print("e");
            }
            public void addFailure(Test test, AssertionFailedError t) {
                testIsOk = false;
                print("F");
            }
            public void endTest(Test test) {
                if (testIsOk) {
                    print(".");
                }
            }
            public void startTest(Test test) {
                testIsOk = true;
            }
          }
        );
    }

    /**
     * The JTest verbose reporter.
     * Prints one line per test telling whether it was okay, failed or
     * caught an exception.
     */
    private TestListener getVerboseReporter() {
        return (
          new TestListener() {
            // Same per-test flag as the minimal reporter: true at start, false after any error or
            // failure.
            private boolean testIsOk = false;

            public void startTest(Test test) {
                testIsOk = true;
            }
            public void addError(Test test, Throwable t) {
                testIsOk = false;
                getLogger().fine("Exception: " + test + ": " + t.toString()
                  + "(Stackdump will be included in report, see below)");
                // No line end here; endTest always finishes the line.
                print("exception: " + test + " caugth unexpected " + t.toString());
            }
            public void addFailure(Test test, AssertionFailedError t) {
                testIsOk = false;
                getLogger().fine("Failed:    " + test);
                print("failed:    " + test);
            }
    
            public void endTest(Test test) {
                if (testIsOk) {
                    getLogger().finer("okay:      " + test);
                    print("okay:      " + test);
                }
                
                // Runs for every test, so it also ends the line begun by addError or addFailure.
                println();
            }
    
            // Returns the same named logger as the outer getLogger, so verbose records reach the
            // same files.
            protected Logger getLogger() {
                return (Logger.getLogger("ingenico.de.jtest"));
            }
          }
        );
    }
    
    /**
     * Every message from this runner uses this one logger name, and the file handlers on the root
     * logger receive its records.
     */
    protected Logger getLogger() {
        return (Logger.getLogger("ingenico.de.jtest"));
    }
    

    /**
     * Off by default and set only by doMain's option parsing, so each must be set before runTests
     * or configureLogging reads it.
     */
    private boolean debug_ = false;
    private boolean verbose_ = false;
    private boolean stop_ = false;
}
