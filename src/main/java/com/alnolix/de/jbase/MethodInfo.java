package com.alnolix.de.jbase;

/**
 Contains information about a method.
 @see JBaseException
 
 */
public class MethodInfo {
  private String file_;
  private int line_;
  private String methodName_;
  public MethodInfo(String file, int line, String methodName)  {
    file_      = file;
    line_      = line;
    methodName_= methodName;
  }
  /** Takes the information from the top frame of the throwable's stack trace. */
  public MethodInfo(Throwable throwable) {
    super();
    file_       = "";
    line_       = 0;
    methodName_ = "";
    StackTraceElement[] stackTraceElements = throwable.getStackTrace();
    if (stackTraceElements.length > 0) {
      file_       = stackTraceElements[0].getFileName();
      line_       = stackTraceElements[0].getLineNumber();
      methodName_ = stackTraceElements[0].getMethodName();
    }
  }
  public String getFile() {
    return file_;
  }
  public int getLine() {
    return line_;
  }
  public String getMethodName() {
    return methodName_;
  }
  public String toString() {
    String s =  "";
    if (file_ != null &&
        file_.length() > 0) {
      s += file_;
  }
    else {
      // No information about the source file
      s += "unknown.java";
    }
    s += ":" + line_;
   if (methodName_ != null &&
       methodName_.length() > 0) {
     s += " `"+methodName_+"()"+"'";
   }
   return s;
  }
}
