/*
 * Builds colour variants of a PNG: grey, with one exact colour swapped, or tinted half-way toward
 * a colour. Each method decodes the bytes, edits the ARGB pixel array from pixels, and creates a
 * new image with alpha kept; ImagePainter also uses pixels.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// 图片变色 - Colour variants of a PNG image
public final class TileMap
{
    // The ARGB pixels of an image
    static int[] pixels(Image image)
    {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        // The scan length equals the width, so the array holds the rows back to back.
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    public static Image createGrayImage(byte[] png)
    {
        Image image = Image.createImage(png, 0, png.length);
        int[] argb = pixels(image);
        for (int i = 0; i < argb.length; i++)
        {
            // Weights red, green and blue by 30, 59 and 11 per cent; pure red 255 gives 76.
            int gray = ((argb[i] >> 16 & 0xFF) * 30 + (argb[i] >> 8 & 0xFF) * 59 + (argb[i] & 0xFF) * 11) / 100;
            argb[i] = argb[i] & 0xFF000000 | gray << 16 | gray << 8 | gray;
        }
        return Image.createRGBImage(argb, image.getWidth(), image.getHeight(), true);
    }

    // Pixels of colour from (0xRRGGBB) get colour to
    public static Image createRecoloredImage(byte[] png, int from, int to)
    {
        Image image = Image.createImage(png, 0, png.length);
        int[] argb = pixels(image);
        for (int i = 0; i < argb.length; i++)
        {
            if ((argb[i] & 0xFFFFFF) == from)
            {
                // Only exact RGB matches change, and their alpha byte is kept.
                argb[i] = argb[i] & 0xFF000000 | to;
            }
        }
        return Image.createRGBImage(argb, image.getWidth(), image.getHeight(), true);
    }

    // Every pixel is mixed half and half with the colour
    public static Image createTintedImage(byte[] png, int color)
    {
        Image image = Image.createImage(png, 0, png.length);
        int[] argb = pixels(image);
        for (int i = 0; i < argb.length; i++)
        {
            // Masking with 0xFEFEFE clears each channel's low bit so the shift cannot spill into
            // the next channel; channels 200 and 100 average to 150.
            argb[i] = argb[i] & 0xFF000000 | ((argb[i] & 0xFEFEFE) >> 1) + ((color & 0xFEFEFE) >> 1);
        }
        return Image.createRGBImage(argb, image.getWidth(), image.getHeight(), true);
    }
}
