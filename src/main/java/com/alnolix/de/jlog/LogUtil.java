package com.alnolix.de.jlog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * The <code>LogUtil</code> class contains some static logging methods.
 * You may with to encapsulate java.util.logging's Logger and provide
 * your own level and channel properties.
 * </p>
 */
public class LogUtil
{


    /**
     * Read once at class load; used between dump rows instead of a hard-coded newline.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    public static String getLineSeparator(){
        return LINE_SEPARATOR;
    }

    public static void progress(final Logger logger, final String name, final String message)
    {
        logger.log(CustomLevel.PROGRESS, "(progress for " + name + "): " + message);
    }


	public static void logp(Logger logger, Level level,  String sourceClass, String sourceMethod,
		byte[] data, int offset, int len) {

		String dumpString;

		// A null buffer is logged as a placeholder. A bad offset or len is not an error: it is
		// logged as the text "null".
		if (data == null) {
			dumpString = "data is null!";
		} else {
			dumpString = getDumpString(data, offset, len);
		}

		logger.logp(level, sourceClass, sourceMethod, dumpString);
	}

        public static void logp(Logger logger, Level level, String sourceClass, String sourceMethod,
                String message, byte[] data)
        {

                if (data != null) {
                        logp(logger, level, sourceClass, sourceMethod, message, data, 0, data.length);
                } else {
                        // Null data is still passed on, so the eight-argument overload logs its
                        // placeholder; in that case the message text is not logged.
                        logp(logger, level, sourceClass, sourceMethod, message, data, 0, 0);
                }
        }

	public static void logp(Logger logger, Level level,  
								String sourceClass, String sourceMethod,
								String message,
								byte[] data, int offset, int len) {

		String dumpString;

		if (data == null) {
			dumpString = "data is null!";
		} else {
			dumpString = new StringBuffer().append(message).append(": ").append(getDumpString(data, offset, len)).toString();
		}

		logger.logp(level, sourceClass, sourceMethod, dumpString);
	}

	public static void throwing(Logger logger, String sourceClass, String sourceMethod, Throwable t) {
		// With no logger, the stack trace goes to standard error and the notice to standard
		// output.
		if (logger == null) {
			t.printStackTrace();
			System.out.println("Error! Called LogUtil with logger==null!");
		} else {
			// The one-line summary goes out at WARNING, the full trace only at FINEST, then the
			// standard throwing record at FINER.
			logger.logp(Level.WARNING, sourceClass, sourceMethod, t.toString());
			logger.logp(Level.FINEST,  sourceClass, sourceMethod, getStackTrace(t));
			logger.throwing(sourceClass, sourceMethod, t);
		}
	}

    public static String getStackTrace(final Throwable throwable)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }
    
    private static String getDumpString(final byte[] data, final int offsetBase, final int lengthBase)    {
    	return LogUtil.getBinaryToHexStr(data, offsetBase, lengthBase);    	
   	}

	/**
	 * getter for hex string of binary data
	 */
	public static String getBinaryToHexStr(byte[] buffer) {
		// buffer must not be null: buffer.length is read before any range check.
		return  getBinaryToHexStr(buffer, 0, buffer.length);
	}

	/**
	 * getter for hex string of binary data
	 *
	 * @param buffer byte buffer
	 * @param offset offset into buffer
	 * @param len length of buffer portion
	 * @return string hex dump
	 */
	public static String getBinaryToHexStr(byte[] buffer, int offset,  int len) {
		char[] binary = getBinaryToHex(buffer, offset, len);
		return (binary != null) ? new String(binary) : "null";
	}


	/**
	 * getter for hex dump of binary data
	 *
	 * @param buffer byte buffer
	 * @param offset offset into buffer
	 * @param len length of buffer portion
	 * @return string hex dump
	 */
	public static String getBinaryToHexDump(byte[] buffer, int offset, int len) 
	{
		// Offset labels have four hex digits, so longer buffers would wrap the labels; indexes up
		// to 65534 still fit.
		if (len > 65535) {
			return "dump skipped, buffer too big: "+len;				
		}

		if (!isLenOk(buffer, offset, len)) { 
			return "dump skipped, wrong buffer parameters";
		}


		StringBuffer dumpBuf = new StringBuffer();
		StringBuffer ascBuf  = new StringBuffer();
	
		// i counts from 1, so i-1 is the byte index within the slice.
		for (int i=1;i<=len;i++) {
			int j = buffer[offset + i-1];
			// Bytes are signed; the mask gives 0..255, e.g. -1 becomes 0xff.
			j = j & 0xff;

			if ((i-1)==0)  dumpBuf.append(getLineSeparator());
			if (((i-1) % 16) == 0) {
				// Row label from the high and low byte of the offset, lowercase, e.g. offset 0x1a0
				// gives "[01a0] ". Data bytes stay uppercase.
				dumpBuf.append("[").append(LogUtil.getByteToHexStr(
												(i-1)>>8).toLowerCase()).append(
												LogUtil.getByteToHexStr(
												(i-1)).toLowerCase()).append("]").append(" ");
				ascBuf.setLength(0);
				ascBuf.append("[");
			}

			// A ": " gap splits each 16-byte row after its eighth byte; the ASCII column gets a
			// matching space.
			if ( ((i-1) % 16)==8)  { dumpBuf.append(": "); ascBuf.append(" "); }

			dumpBuf.append(LogUtil.getByteToHexStr(j)).append(" ");
			// Only 0x21..0x7e are shown, without '[' and ']' because those bracket the ASCII
			// column; space and control bytes show as '.'.
			if ((j>0x20)  &&  (j<0x7f)  &&  (j!=0x5b)  &&  (j!=0x5d)) {
				ascBuf.append(Character.toString((char)j));
			} else {
				ascBuf.append(".");
			}
	
			// Pads a short last row with three spaces per missing byte, plus two at the midpoint,
			// so the ASCII column lines up. E.g. len 5 gives 11 blanks.
			if ((i==len) && ((i % 16) != 0)) {
				int blanks = 16 - (i % 16);
				
				for (int k=0;k<blanks;k++) { 
					if ((blanks - k) == 8) { dumpBuf.append("  "); ascBuf.append(" "); }
					dumpBuf.append("  ").append(" ");
					ascBuf.append(" ");
				}
			}

			if (((i % 16) == 0) || (i == len)) {
				dumpBuf.append(" ").append(ascBuf).append("]");
				// The first row is preceded by a line separator; no separator follows the last
				// row.
				if (i!=len) dumpBuf.append(getLineSeparator());
			}
		}
		
		return dumpBuf.toString();
	}


