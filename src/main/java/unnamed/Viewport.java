package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

// 地图和镜头 - The tile map of the current scene and the camera
//
// A scene is one entry of the "map" file:
//   u8 tile width, u8 tile height, u16 columns, u16 rows,
//   columns*rows s8 collision codes (row by row, -1 empty),
//   columns*rows s8 image index in the map's tile pack (-1 none),
//   u16 object count, then 6 s16 per object: x, y, type, param, subtype, dir
public final class Viewport
{
    private static int viewX;
    private static int viewY;
    private static int limitLeft;
    private static int limitRight;
    private static int columns;
    private static int rows;
    private static int cellWidth;
    private static int cellHeight;
    private static byte[] codes;
    private byte[] images;
    private int pack;
    private int baseline;
    private int[][] objects;
    private ResourceReader data;

    public Viewport(ResourceReader data)
    {
        this.data = data;
    }

    public final void load(int map, int scene)
    {
        try
        {
            // The stream starts at the scene's entry offset and runs to the end of the whole map
            // data, so it holds this entry and everything stored after it.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data.data, data.getOffset(scene), data.data.length - data.getOffset(scene)));
            cellWidth = in.readUnsignedByte();
            cellHeight = in.readUnsignedByte();
            columns = in.readUnsignedShort();
            rows = in.readUnsignedShort();
            // The codes are static and are replaced on every load, so tileAt and tileUnder always
            // answer for the scene loaded last, whichever Viewport loaded it.
            in.readFully(codes = new byte[columns * rows]);
            in.readFully(images = new byte[columns * rows]);
            objects = new int[in.readUnsignedShort()][6];
            for (int i = 0; i < objects.length; i++)
            {
                for (int j = 0; j < 6; j++)
                {
                    objects[i][j] = in.readShort();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        pack = map;
        viewX = 0;
        viewY = 0;
        // By default the limits span the whole map. For example, 60 columns of 16 px give 0 to
        // 960.
        setLimits(0, width());
    }

    public final void setBaseline(int value)
    {
        baseline = value;
    }

    // Sprites stand this far above the bottom of a floor tile
    public final int groundOffset()
    {
        return baseline;
    }

    public final int tileWidth()
    {
        return cellWidth;
    }

    public final int tileHeight()
    {
        return cellHeight;
    }

    public final int rowHeight()
    {
        return cellHeight;
    }

    public final int width()
    {
        return columns * cellWidth;
    }

    public final int height()
    {
        return rows * cellHeight;
    }

    public final int[][] objects()
    {
        return objects;
    }

    public final int objectCount()
    {
        return objects.length;
    }

    public static int tileAt(int row, int col)
    {
        if (row < 0 || col < 0 || row >= rows || col >= columns)
        {
            return -1;
        }
        // The grid is row by row: cell (row, col) is at row * columns + col.
        return codes[row * columns + col];
    }

    public static int tileUnder(Sprite2 sprite, int dx, int dy)
    {
        int px = sprite.x() + dx;
        int py = sprite.y() + dy;
        // a point left of or above the map is outside it, not in column or row 0
        return tileAt(py < 0 ? -1 : py / cellHeight, px < 0 ? -1 : px / cellWidth);
    }

    public static int scrollX()
    {
        return viewX;
    }

    public static int scrollY()
    {
        return viewY;
    }

    // The view fills the screen
    public static int left()
    {
        return 0;
    }

    public static int top()
    {
        return 0;
    }

    public static int viewWidth()
    {
        return 128;
    }

    public static int minX()
    {
        return limitLeft;
    }

    public static int maxX()
    {
        return limitRight;
    }

    public static void setLimits(int min, int max)
    {
        limitLeft = min;
        limitRight = max;
    }

    public final void scrollBy(int dx, int dy)
    {
        viewX += dx;
        viewY += dy;
    }

    // Keeps x, y in the view inside the map, looking 32 px ahead of the facing (moving there 8 px a frame)
    public final void follow(int x, int y, boolean followX, boolean followY, boolean facingRight)
    {
        // This puts the point 64 px into the 128 px view, shifted 32 px toward the facing and
        // clamped to 0..width-128. For example, x 200 facing right on a 960 px map gives 200 + 32
        // - 64 = 168.
        int aheadX = Math.max(0, Math.min(x + (facingRight ? 32 : -32) - 64, width() - viewWidth()));
        // Horizontal moves are capped at 8 px a frame. Vertical moves jump straight to y - 74,
        // clamped to 0..height-148.
        scrollBy(Math.max(-8, Math.min(8, aheadX - viewX)), Math.max(0, Math.min(y - 74, height() - 148)) - viewY);
    }

    public final void drawBack()
    {
        ResourceReader tiles = DataTables.getResource(pack);
        // The bounds use floor division, so a partly visible row at either edge is drawn. The rows
        // < check stops at the bottom of the map.
        for (int row = viewY / cellHeight; row <= (viewY + 149) / cellHeight && row < rows; row++)
        {
            for (int col = viewX / cellWidth; col <= (viewX + viewWidth()) / cellWidth && col < columns; col++)
            {
                if (images[row * columns + col] >= 0)
                {
                    // A negative index means no image in this cell.
                    Image image = tiles.getImage(images[row * columns + col], (byte)-1);
                    // The anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
                    GameCore.graphics.drawImage(image, col * cellWidth - viewX, row * cellHeight - viewY, 20);
                }
            }
        }
    }

    // The maps have no foreground layer
    public final void drawFront()
    {
    }
}
