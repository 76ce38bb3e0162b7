/*
 * Tests the base exception types and StackTraceTool. An exception carries a hint, a value text,
 * appended info and the method it was thrown in, and toString joins them in that order. A printed
 * stack trace is parsed back into frames, and a foreign stack can be put on top of an exception's
 * own frames. StackTraceTool.main is run with System.out swapped for a buffer, so its printed
 * frames can be checked.
 */
package com.alnolix.de.jbase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

public class JBaseTest extends TestCase {

    /**
     * The exception is built in its own method so that its recorded method is thrownHere rather
     * than the test method; its first stack frame then holds the line number that the expected
     * strings use.
     */
    static InvalidValueException thrownHere() {
        return new InvalidValueException("speed", "fast");
    }

    public void testExceptionsTellHintInfoAndWhereThrown() throws Exception {
        InvalidValueException e = thrownHere();
        e.appendInfo("first");
        // Info pieces are joined as given with no separator added, which is why the second piece
        // brings its own ", " and toString shows "first, second".
        e.appendInfo(", second");
        assertEquals("Invalid value for `speed'", e.getHint());
        // getMessage gives only the hint, not the longer text of toString.
        assertEquals(e.getHint(), e.getMessage());
        assertEquals("thrownHere", e.getMethodInfo().getMethodName());
        // The line number is read from the exception's own stack trace instead of being written
        // out, so moving code in this file keeps the expected strings right.
        assertEquals("JBaseTest.java:" + e.getStackTrace()[0].getLineNumber() + " `thrownHere()'", e.getMethodInfo().toString());
        assertEquals("com.alnolix.de.jbase.InvalidValueException: Invalid value for `speed': Invalid value `fast' for `speed'"
            + ": first, second [thrown in `thrownHere()' at JBaseTest.java, line " + e.getStackTrace()[0].getLineNumber() + "]",
            e.toString());

        UnreachableCodeException u = new UnreachableCodeException("invariant violated");
        assertEquals("Program bug: unreachable code reached (invariant violated)", u.getHint());
        // setHint replaces only the leading hint; the text given to the constructor stays in
        // parentheses after it, as the next assert shows.
        u.setHint("custom");
        assertEquals("custom (invariant violated)", u.getHint());
        assertTrue(u.getStackTraceString().startsWith("com.alnolix.de.jbase.UnreachableCodeException"));
        // A MethodInfo with no file and no method prints as "unknown.java:0".
        assertEquals("unknown.java:0", new MethodInfo(null, 0, null).toString());
    }

    public void testPrintedStackTraceIsParsedBack() throws Exception {
        Exception printed = new Exception("printed");
        // The text mixes a nested class, a plain frame, a module-prefixed native frame and a "...
        // 3 more" line; the three frames expected below show that the "... more" line is not
        // turned into a frame.
        String text = "java.lang.Exception: printed\n"
            + "\tat com.example.Outer$Inner.run(Outer.java:42)\n"
            + "\tat com.example.Main.main(Main.java:7)\n"
            + "\tat java.base/java.lang.Thread.sleep(Native Method)\n"
            + "\t... 3 more\n";
        StackTraceElement[] stack = StackTraceTool.parseStackTraceString(text, null);
        assertEquals(3, stack.length);
        assertEquals("com.example.Outer$Inner", stack[0].getClassName());
        assertEquals("run", stack[0].getMethodName());
        assertEquals("Outer.java", stack[0].getFileName());
        assertEquals(42, stack[0].getLineNumber());
        assertEquals("Main.java:7", stack[1].getFileName() + ":" + stack[1].getLineNumber());
        assertEquals("NativeCode:1", stack[2].getFileName() + ":" + stack[2].getLineNumber());

        // Round trip: the exception is created here, so the first frame parsed from its own
        // printed trace names this test class and method.
        StackTraceElement[] own = StackTraceTool.parseStackTraceString(new InvalidValueException("a", "b").getStackTraceString(), null);
        assertEquals(getClass().getName(), own[0].getClassName());
        assertEquals("testPrintedStackTraceIsParsedBack", own[0].getMethodName());
        // Text without any frame gives null, not an empty array.
        assertNull(StackTraceTool.parseStackTraceString("no frames here", null));
    }

    public void testStacksAreAppended() throws Exception {
        StackTraceElement[] origin = {StackTraceTool.newStackTraceElement("a.Remote", "Remote.java", 60000, "call", true)};
        InvalidOperationException e = new InvalidOperationException("local");
        int ownLength = e.getStackTrace().length;
        e.overwriteMethodInfo(new MethodInfo("Remote.java", 60000, "call"), origin, null);
        assertEquals(ownLength + 1, e.getStackTrace().length);
        assertEquals("a.Remote.call(Remote.java:60000)", e.getStackTrace()[0].toString());
        assertTrue(e.toString().endsWith("[thrown in `call()' at Remote.java, line 60000]"));
        // a frame without a line number is refused
        assertNull(StackTraceTool.appendStack(new StackTraceElement[] {StackTraceTool.newStackTraceElement("X", "Y", 0, "Z", true)}, origin, null));

        // System.out is swapped so the lines printed by main can be checked; the finally block
        // puts the real stream back even when main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            StackTraceTool.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().startsWith("ClassName.methodName(FileName.java:42)"));
        assertTrue(printed.toString(), printed.toString().trim().endsWith("LongZ(ReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyLongY:60000)"));
    }
}
