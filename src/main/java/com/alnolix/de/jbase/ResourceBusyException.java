package com.alnolix.de.jbase;

/** 
  An exception that indicates that a certain resource is busy.
  The cause for this exception won't be explicitly mentioned as additional information.
  In case of a ResourceBusyException a repeated tries could help.
  <br><br>
  NOTE: the hint and the info text retrieve the resource name from the getResourceName() method.<br>

  @see com.alnolix.de.jbase.ResourceNotAvailableException
 */
public class ResourceBusyException extends ResourceNotAvailableException {
  public ResourceBusyException(String resourceName) {
    super(resourceName);
  }
  public ResourceBusyException(Throwable cause, String resourceName) {
    super(cause, resourceName);
  }
/** A class hint for JBase exceptions.
      @return A generic string that contains a human readable form of the exception referring to the resource name.
      @see com.alnolix.de.jbase.JBaseException#getHint()
      @see com.alnolix.de.jbase.JBaseException#getClassHint */
  protected String getClassHint() {
    return "The resource `"
         + getResourceName() 
         + "' is busy";
  }
  protected String appendSpecialToInfoStream() {
    return ": Resource `"
         + getResourceName()
         + "' is busy";
  }


}
