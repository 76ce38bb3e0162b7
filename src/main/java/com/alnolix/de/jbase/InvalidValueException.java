package com.alnolix.de.jbase;

/**
  An Exception that indicates that a certain argument is out of an allowed range or space.<br>
  It contains information about the name of the argument and its value.<br>
  <br><br>
  The getName() and getValue() method allow a subsequent user to trace the problem back to its
  origin.<br>
  Note that the toString() output contains the value, so make sure not to disclose too much information.
  <br><br>
  SEE ALSO:<br><br>
<ul>
    <li> General advice on programming with exceptions: {@link java.lang.Exception}
    <li> General advice on Error and Exception handling with JBase: {@link com.alnolix.de.jbase.JBaseException}
    </ul>
*/
public class InvalidValueException extends JBaseException {
  String name_;
  String value_;
  public InvalidValueException(String name, String value) {
    name_  = name;
    value_ = value;
  }
  public InvalidValueException(Throwable cause, String name, String value) {
    super(cause);
    name_  = name;
    value_ = value;
  }
  /** Returns the name of the value that was the target of the failed check.
      @return the name of the value that was the target of the failed check.
      @see #getValue()
   */
  public String getName() {
    return name_;
  }
  /** 
      Returns the textual representation of the failed value.<br>
      @return A string representing the actually supplied value for this exceptions.<br>
      @see #getName()
  */
  public String getValue() {
    return value_;
  }
  /** A class hint for JBase exceptions.
      @return A hint string that describes this exception in a human readable form.<br>
              In particular, the name of the failed value is described.
      @see com.alnolix.de.jbase.JBaseException#getHint()
      @see com.alnolix.de.jbase.JBaseException#getClassHint */
  protected String getClassHint() {
    return "Invalid value for `"+getName()+"'";
  }
  protected String appendSpecialToInfoStream() {
    return ": Invalid value `"
         + getValue()
         + "' for `"
         + getName()
         + "'";
  }
  
}
