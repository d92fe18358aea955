/*
 * Brightens a label's icon while the pointer is over it and restores it afterwards.
 */
package todoservice;

import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ImageBrightness {
    /**
     * With isImage, scales every band by 1.5 (isAqua) or 1 and adds 20; otherwise it multiplies
     * four bands by 1.2, which suits an image with alpha. filter with a null destination returns a
     * new image, so the caller's source stays unchanged.
     */
    protected void increaseImageBrightness(JLabel label, BufferedImage srcimg,boolean isImage,boolean isAqua) {
        if(isImage){
             float offset = 20f;
             float scaleFactor;
             if(isAqua){
                scaleFactor = 1.5f;
             }
             else{
                scaleFactor = 1f;
             }
             RescaleOp op = new RescaleOp(scaleFactor, offset, null);
             srcimg=op.filter(srcimg, null);
             label.setIcon(new ImageIcon(srcimg));
        }
        else{
            float[] scales = { 1.2f, 1.2f, 1.2f, 1.2f };
            float[] offsets = { 0, 0, 0, 0 };
            RescaleOp op = new RescaleOp(scales, offsets, null);
            srcimg=op.filter(srcimg, null);
            label.setIcon(new ImageIcon(srcimg));
        }
        
        
    }

    /**
     * Shows the untouched source image again, which works because increaseImageBrightness never
     * alters it.
     */
    protected void decreaseImageBrightness(JLabel label, BufferedImage Srcimg) {
        label.setIcon(new ImageIcon(Srcimg));
    }
}