	/**
	* Hex string of the remaining bytes of a ByteBuffer; the buffer position is left unchanged.
	*
	* @param buffer ByteBuffer to logged
	* @return String containing formated data according to bytes in buffer
	*/
	public static String getBinaryToHexStr(ByteBuffer buffer) {
		byte[] data = new byte[buffer.limit() - buffer.position()];
		int oldpos = buffer.position();
		buffer.get(data);
		buffer.position(oldpos);
		return getBinaryToHexStr(data, 0, data.length);
	}


	/**
	* Convert int to hex string
	*
	* @param data integer to convert
	* @return formatted string representation of hex dump
	*/
	public static String getIntToHexStr(int data) {
		// Only the low 16 bits are printed, e.g. 0x12345 gives "2345".
		String hex0 =  getByteToHexStr((data>>8) & 0xff);
		String hex1 =  getByteToHexStr(data & 0xff);
		return new StringBuffer().append(hex0).append(hex1).toString();
	}


	/**
	*
	* Convert byte to hex string
	*
	* @param i integer to convert
	* @return formatted string representation of hex dump
	*/
	public static String getByteToHexStr(int i) {
		// The cast keeps only the low 8 bits, e.g. 0x1a5 gives "A5".
		return getByteToHexStr((byte)i);
	}


	/**
	* Convert byte to hex string
	*
	* @param n byte to convert
	* @return formatted string representation of hex dump
	*/
	public static String getByteToHexStr(byte n) {
		char a[] = new char[2];
		// Masking before the shift drops the sign extension of negative bytes, e.g. (byte)0xF3
		// gives 'F' and '3'.
		a[0] = getNibbleToHex((n & 0xf0)>>4);
		a[1] = getNibbleToHex(n & 0x0f);

		return new String(a);
	}

	/**
	* Converts into string representation.
	*
	* @param buffer byte  buffer binary data
	* @param offset offset into buffer
	* @param size size of binary buffer
	* @return formatted string representation of hex dump
	*/
	public static char[] getBinaryToHex(byte[] buffer, int offset, int size)  {
		char[] buf = null;

		// An invalid range returns null rather than throwing.
		if (isLenOk(buffer, offset, size)) { 
			buf = new char[size*2];
	
			int j = 0;

			for (int i=0;i<size;i++) {
				byte data = buffer[offset + i];
				buf[j++] = getNibbleToHex((data & 0xf0) >> 4);
				buf[j++] = getNibbleToHex(data & 0x0f);		
			}
		}

		return buf;
	}

	private final static boolean isLenOk(byte [] buffer, int offset, int size) {
		// buffer must be non-null, offset non-negative, and the slice must end within the buffer.
		return ((buffer != null) && (offset >= 0) && ((offset+size) <= buffer.length));
	}


	/**
	 * Expects 0..15 and returns uppercase digits.
	 */
	public final static char getNibbleToHex(int data) {
		if (data <= 9) {
			return (char)('0' + (data));
		} else {
			return (char)('A' + (data - 0x0a));
		}
	}


	/**
	* get release directly from cvs string
	*
	* @param name Name from cvs
	* @return release substring
	*/

	public static String extractRelease(String name) {
		try {

			String prefix = "$Name: ";
			String postfix = " $";

			// Non-keyword input gets marker (1) or (2), telling which check failed.
			if ((name.length() < prefix.length())  ||  
						!name.substring(0, prefix.length()).equals(prefix)) {
				return "experimental/non-CVS(1)";
			}

			String postfix_actual =name.substring(name.length() - postfix.length());

			if ((postfix_actual.length() < postfix.length())  ||  
											!postfix_actual.equals(postfix)) {
				return "experimental/non-CVS(2)";
			}

			if (name.length() < 10) return "experimental"; // $Name:  $ == 10 chars

			// Strips the 7-character prefix and the 2-character postfix, e.g. "$Name: rel_2_1 $"
			// gives "rel_2_1".
			return  name.substring(7, name.length() - 2);

		}	catch (StringIndexOutOfBoundsException sibe)	{
			return "experimental:" + name.length() + "'" + name + "'";
		}
	}

}
