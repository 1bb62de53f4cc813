// Stand-in for the interfascia GUI library, which no registry serves. It registers with the sketch,
// draws its components after each draw() and hands them the sketch's mouse and key events, unless
// it is hidden.
package interfascia;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class GUIController {

  PApplet parent;
  ArrayList<Widget> components = new ArrayList<Widget>();
  boolean visible = true;

  public GUIController(PApplet parent) {
    this.parent = parent;
    parent.registerMethod("draw", this);
    parent.registerMethod("mouseEvent", this);
    parent.registerMethod("keyEvent", this);
  }

  public void add(Widget component) {
    components.add(component);
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void draw() {
    if (!visible) {
      return;
    }
    parent.pushStyle();
    parent.noLights();
    parent.strokeWeight(1);
    parent.textSize(12);
    for (Widget component : components) {
      component.draw(parent);
    }
    parent.popStyle();
  }

  public void mouseEvent(MouseEvent e) {
    if (visible && e.getAction() == MouseEvent.PRESS) {
      for (Widget component : components) {
        component.mousePressed(e.getX(), e.getY());
      }
    }
  }

  public void keyEvent(KeyEvent e) {
    if (visible) {
      for (Widget component : components) {
        component.keyEvent(e);
      }
    }
  }
}
