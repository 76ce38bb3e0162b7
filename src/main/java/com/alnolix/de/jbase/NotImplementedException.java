package com.alnolix.de.jbase;

/** 
An exception that indicates that a certain operation is not implemented.
<br><br>
SEE ALSO:<br>
<ul>
<li> General advice on programming with exceptions: {@link java.lang.Exception}
<li> General advice on Error and Exception handling with JBase: {@link com.alnolix.de.jbase.JBaseException}
</ul>
<br>
The methods of this class (except the constructors) are inherited from JBaseException.
*/
public class NotImplementedException extends JBaseException {
  public NotImplementedException() {}
	
  protected NotImplementedException(String s) {
    super(s);
  }
  protected NotImplementedException(String s, Throwable cause) {
    super(s, cause);
  }
  public NotImplementedException(Throwable cause) {
    super(cause);
  }
/** A class hint for JBase exceptions.
  @return A generic string that describes the exception in a human readable form.
  @see com.alnolix.de.jbase.JBaseException#getHint()
  @see com.alnolix.de.jbase.JBaseException#getClassHint */
  protected String getClassHint() {
    return "This functionality is not implemented";
  }
}
