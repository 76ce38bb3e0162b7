package com.alnolix.de.jlog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * <p>
 * The class <code>OneLineFormatter</code> defines a format used for logging
 * records which occupy one line and fulfill some standard parameters.
 * </p>
 * <p>
 * <pre>
 * X HH:mm:ss dd/MMM/yy sequence-number (Class method): Message
 * </pre>
 * </p>
 */
public class OneLineFormatter extends Formatter
{

    /** 
    * date this formatter used 
    */    
	Date date = new Date();

    /** 
    * formatter for dates
    */    
	private MessageFormat formatter;

    /** 
    * formatting arguments 
    */    
	private Object args[] = new Object[1];

	
	/**
	 * Constructs a formatter with fixed format.
	 */
	public OneLineFormatter()
	{
		formatter = new MessageFormat("{0,date,HH:mm:ss dd/MMM/yy}");
	}


	/**
	 * Formats a record. The format for a one line log record
	 * is:
	 * 
	 * <pre>
	 * X HH:mm:ss dd/MMM/yy seq (class method): message text
	 * 
	 * X = level character, see getLevelToChar
	 * </pre>
	 * 
	 * Messages longer than 100 characters are cut and marked with " [...]".
	 * 
	 * @param record LogRecord to be logged
	 * @return formatted representation of the record
	 */
	public synchronized String format(final LogRecord record)
	{

		final StringBuffer sb = new StringBuffer();

		/* LEVEL */
		sb.append(OneLineFormatter.getLevelToChar(record.getLevel()));
		sb.append(' ');

		/* DATE */
		date.setTime(record.getMillis());
		args[0] = date;
		StringBuffer text = new StringBuffer();
		formatter.format(args, text, null);
		sb.append(text.toString());
		sb.append(' ');

		/* SEQ-NR */
		sb.append(record.getSequenceNumber());
		sb.append(' ');

		/* CALLEE INFORMATION */
		sb.append('(');

		// set class start
		{
			String str = record.getSourceClassName();
			if (str == null)
			{
				str = record.getLoggerName();
			}
			sb.append(str.substring(str.lastIndexOf('.') + 1));
		}

		if (record.getSourceMethodName() != null)
		{
			sb.append(" ");
			sb.append(record.getSourceMethodName());
		}
		sb.append("): ");

		// message
		String str = compressString(formatMessage(record));

		if (str.length() > 100)
		{
			sb.append(str.substring(0, 100));
			sb.append(" [...]");
		} else
		{
			sb.append(str);
		}

		sb.append('\n');

		return sb.toString();
	}
	


	/**
	 * Joins the lines of a string with " / " to make it one line.
	 * 
	 * param in string (to be made one-line)
	 * return string made one-line
	 */
	private String compressString(final String string)
	{
		if (string == null)
		{
			return "null";
		}

		final BufferedReader reader = new BufferedReader(new StringReader(string));
		String tmp = string;
		StringBuffer buffer = new StringBuffer();

		String line = null;
		boolean initial = true;

		while (true)
		{
			
			/* read line, if not possible, return string */
			try	{
				line = reader.readLine();
			} catch (IOException ioe)	{
				break;
			}
		
			if (line == null)   {
				break;
			}

			line = line.replace('\n', ' ').replace('\r', ' ');
			line = line.trim();

			if (initial)  { 
				initial = false;
			} else  {
				buffer.append(" / ");
			}

			buffer.append(line);
			tmp = buffer.toString();
		}
		return tmp;
	}

	/**
	 * Summ up list of al possible log-levels:
	 * 
	 * <pre>
	 * Level.SEVERE = !
	 * Level.WARNING = ?
	 * CustomLevel.PROGRESS = %
	 * Level.INFO = [space]
	 * Level.CONFIG = . (dot)
	 * Level.FINE = 1 (one)
	 * Level.FINER = 2
	 * Level.FINEST = 3
	 * any other level = '*' (star)
	 * </pre>
	 * 
	 * <p>
	 * Details see also {@link java.util.logging.Level Logger Level}
	 * </p>
	 * 
	 * <bre>
	 * OFF         (Integer.MAX_VALUE)
	 * SEVERE
	 * WARNING
	 * INFO
	 * CONFIG
	 * FINE
	 * FINER
	 * FINEST
	 * ALL         (Integer.MIN_VALUE)
	 * </bre>
	 * 
	 * @param l the level of the loggin message
	 * @return a char representation for the level
	 */
	static public char getLevelToChar(final Level l)
	{
		int x;

		if (l == Level.SEVERE)
			x = '!';
		else if (l == Level.WARNING)
			x = '?';
		else if (l == CustomLevel.PROGRESS)
			x = '%';
		else if (l == Level.INFO)
			x = ' ';
		else if (l == Level.CONFIG)
			x = '.';
		else if (l == Level.FINE)
			x = '1';
		else if (l == Level.FINER)
			x = '2';
		else if (l == Level.FINEST)
			x = '3';

		else
			x = '*';

		return (char) x;
	}
}
