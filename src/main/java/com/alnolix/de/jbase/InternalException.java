package com.alnolix.de.jbase;

/**
    <p>A superclass for all exceptions that indicate some kind of application-internal errors.</p>
    
    The methods and behaviour is inherited from JBaseException.<br><br>
    
    KNOWN SUBCLASSES:<br><br>
    
    <ul>
    <li> {@link InvalidOperationException} For those cases where a certain operation is undefined in a context.
    </ul>
    @see JBaseException
 */
public abstract class InternalException extends JBaseException {
  public InternalException() {}
  public InternalException(String s) {
    super(s);
  }
  public InternalException(Throwable cause) {
    super(cause);
  }
  public InternalException(String s, Throwable cause) {
    super(s, cause);
  }
  /** A class hint for JBase exceptions.
      @return A generic string that describes the exception in a human readable form.
      @see com.alnolix.de.jbase.JBaseException#getHint()
      @see com.alnolix.de.jbase.JBaseException#getClassHint */
  protected String getClassHint() {
    return "An internal error or program bug occured.";
  }
}
