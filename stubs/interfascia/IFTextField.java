// Stand-in for the interfascia GUI library, which no registry serves. A one-line text field: a click
// gives it the keyboard, printable characters go in at the cursor and Enter fires "Completed".
// LEFT, RIGHT and BACKSPACE are left to the sketch, which edits through the value and the cursor.
package interfascia;

import processing.core.PApplet;
import processing.event.KeyEvent;

public class IFTextField extends Widget {

  String value = "";
  int cursorPosition = 0;
  boolean focused = false;

  public IFTextField(String label, int x, int y, int width) {
    super(label, x, y, width, 21);
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
    cursorPosition = Math.min(cursorPosition, value.length());
  }

  public int getCursorPosition() {
    return cursorPosition;
  }

  public void setCursorPosition(int position) {
    cursorPosition = position;
  }

  void draw(PApplet p) {
    p.fill(255);
    p.textAlign(PApplet.RIGHT, PApplet.CENTER);
    p.text(label, x - 5, y + height / 2);
    p.stroke(focused ? 255 : 150);
    p.fill(30);
    p.rect(x, y, width, height);
    p.fill(255);
    p.textAlign(PApplet.LEFT, PApplet.CENTER);
    p.text(value, x + 4, y + height / 2);
    if (focused) {
      float cursorX = x + 4 + p.textWidth(value.substring(0, cursorPosition));
      p.line(cursorX, y + 3, cursorX, y + height - 3);
    }
  }

  void mousePressed(int px, int py) {
    focused = contains(px, py);
  }

  void keyEvent(KeyEvent e) {
    if (!focused) {
      return;
    }
    char key = e.getKey();
    if (e.getAction() == KeyEvent.PRESS && (key == PApplet.ENTER || key == PApplet.RETURN)) {
      fireEvent("Completed");
    } else if (e.getAction() == KeyEvent.TYPE && key >= ' ' && key != PApplet.DELETE
               && key != PApplet.CODED) {
      value = value.substring(0, cursorPosition) + key + value.substring(cursorPosition);
      cursorPosition++;
    }
  }
}
