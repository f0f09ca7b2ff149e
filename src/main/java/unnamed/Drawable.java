/*
 * Contract for objects that are stepped with update, drawn with paint, and checked for completion
 * with isFinished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
	public void update();

	public boolean isFinished();

	public void paint(final Graphics g // destination
	);
}
