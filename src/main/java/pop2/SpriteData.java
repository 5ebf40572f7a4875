package pop2;

import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation from a.bin: the image it cuts its frames from, ticks per frame, and for each
 * frame a rectangle in the image and the offset of its top left from the actor's feet.
 */
public class SpriteData
{
    int image;
    int delay;
    int frameCount;
    // Six bytes a frame: x, y, width, height, then the signed x and y offsets
    byte frames[];

    /**
     * Reads image, frame count, delay, then the frames. Returns the bytes read.
     */
    int load(InputStream in)
    {
        // The bytes come in the order image, frame count, delay, which is not the field order.
        image = PrinceGame.readByteStream(in);
        frameCount = PrinceGame.readByteStream(in);
        delay = PrinceGame.readByteStream(in);
        frames = new byte[frameCount * 6];
        // On a short read the total is smaller, and the rest of frames stays zero.
        return 3 + PrinceGame.readFully(in, frames, 0, frameCount * 6);
    }

    /**
     * Draws a frame with its feet at screen (x, y), mirrored about x when facing left. The clip
     * cuts the frame out of the whole image, so a mirror flips the whole image behind it.
     */
    void draw(int frame, int x, int y, boolean mirror)
    {
        // Any image number above 2 draws the water image.
        Image img = image == 0 ? PrinceGame.princeImage : image == 1 ? PrinceGame.sandmanImage : image == 2 ? PrinceGame.fireImage : PrinceGame.waterImage;
        Graphics g = PrinceGame.screenGc;
        int f = frame * 6;
        int fx = frames[f] & 0xff;
        int fy = frames[f + 1] & 0xff;
        int w = frames[f + 2] & 0xff;
        int h = frames[f + 3] & 0xff;
        // A mirror moves the offset to the other side. For offset -6 and width 12, both ways cover
        // x-6 to x+6.
        x = mirror ? x - frames[f + 4] - w : x + frames[f + 4];
        y += frames[f + 5];
        g.setClip(x, y, w, h);
        // Flipped, the frame's source column becomes width - fx - w, and the image is placed so
        // that column lands at x.
        if(mirror)
            PrinceGame.directGc.drawImage(img, x - (img.getWidth() - fx - w), y - fy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        else
            g.drawImage(img, x - fx, y - fy, Graphics.TOP | Graphics.LEFT);
    }
}
