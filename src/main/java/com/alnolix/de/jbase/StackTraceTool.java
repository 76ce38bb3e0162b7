package com.alnolix.de.jbase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * This class provides the means to parse and construct StackTraceElement objects without requiring access
 * to private constructors of StackTraceElement.  It relies on the serialization mechanism to
 * write/read instances of StackTraceElement to/from a byte stream.
 *
 */
public class StackTraceTool {
  /**
   * The static template used to create objects.  This object instance was created using the private
   * methodTemplate() defined below (within the nested class StackTraceElementTemplate).
   */
  private static StackTraceElement TEMPLATE;

  /**
   * The byte array for the above template (when it gets serialized)
   */
  private static byte[] TEMPLATE_BYTES;

  /**
   * The offset for the template's line number (WARNING!  Fragile hard-coded value that depends on
   * the serialized form of the template.  So don't change the way the template is created).
   */
  private static int LINE_NUMBER_OFFSET;

  static {
    try {
      // The template is serialized once and read back. The equality check confirms the bytes
      // round-trip before any copy of them is edited.
      TEMPLATE = StackTraceElementTemplate.methodTemplate();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(TEMPLATE);
        oos.close();
        TEMPLATE_BYTES = baos.toByteArray();
        ObjectInputStream ois =
                new ObjectInputStream(new ByteArrayInputStream(TEMPLATE_BYTES));
        Object reconstituted = ois.readObject();
        if (!TEMPLATE.equals(reconstituted))
          throw new IllegalStateException("Unable to verify template");
        // This must come after TEMPLATE_BYTES is set, because the offset is searched for in those
        // bytes.
        LINE_NUMBER_OFFSET = findLineNumberOffset();
    } catch (Throwable t) {
      // Any failure here leaves the class unusable, since every later call depends on these three
      // fields.
      throw new ExceptionInInitializerError(t);
    }
  }

  /**
   * Nobody can create instances of this class.
   */
  private StackTraceTool() {
  }

