package com.alnolix.de.jbase;

/** An exception that indicates that certain parts of the code will not be reached anymore
  during code execution.<br>
  This exception should be used to document code regions that are assumed to be not executable:
  <br>
  Example:<br>
  <pre>
  switch(status) {
    case Constants.SWITCH_ON:       // Drop down ...
    case Constants.SWITCH_OFF: return true;
    default: throw new UnreachableCodeException("Switch status not in range");
    }
  </pre>
  When a certain switch element is not in the range of a certain enumeration type, then this exception
  is thrown, rather than handling the errornous case silently.<br>
  <br><br>
  SEE ALSO:<br><br>
  <ul>
  <li> General advice on programming with exceptions: {@link java.lang.Exception}
  <li> General advice on Error and Exception handling with JBase: {@link com.alnolix.de.jbase.JBaseException}
  </ul>
  <br>
  The methods of this class (except the constructors) are inherited from JBaseException.
*/
public class UnreachableCodeException extends JBaseException {
  public UnreachableCodeException() {}
  public UnreachableCodeException(String s) {
    super(s);
  }
  public UnreachableCodeException(Throwable cause) {
    super(cause);
  }
  public UnreachableCodeException(String s, Throwable cause) {
    super(s, cause);
  }
  /** A class hint for JBase exceptions.
      @return A generic string that describes the exception in a human readable form.
      @see com.alnolix.de.jbase.JBaseException#getHint()
      @see com.alnolix.de.jbase.JBaseException#getClassHint */
  protected String getClassHint() {
    return "Program bug: unreachable code reached";
  }
}
