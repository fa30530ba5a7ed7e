package com.draranix.api;

/**
 * Description:
 *        This is a listener interface which can be used to fetch the status of Draranix initialization
 */
public interface InitializationListener {


  /**
   * A list of NsInitializationStatus
   */
  public enum NsConnectionState {
    /**
     * CONNECTING is reported before any config fetch. REQUEST_TO_INITIALIZE is set after a failed
     * config fetch or a cleared registration, so initialize can be called again.
     */
    REQUEST_TO_INITIALIZE, CONNECTING, CONNECTED
    // REQUEST_TO_INITIALIZE is set to allow for a new initialization request coming from the app
  }

  /**
   * Called when Draranix initialization failed.
   * may be triggered if Draranix servers failed
   */
  void nsInitializationFailed(String message);

  /**
   * Called when Draranix initialization status changed
   * @param state can be either CONNECTING, CONNECTED or REQUEST_TO_INITIALIZE
   * CONNECTED notifies app that Draranix can be accessed successfully
   */
  void nsInitializationStatus(NsConnectionState state);

}
