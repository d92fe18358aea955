package todoservice;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/* GraphicsUtilities loads pictures as images compatible with the screen */
public class GraphicsUtilities {

    /**
     * @return the picture as an image compatible with the screen, keeping its alpha
     */
    public BufferedImage loadCompatibleImage(URL resource) throws IOException {
        // The resource must be in a format ImageIO can read, since the result is used without a
        // check.
        BufferedImage image = ImageIO.read(resource);
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration();
        // Copying into an image made for the default screen lets later drawing skip a format
        // conversion; passing the source's transparency keeps its alpha.
        BufferedImage compatible = gc.createCompatibleImage(image.getWidth(), image.getHeight(), image.getTransparency());
        Graphics2D g = compatible.createGraphics();
        g.drawImage(image, 0, 0, null);
        // Frees the drawing context at once instead of waiting for garbage collection.
        g.dispose();
        return compatible;
    }
}
