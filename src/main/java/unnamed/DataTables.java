/*
 * Static access to the game data: database records read as tables of '|' separated rows, the image
 * packs listed in ImageConfig, and the map resource. init must run before getRecord, because it
 * creates the Database that every record lookup goes through. loadRange fills the pack slots that
 * getResource later searches by picture id.
 */
package unnamed;

import java.util.Vector;

// 数据表和图片包 - The database records and the image packs of ImageConfig
public final class DataTables
{
    // 图片包数量 - Number of image packs
    public static int count = ImageConfig.picIds.length;
    private static ResourceReader[] packs = new ResourceReader[count];
    private static Database database;

    public final void init()
    {
        database = new Database(this);
    }

    public static TextBox getRecord(int index)
    {
        return database.readRecord(index);
    }

    // Rows whose field columns[k] equals values[k] for every k
    public static String[] filterRecords(TextBox table, int[] columns, String[] values)
    {
        Vector found = new Vector();
        for (int i = 0; i < table.lineCount; i++)
        {
            int k = 0;
            // Stops at the first column that differs, so k reaches columns.length only when every
            // listed column matched; an empty columns array matches every row.
            while (k < columns.length && getStringField(table.getLine(i), columns[k]).equals(values[k]))
            {
                k++;
            }
            if (k == columns.length)
            {
                found.addElement(table.getLine(i));
            }
        }
        String[] rows = new String[found.size()];
        found.copyInto(rows);
        return rows;
    }

    public static String getStringField(String row, int column)
    {
        // The whole row is split again on every call, and a column past the last field throws.
        return TextBox.split(row, "|")[column];
    }

    public static int parseIntField(String row, int column)
    {
        return Integer.parseInt(getStringField(row, column));
    }

    public static short parseShortField(String row, int column)
    {
        return (short)parseIntField(row, column);
    }

    // A field that holds a list: "1,2,3"
    public static int[] parseIntArray(String field)
    {
        String[] parts = TextBox.split(field, ",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    // Record 10, one row per level: map (tile pack id) | first scene in the map file
    public static int readMapPack(int level)
    {
        // The level number is used directly as the line index in record 10.
        return parseIntField(getRecord(10).getLine(level), 0);
    }

    public static int readFirstScene(int level)
    {
        return parseIntField(getRecord(10).getLine(level), 1);
    }

    // Table 1 conversations, 2 timed messages, 3 story texts: records 2, 3, 4
    public static String getText(int table, int index)
    {
        return getRecord(table + 1).getLine(index);
    }

    public static ResourceReader getResource(int picId)
    {
        for (int i = 0; i < count; i++)
        {
            if (ImageConfig.picIds[i] == picId)
            {
                return packs[i];
            }
        }
        // Also returns null when the id is listed but its pack failed to load, since that slot was
        // left null.
        return null;
    }

    public static void loadRange(int from, int to)
    {
        for (int i = from; i < to; i++)
        {
            try
            {
                packs[i] = new ResourceReader(ImageConfig.picNames[i], true, false);
                packs[i].closeStream();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void loadCommon()
    {
        loadRange(0, count);
    }

    public static ResourceReader getMapData()
    {
        try
        {
            return new ResourceReader("map");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The caller gets null if the map resource cannot be opened.
        return null;
    }
}
