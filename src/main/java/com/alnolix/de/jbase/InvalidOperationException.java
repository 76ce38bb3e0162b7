package com.alnolix.de.jbase;

/** An exception that indicates that a certain operation is undefined or not feasible in a
  certain context.
    <br><br>
    SEE ALSO:<br><br>
    
    <ul>
    <li> General advice on programming with exceptions: {@link java.lang.Exception}
    <li> General advice on Error and Exception handling with JBase: {@link com.alnolix.de.jbase.JBaseException}
    </ul>
    <br>
    The methods of this class (except the constructors) are inherited from JBaseException.
 */
public class InvalidOperationException extends InternalException {

  public InvalidOperationException() {}
  public InvalidOperationException(String message) {
    super(message);
  }
  public InvalidOperationException(String message, Throwable cause) {
    super(message, cause);
  }
  public InvalidOperationException(Throwable cause) {
    super(cause);
  }
}
