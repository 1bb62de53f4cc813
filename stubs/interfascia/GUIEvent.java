// Stand-in for the interfascia GUI library, which no registry serves. Written from the calls that
// SatelliteController makes: an event carries the message that actionPerformed reads.
package interfascia;

public class GUIEvent {

  String message;

  public GUIEvent(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