  /**
   * Create a new StackTraceElement with the provided attributes.  Use this method as a substitute for the
   * private StackTraceElement(String declaringClass, String methodName, String file, int line) constructor.
   *
   * @param className The className to use
   * @param fileName The fileName to use
   * @param lineNumber The lineNumber to use
   * @param methodName The methodName to use
   * @param useInternPoolForUniqueStrings Not used
   * @return The newly constructed StackTraceElement, or <code>null</code> if it could not be deserialized
   */
  public static StackTraceElement newStackTraceElement( String className, String fileName, int lineNumber,
                                                        String methodName, boolean useInternPoolForUniqueStrings) {
    // The line number is written in place, so this works on a copy. TEMPLATE_BYTES must stay
    // untouched for later calls.
    byte[] newBytes = new byte[TEMPLATE_BYTES.length];
    //Copy over all bytes exactly the same (except for the class name, file name, method name and line number)
    for (int i = 0; i < newBytes.length; i++) {
      newBytes[i] = TEMPLATE_BYTES[i];
    }
    //Put the line number in the right place
    replaceLineNumber(newBytes, lineNumber);
    //Search and replace UTFs with the class name, file name, method name
    byte[] replaced = replace(replace(replace(newBytes, TEMPLATE.getClassName(), className), TEMPLATE.getFileName(), fileName), TEMPLATE.getMethodName(), methodName);
    try {
      return (StackTraceElement)new ObjectInputStream(new ByteArrayInputStream(replaced)).readObject();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Appends the provided stacks into a single array.
   *
   * @return the combined array, or <code>null</code> if any element is null or lacks class name,
   * file name, line number or method name
   */
  public static StackTraceElement[] appendStack(StackTraceElement[] first,
                                                StackTraceElement[] second,
                                                Logger theLogger) {
    // Either array being null throws NullPointerException. A null logger only turns logging off.
    StackTraceElement[] newStack = new StackTraceElement[first.length + second.length];
    System.arraycopy(first, 0, newStack, 0, first.length);
    System.arraycopy(second, 0, newStack, first.length, second.length);
    String reason = null;
    // The loop stops at the first bad element. A line number of 0 counts as missing.
    for (int i = 0; i < newStack.length && reason == null; i++) {
      if (newStack[i] == null)
        reason = "new[" + i + "] == null";
      else if (newStack[i].getClassName() == null)
        reason = "new[" + i + "].getClassName() == null";
      else if (newStack[i].getFileName() == null)
        reason = "new[" + i + "].getFileName() == null";
      else if (newStack[i].getLineNumber() == 0)
        reason = "new[" + i + "].getLineNumber() == 0";
      else if (newStack[i].getMethodName() == null)
        reason = "new[" + i + "].getMethodName() == null";
      if (theLogger != null && reason != null)
        theLogger.finer("Error[" + i + "]: " + reason);
    }
    return reason == null ? newStack : null;
  }

  /**
   * Parses the provided string that was FORMATTED using Throwable.printStackTrace() and returns
   * the results as a collection of StackTraceElement objects.  The string is always parsed from
   * top to bottom; frames that cannot be parsed completely are skipped.
   *
   * @param theStackTraceString The printStackTrace()-like string to parse
   * @param theLogger The logger to use for logging information or <code>null</code> if no logging
   * is to be done
   * @return The array of StackTraceElement objects or <code>null</code> if no stack trace elements
   * could be parsed
   */
  public static StackTraceElement[] parseStackTraceString(String theStackTraceString,
                                                          Logger theLogger) {
    if (theStackTraceString == null)
      return null;
    final Vector newStack = new Vector();
    final String[] lines = theStackTraceString.split("\n");
    for (int i = 0; i < lines.length; i++) {
      // trim also strips the leading tab and a trailing '\r' left by CRLF input.
      final String line = lines[i].trim();
      if (line.startsWith("at ")) {
        final String rawFrame = line.replaceFirst("^at ", "");
        String className = "";
        String methodName = "";
        String fileName = "";
        int lineNumber = 0;
        // Native and unknown frames have no ":line". Rewriting them as name:1 yields three tokens
        // and a positive line, so they are kept.
        final String frame = rawFrame.replaceFirst("Native Method", "NativeCode:1").
                replaceFirst("Unknown Source", "UnknownSource:1");
        // For example, "a.B.m(B.java:12)" gives "a.B.m", "B.java" and "12". split drops the
        // trailing empty piece after ")".
        final String[] tokens = frame.split("[(:)]");
        if (tokens.length == 3) {
          final String classAndMethod = tokens[0];
          final int lastDot = classAndMethod.lastIndexOf(".");

          // Plausibility check
          if (lastDot <= 1 || lastDot >= classAndMethod.length()-1) {
            if (theLogger != null)
              theLogger.finer("c/m `" + classAndMethod + "': lastDot = " + lastDot);
          } else {
            try {
              className = classAndMethod.substring(0, lastDot);
              methodName = classAndMethod.substring(lastDot + 1, classAndMethod.length());
            } catch (IndexOutOfBoundsException indexOutOfBounds) {
              if (theLogger != null) {
                theLogger.finer("c/m `" + classAndMethod + "': " + indexOutOfBounds);
              }
            }
          }

          fileName = tokens[1];
          try {
            lineNumber = Integer.parseInt(tokens[2]);
          } catch (NumberFormatException nfe) {
            if (theLogger != null)
              theLogger.finer("LineNo `" + tokens[2] + "': " + nfe);
            lineNumber = 0;
          }

          if (theLogger != null)
            theLogger.finest("Got frame[" + i + "]: " + "cn = `" +
                                    className + "'" + ", mn = `" +
                                    methodName + "'" + ", fn = `" +
                                    fileName + "'" + ":" + lineNumber);

          // Frames with any empty name, a zero line or an unparsable line are left out rather than
          // stored partly filled.
          if (lineNumber > 0 && className.length() > 0 && methodName.length() > 0 && fileName.length() > 0) {
            newStack.add(newStackTraceElement(className, fileName, lineNumber, methodName, true));
          } else {
            // Don't add it
            if (theLogger != null)
              theLogger.finer("non verified after successful parsing of `" + frame + "'");
          }

        } else {
          if (theLogger != null)
            theLogger.finer("Tokenizing failed of `" + frame + "'");
        }
      } else if (theLogger != null)
        theLogger.finer("Skipping non-trace line `" + line + "'");
    }
    StackTraceElement[] newStackAsArray = null;
    if (newStack.size() > 0)
      newStackAsArray = (StackTraceElement[])newStack.toArray(new StackTraceElement[1]);
    return newStackAsArray;
  }

  /**
   * Modifies the provided array (the serialized representation of the StackTraceElement)'s line number.
   *
   * @param modifiableBytes The bytes to modify
   * @param lineNumber The new line number to use
   */
  private static void replaceLineNumber(byte[] modifiableBytes, int lineNumber) {
    // Only the low two bytes are written, and the upper two keep the template's values. Those are
    // zero while the template line is under 65536, so only 0..65535 reconstructs as given. For
    // example, 60000 is written as 0xEA, 0x60.
    modifiableBytes[LINE_NUMBER_OFFSET] = (byte)((lineNumber >> 8) & 255);
    modifiableBytes[LINE_NUMBER_OFFSET+1] = (byte)(lineNumber & 255);
  }

  /**
   * Replaces the specified UTF String's within the provided byte array with the new UTF and returns the newly
   * cloned array.
   *
   * @param originalSerializedBytes The original bytes array that is to be copied
   * @param original The UTF string that is to be replaced by the new UTF string
   * @param replacement The replacement UTF string
   * @return a fresh, newly cloned array that has had the replacement take place.
   */
  private static byte[] replace(byte[] originalSerializedBytes, String original, String replacement) {
    // getUTF adds the two-byte length prefix, the same form the object stream uses for strings.
    int startOfOriginal = startOf(originalSerializedBytes, getUTF(original));
    if (startOfOriginal < 0) {
      dumpBytes(originalSerializedBytes);
      throw new IllegalStateException(original + " not found in " + new String(originalSerializedBytes));
    }
    if (!(startOfOriginal + sizeOf(original) <= originalSerializedBytes.length)) {
      dumpBytes(originalSerializedBytes);
      throw new IllegalStateException(startOfOriginal + " not found correctly.");
    }
    // This is negative when the replacement is shorter, and the array then shrinks.
    int differenceInSize = sizeOf(replacement) - sizeOf(original);
    byte[] newBytes = new byte[originalSerializedBytes.length + differenceInSize];
    int offset = 0;
    for (int i = 0; i < startOfOriginal; i++) {
      newBytes[offset++] = originalSerializedBytes[i];
    }
    for (int i = 0; i < sizeOf(replacement); i++) {
      newBytes[offset++] = getUTF(replacement)[i];
    }
    for (int i = startOfOriginal + sizeOf(original); i < originalSerializedBytes.length; i++) {
      newBytes[offset++] = originalSerializedBytes[i];
    }
    return newBytes;
  }

  private static void dumpBytes(byte[] originalSerializedBytes) {
  }

  /**
   * Finds the start of the subBytes within the array and returns the offset where it starts.
   *
   * @param originalBytes The bytes to search for subBytes inside of
   * @param subBytesThatAreNeededInOrder The bytes that are to be found in the originalBytes parameter
   * @return the offset where the subBytes start (<b>-1</b> if not found).
   */
  private static int startOf(byte[] originalBytes, byte[] subBytesThatAreNeededInOrder) {
    int offsetInWholeArray = 0;
    int offsetInSubArray = 0;
    while (offsetInWholeArray < originalBytes.length) {
      // The needle is never empty, since getUTF output always holds at least the length prefix.
      if (originalBytes[offsetInWholeArray] == subBytesThatAreNeededInOrder[offsetInSubArray]) {
        offsetInWholeArray++;
        offsetInSubArray++;
        if (offsetInSubArray >= subBytesThatAreNeededInOrder.length)
          return offsetInWholeArray - subBytesThatAreNeededInOrder.length;
      } else {
        offsetInWholeArray++;
        offsetInSubArray = 0;
      }
    }
    return -1;
  }

  /**
   * Gets the size of the UTF String when serialized
   */
  private static int sizeOf(String utf) {
    return getUTF(utf).length;
  }

  /**
   * Serializes the provided string into a UTF-encoded byte array and returns that array.
   */
  private static byte[] getUTF(String str) {
    try {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    // writeUTF throws when the encoded string exceeds 65535 bytes. That escapes
    // newStackTraceElement as a RuntimeException, because the replacements run outside its try.
    dos.writeUTF(str);
    dos.close();
    return bos.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static int findLineNumberOffset() {
    // the template's line number is a big-endian int in TEMPLATE_BYTES; point at its two low bytes
    int line = TEMPLATE.getLineNumber();
    return startOf(TEMPLATE_BYTES, new byte[] {(byte)(line >> 24), (byte)(line >> 16), (byte)(line >> 8), (byte)line}) + 2;
  }

  /**
   * Worker class that supplies the stack frame used as TEMPLATE
   */
  private final static class StackTraceElementTemplate {
    private static StackTraceElement methodTemplate() {
      // Element 0 is this method's own frame, so the template's class, file and method names and
      // its line number are fixed by where this statement sits. Moving or renaming it changes
      // TEMPLATE_BYTES and every offset found in them.
      return new Throwable().getStackTrace()[0];
    }
  }


  public static void main(String[] args) {
    dumpBytes(TEMPLATE_BYTES);
    System.out.println(newStackTraceElement("ClassName", "FileName.java", 42, "methodName", true));
    System.out.println(newStackTraceElement("X", "Y", 0, "Z", true));
    String tooLong = "ReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyLong";
    System.out.println("5");
    // This exercises names far longer than the template's and a line number near the two-byte
    // limit.
    System.out.println(newStackTraceElement(tooLong + "X", tooLong + "Y", 60000, tooLong + "Z", true));
  }
}
