// Stand-in for the interfascia GUI library, which no registry serves. A button that draws its box
// and label and fires "Clicked" when pressed.
package interfascia;

import processing.core.PApplet;

public class IFButton extends Widget {

  public IFButton(String label, int x, int y, int width, int height) {
    super(label, x, y, width, height);
  }

  void draw(PApplet p) {
    p.stroke(255);
    p.fill(60);
    p.rect(x, y, width, height);
    p.fill(255);
    p.textAlign(PApplet.CENTER, PApplet.CENTER);
    p.text(label, x + width / 2, y + height / 2);
  }

  void mousePressed(int px, int py) {
    if (contains(px, py)) {
      fireEvent("Clicked");
    }
  }
}
