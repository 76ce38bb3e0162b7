package com.alnolix.de.jbase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
  A superclass for all JBase errors.
  It allows to attach an informational string to exceptions in order to store additional information.<br>
  This is particularly useful for string-based error messages like SQL parser errors.
  <br><br>
  SEE ALSO:<br>
  
   * <UL>
   * <li> General advice on programming with exceptions: {@link java.lang.Exception}
   * </UL>
*/
public abstract class JBaseException extends Exception {
  private MethodInfo methodInfo_;
  private String info_ = new String();
  private String hint_ = new String();
  protected JBaseException() {
    super();
    methodInfo_ = new MethodInfo(this);
  }
  protected JBaseException(String s) {
    super(s);
    methodInfo_ = new MethodInfo(this);
  }
  protected JBaseException(String s, Throwable cause) {
    super(s, cause);
    methodInfo_ = new MethodInfo(this);
  }
  protected JBaseException(Throwable cause) {
    super(cause);
    methodInfo_ = new MethodInfo(this);
  }
  /** Appends an informational string to this exception.<br>
      This is particularly useful for string-based error messages like SQL parser errors.
      @param info An informational string that contains additional information about the cause of this
      exception.
      @see #getInfo()
      @see #toString()
   */
  public void appendInfo(String info) {
    info_ = info_ + info;
  }
  /** Returns the hint of this exception.
      @return The hint as returned by {@link #getHint()}.
   */
  public String getMessage() {
    return getHint();
  }
  /** The default string representation of this exception object.<br>
      It consists of the class name, the special information of the subclass, the attached info,
      the constructor message (if not already contained) and the location where this exception was created.
     @return A string representation of this exception object.
     @see #getHint()
      */
  public String toString() {
  
    String s = super.toString() + appendSpecialToInfoStream(); 
    
    if (info_.length() > 0)
      s += ": " + info_;

    // Is there any information provided ?
    if (super.getMessage() != null && 
        super.getMessage().length() > 0 ) {
        //Append the constructor-specific message only if it is not already part of the toString
        if (super.toString().indexOf(super.getMessage()) == -1)
        s += "; " + super.getMessage();
    }
    

    MethodInfo methodInfo = getMethodInfo();
    s += " [thrown in `"
        + methodInfo.getMethodName()
        + "()"
        + "' at "
        + methodInfo.getFile()
        + ", line "
        + methodInfo.getLine()
        + "]";
    return  s;
  }
  /** Returns a description of this exception.<br>
  * The description is the hint set via {@code setHint}, or the class hint if none was set,
  * followed by the message given to the constructor in parentheses (if any).
  * @return A String description of this exception.
  * @see #toString()
      */
  public String getHint() {
    String s;
    // Is there an hint provided by a constructor ?
    if (hint_.length() == 0) {
      // Overwritten by subclasses; default to empty string
      s = getClassHint();
    }
    else 
      s = hint_;
   
    if (super.getMessage() != null && super.getMessage().length() > 0 )
      s += " (" + super.getMessage() + ")";

    return s;

}
/** Sets the hint for this expection. Should not be null. The hint can be empty.<br>
 *  An empty hint makes {@code getHint} fall back to the class hint.
    @param hint Holds the hint string.
 */

  void setHint(String hint) {
		hint_ = hint;
  }
 /** Returns the string that helps the user to understand what is wrong. Called by getHint().<br>
      * The returned String may be empty but should not be <b>null</b>.
   * @return A String that contains a user-friendly error description.
   * @see #getHint
      */

  protected String getClassHint() {
    return "";
  }
  /**
   Returns additional information that toString() appends right after the class name.
   By convention it starts with a colon, then a space, and then the additional text.
   
   @return A string of extra information. 
   @see #toString
  */
  protected String appendSpecialToInfoStream() {
  		return "";
  	}

  /** Returns the informational string previously attached to this exception as given 
      by {@code appendInfo()}.
      @return The informational string attached to this exception. In the case that {@code appendInfo()} has not been
      called yet an empty string is returned.
      @see #toString()
      @see #appendInfo(String)
  */
  public String getInfo() {
    return info_;
  }
  /** Returns the method info object for this exception instance. The method info contains information
      about the method where this exception was instantiated, unless it was replaced by overwriteMethodInfo().
      <br>
      A copy of the internally stored method info is returned.
      @return A <code>MethodInfo</code> object that contains the method name, the file name and 
      the line number of this instance.
      @see #overwriteMethodInfo(MethodInfo, StackTraceElement[], Logger)
      @see com.alnolix.de.jbase.MethodInfo
   */  
  public MethodInfo getMethodInfo() {
    return 
    new MethodInfo(methodInfo_.getFile(), 
                   methodInfo_.getLine(), 
                   methodInfo_.getMethodName());
  }
  /** 
      Sets the informational string.
      @see #appendInfo(String)
      @see #getInfo()
      @see #toString()
   */
  protected void setInfo(String infoStream ) {
    info_ = infoStream;
  }

  /** Provides the stack trace as String for this exception.<br>
      @return The stack trace as string.
      @see Throwable#printStackTrace()
   */

  public String getStackTraceString() {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    printStackTrace(pw);
    return sw.toString();
  }

  /**
   * Replaces the method info of this exception and puts the given stack trace in front of its own.
   *
   * @param theOrigMethodInfo The method info to use, ignored if <code>null</code>
   * @param origStackTraceElements The original stack trace using the StackTraceElement format
   * @param theLogger The logger to use for any problems with re-processing the stack trace
   */
  public void overwriteMethodInfo(MethodInfo theOrigMethodInfo,
                                  StackTraceElement[] origStackTraceElements,
                                  Logger theLogger) {
    if (theOrigMethodInfo != null)
      methodInfo_ = theOrigMethodInfo;
    else if (theLogger != null)
      theLogger.finer("methodInfo == null!");
    if (origStackTraceElements == null || origStackTraceElements.length == 0) {
      if (theLogger != null)
        theLogger.finer("innerStack == null!");
      return;
    }

    StackTraceElement[] newStack = StackTraceTool.appendStack(origStackTraceElements, getStackTrace(),
                                                     theLogger);
    if (newStack != null)
      setStackTrace(newStack);
    else if (theLogger != null)
      theLogger.finer("newStack == null!");
  }

}
