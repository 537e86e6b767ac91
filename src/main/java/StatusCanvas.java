import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The status screen: BluetoothSession draws the status strip through graphics into an off-screen
 * image as big as the canvas, and paint shows that image.
 */
final class StatusCanvas extends Canvas {
  Image image;
  Graphics graphics;
  int anchor = Graphics.TOP | Graphics.LEFT;

  StatusCanvas() {
    // Sized once from the canvas at construction; a later size change does not resize it.
    this.image = Image.createImage(getWidth(), getHeight());
    this.graphics = this.image.getGraphics();
  }

  protected void paint(Graphics g) {
    g.drawImage(this.image, 0, 0, this.anchor);
  }
}
