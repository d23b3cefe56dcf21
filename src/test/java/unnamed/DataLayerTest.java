package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data files read through the data layer's readers, without booting the game. */
public class DataLayerTest {
    private static Viewport map;

    @BeforeClass
    public static void loadData() {
        // With null the host starts offline, giving a device and an empty record store so the data
        // files can be read.
        EmulatorHost.start(null);
        new DataTables().init();
        DataTables.loadCommon();
        // All tests share one Viewport. Its tile codes and scroll are static, so each test loads
        // its own scene first.
        map = new Viewport(DataTables.getMapData());
    }

    /** filterRecords keeps the rows matching every column, and gives an empty array when none does. */
    @Test
    public void filterRecordsMatchesEveryColumnOrNone() {
        TextBox anims = DataTables.getRecord(7);
        // Only rows whose column 0 is "9" and column 1 is "5" pass. Exactly one does, and its
        // field 5 is 8.
        String[] rows = DataTables.filterRecords(anims, new int[]{0, 1}, new String[]{"9", "5"});
        assertEquals(1, rows.length);
        assertEquals(8, DataTables.parseIntField(rows[0], 5));
        assertEquals(0, DataTables.filterRecords(anims, new int[]{0}, new String[]{"3"}).length);
        assertEquals(0, DataTables.filterRecords(anims, new int[]{0, 1}, new String[]{"9", "7"}).length);
    }

    /** A record from a stream that gives a few bytes per read still has every line whole. */
    @Test
    public void recordFromAStreamInSmallPiecesHasEveryLine() throws Exception {
        TextBox whole = DataTables.getRecord(4);
        TextBox pieces = new TextBox();
        pieces.loadText(new DataInputStream(new FilterInputStream(new ResourceReader("database").openEntry(4)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Every read returns at most 7 bytes, so loadText has to keep reading until each
                // line is whole.
                return super.read(b, off, Math.min(len, 7));
            }
        }));
        assertEquals(whole.lineCount, pieces.lineCount);
        for (int i = 0; i < whole.lineCount; i++) {
            assertEquals(whole.getLine(i), pieces.getLine(i));
        }
    }

    /** A map entry: tile size, grid codes (floor, slopes, ladder, pit) and object rows; another entry is another scene. */
    @Test
    public void loadReadsTheTilesAndObjectsOfTheScene() {
        map.load(1, 10);
        assertEquals(16, map.tileWidth());
        // 960 px at 16 px a tile is 60 columns.
        assertEquals(960, map.width());
        assertEquals(160, map.height());
        assertEquals(1, Viewport.tileAt(8, 0));
        assertEquals(8, Viewport.tileAt(8, 14));
        assertEquals(9, Viewport.tileAt(7, 15));
        assertEquals(11, Viewport.tileAt(8, 21));
        assertEquals(31, Viewport.tileAt(8, 34));
        assertEquals(33, Viewport.tileAt(6, 34));
        assertEquals(32, Viewport.tileAt(5, 34));
        assertEquals(-1, Viewport.tileAt(8, 44));
        assertEquals(8, map.objectCount());
        // The fields are x, y, type, param, subtype, dir, in the order they are stored.
        assertArrayEquals(new int[]{160, 128, 3, 48, 0, 0}, map.objects()[2]);
        map.load(1, 1);
        assertEquals(640, map.width());
        assertArrayEquals(new int[]{144, 136, 13, 2096, 0, 0}, map.objects()[2]);
    }

    /** Cells outside the grid on every side are empty (-1). */
    @Test
    public void tileAtOutsideTheMapIsEmpty() {
        map.load(1, 0);
        assertEquals(1, Viewport.tileAt(9, 59));
        assertEquals(-1, Viewport.tileAt(-1, 0));
        assertEquals(-1, Viewport.tileAt(0, -1));
        assertEquals(-1, Viewport.tileAt(10, 0));
        assertEquals(-1, Viewport.tileAt(9, 60));
    }

    /** tileUnder: the tile at a sprite's feet moved by dx, dy; -1 where there is no floor (the pit). */
    @Test
    public void tileUnderGivesTheFloorOrMinusOneOverAPit() {
        map.load(1, 0);
        Player player = new Player();
        // With 16 px tiles, 696, 136 falls in row 8, column 43, a floor cell.
        player.setPosition(696, 136);
        assertEquals(1, Viewport.tileUnder(player, 0, 0));
        // Moving 16 px right gives column 44, the pit. Moving 16 px up gives row 7, which is
        // empty.
        assertEquals(-1, Viewport.tileUnder(player, 16, 0));
        assertEquals(-1, Viewport.tileUnder(player, 0, -16));
    }

    /** scrollBy moves the camera by dx, dy; load puts it back at 0, 0 with the limits of the whole map. */
    @Test
    public void scrollIsRelativeAndLoadResetsScrollAndLimits() {
        map.load(1, 0);
        map.scrollBy(10, 4);
        map.scrollBy(6, 0);
        assertEquals(16, Viewport.scrollX());
        assertEquals(4, Viewport.scrollY());
        // The limits are set before the load so the test shows that load replaces them. 480 is the
        // width of scene 6.
        Viewport.setLimits(96, 384);
        map.load(1, 6);
        assertEquals(0, Viewport.scrollX());
        assertEquals(0, Viewport.scrollY());
        assertEquals(0, Viewport.minX());
        assertEquals(480, Viewport.maxX());
    }

    /** drawBack draws the tiles of the map pack where the camera puts them. */
    @Test
    public void drawBackDrawsTheMapTilesAtTheCamera() {
        Graphics g = EmulatorHost.screen.getGraphics();
        GameCore.graphics = g;
        map.load(1, 0);
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        map.drawBack();
        // Row 8 spans y 128 to 143. Only its lower half is drawn, so y 130 stays black.
        assertEquals(0x8b5a2b, EmulatorHost.pixel(0, 136)); // floor surface tile, row 8: its top half is clear
        assertEquals(0, EmulatorHost.pixel(0, 130));
        assertEquals(0, EmulatorHost.pixel(0, 120));
        // Scrolling 12 px down moves everything up 12: 136 becomes 124 and 130 becomes 118.
        map.scrollBy(0, 12);
        g.fillRect(0, 0, 128, 149);
        map.drawBack();
        assertEquals(0x8b5a2b, EmulatorHost.pixel(0, 124));
        assertEquals(0, EmulatorHost.pixel(0, 118));
    }
}
