package com.alnolix.de.jbase;

/** An exception that indicates that a certain resource is not available.<br>
  The cause for this exception won't be explicitly mentioned as additional information.<br>
  <br>
  NOTE: the hint and the info text retrieve the resource name from the getResourceName() method.<br>

  @see com.alnolix.de.jbase.JBaseException
 */
public class ResourceNotAvailableException extends JBaseException {
  private String resourceName_;
  public ResourceNotAvailableException(String resourceName) {
    resourceName_=resourceName;
  }
  public ResourceNotAvailableException(Throwable cause, String resourceName) {
    super(cause);
    resourceName_=resourceName;
  }
  /**
   * Returns the name of the resource that was not available .
   * @return the name of the resource that was not available.
   */
  public String getResourceName() {
    return resourceName_;
  }

 /** A class hint for JBase exceptions.
      @return A String that contains a human readable form of the exception referring to the resource name.
      @see com.alnolix.de.jbase.JBaseException#getHint()
      @see com.alnolix.de.jbase.JBaseException#getClassHint */
  protected String getClassHint() {
    return "The resource `"
         + getResourceName() 
         + "' is not available";
  }
  protected String appendSpecialToInfoStream() {
    return ": Resource `"
         + getResourceName()
         + "' is not available";
  }
}
