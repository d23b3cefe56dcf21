/*
 * Makes half-transparent copies of images by halving each pixel's alpha, using TileMap.pixels to
 * read them.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImagePainter
{
    // A half transparent copy of the image
    public static Image applyFilter(Image image)
    {
        int[] argb = TileMap.pixels(image);
        for (int i = 0; i < argb.length; i++)
        {
            // Alpha is halved (>>>25 drops its low bit), so 0xFF becomes 0x7F while the colour
            // bits stay.
            argb[i] = (argb[i] >>> 25) << 24 | argb[i] & 0xFFFFFF;
        }
        return Image.createRGBImage(argb, image.getWidth(), image.getHeight(), true);
    }
}
