// Stand-in for the interfascia GUI library, which no registry serves. The part that the text field
// and the button share: a box on the screen and the listeners that its events go to.
package interfascia;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.KeyEvent;

abstract class Widget {

  String label;
  int x, y, width, height;
  ArrayList<Object> listeners = new ArrayList<Object>();

  Widget(String label, int x, int y, int width, int height) {
    this.label = label;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public void addActionListener(Object listener) {
    listeners.add(listener);
  }

  boolean contains(int px, int py) {
    return px >= x && px <= x + width && py >= y && py <= y + height;
  }

  // Each listener gets the event through its own actionPerformed(GUIEvent).
  void fireEvent(String message) {
    GUIEvent event = new GUIEvent(message);
    for (Object listener : listeners) {
      try {
        listener.getClass().getMethod("actionPerformed", GUIEvent.class).invoke(listener, event);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  abstract void draw(PApplet p);

  abstract void mousePressed(int px, int py);

  void keyEvent(KeyEvent e) {
  }
}
