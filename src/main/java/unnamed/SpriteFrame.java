package unnamed;

import javax.microedition.lcdui.Image;

// 精灵帧 - One frame of a sprite group file, a record of 10 bytes:
//   u8 image pack id (ImageConfig), u8 image index, s16 width, s16 height, s16 pivot x, s16 pivot y
public final class SpriteFrame
{
    public int frameId;
    // Width and height of the frame
    public int width;
    public int height;
    // Pivot of the frame, measured from its top left corner
    public int pivotX;
    public int pivotY;
    private Image image;

    public SpriteFrame(int frameId)
    {
        this.frameId = frameId;
    }

    public final void load(byte[] data, int offset)
    {
        image = SlingshotScreen.getImage(data[offset] & 0xFF, data[offset + 1] & 0xFF);
        // Big-endian 16-bit values; the short cast restores the sign, e.g. bytes 0xFF 0xFE give -2
        // and 0x01 0x2C give 300.
        width = (short)(data[offset + 2] << 8 | data[offset + 3] & 0xFF);
        height = (short)(data[offset + 4] << 8 | data[offset + 5] & 0xFF);
        pivotX = (short)(data[offset + 6] << 8 | data[offset + 7] & 0xFF);
        pivotY = (short)(data[offset + 8] << 8 | data[offset + 9] & 0xFF);
    }

    public final void release()
    {
        // After release, draw passes a null image.
        image = null;
    }

    // Draws the frame transformed (a Sprite.TRANS_* value) with its top left corner at x, y
    public final void draw(int x, int y, int transform, boolean unused, int mirrorAnchor, int scale)
    {
        GameCore.drawSprite(image, x, y, transform);
    }
}
