/*
 * Draws a start-up screen with a white background and the logo centred, scaled down if it is
 * larger than the form. A bar along the bottom grows with the time since construction and is full
 * once duration milliseconds have passed. The screen adds itself as its own drawable component.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseForm implements Drawable {
    public Image logo;
    public int duration;
    public long startTime;
    
    public SplashScreen(Navigator host, int duration) {
        super(host);
        this.duration = duration;
        this.startTime = System.currentTimeMillis();
        addComponent(this);
        System.out.println("time=" + duration);
    }

    public final void paint(Graphics g) {
        System.out.println("paintClient");
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        // The logo is loaded on the first paint and kept for later ones.
        if (logo == null) {
            logo = ImageUtil.loadImage(Localization.resourcePath + "logo.png");
            if (logo.getWidth() > getWidth() || logo.getHeight() > getHeight()) {
                logo = ImageUtil.transformImage(logo, getWidth(), getHeight(), 1);
            }
        }
        
        g.drawImage(logo, (getWidth() - logo.getWidth()) / 2, 
                (getHeight() - logo.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        
        g.setColor(0);
        
        // For example, with duration 5000, 2500 ms elapsed and a 240-pixel-wide form, the bar is
        // 120 pixels long; duration must be positive because it is a divisor.
        int x = (int)(System.currentTimeMillis() - startTime);
        
        if (x > duration) {
            x = duration;
        }
        
        // progress bar along the bottom edge
        g.setColor(0x6699ff);
        g.fillRect(0, getHeight() - 10, (getWidth() * x / duration), 10);
    }
    
    public final void update() {
        
    }
    
    /**
     * Always true, and update does nothing.
     */
    public final boolean isFinished() {
        return true;
    }

    public final void paintForm(Graphics g) {
        paint(g);
    }
}
