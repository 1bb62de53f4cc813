// Stand-in for the interfascia GUI library, which no registry serves. Written from the calls that
// SatelliteController makes: an event carries the message that actionPerformed reads.
package interfascia;

public class GUIEvent {

  Object source;
  String message;

  public GUIEvent(Object source, String message) {
    this.source = source;
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
