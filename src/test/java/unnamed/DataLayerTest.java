package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data files read through the data layer's readers, without booting the game. */
public class DataLayerTest {
    private static Viewport map;

    @BeforeClass
    public static void loadData() {
        EmulatorHost.start(null);
        new DataTables().init();
        DataTables.loadCommon();
        map = new Viewport(DataTables.getMapData());
    }

    /** Database records: columns of a row, negative fields, lists, the level table and the text tables. */
    @Test
    public void databaseRecordsGiveTheirColumns() {
        String coin = DataTables.filterRecords(DataTables.getRecord(8), new int[]{0}, new String[]{"5"})[0];
        assertEquals(96, DataTables.parseIntField(coin, 3));
        assertEquals((short) 16, DataTables.parseShortField(coin, 5));
        String boss = DataTables.filterRecords(DataTables.getRecord(1), new int[]{0}, new String[]{"5"})[0];
        assertEquals(-16, DataTables.parseIntField(boss, 17));
        assertArrayEquals(new int[]{0}, DataTables.parseIntArray(DataTables.getStringField(boss, 9)));
        assertEquals(1, DataTables.readFirstField(5)); // a new game: map pack 1, scene 9
        assertEquals(9, DataTables.readSecondField(5));
        assertEquals(4, TextBox.split(DataTables.getText(1, 0), "\n").length); // conversation 1: 4 speech lines
        assertEquals(15, DataTables.getRecord(4).lineCount);
    }

    /** filterRecords keeps the rows matching every column, and gives an empty array when none does. */
    @Test
    public void filterRecordsMatchesEveryColumnOrNone() {
        TextBox anims = DataTables.getRecord(7);
        String[] rows = DataTables.filterRecords(anims, new int[]{0, 1}, new String[]{"9", "5"});
        assertEquals(1, rows.length);
        assertEquals(8, DataTables.parseIntField(rows[0], 5));
        assertEquals(0, DataTables.filterRecords(anims, new int[]{0}, new String[]{"3"}).length);
        assertEquals(0, DataTables.filterRecords(anims, new int[]{0, 1}, new String[]{"9", "7"}).length);
    }

    /** A map entry: tile size, grid codes (floor, slopes, ladder, pit) and object rows; another entry is another scene. */
    @Test
    public void loadReadsTheTilesAndObjectsOfTheScene() {
        map.load(1, 10);
        assertEquals(16, map.tileWidth());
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
        player.setPosition(696, 136);
        assertEquals(1, Viewport.tileUnder(player, 0, 0));
        assertEquals(-1, Viewport.tileUnder(player, 16, 0));
        assertEquals(-1, Viewport.tileUnder(player, 0, -16));
    }

    /** scrollTo moves the camera by dx, dy; load puts it back at 0, 0 with the limits of the whole map; follow stays inside the map. */
    @Test
    public void scrollIsRelativeAndLoadResetsScrollAndLimits() {
        map.load(1, 0);
        map.scrollTo(10, 4);
        map.scrollTo(6, 0);
        assertEquals(16, Viewport.scrollX());
        assertEquals(4, Viewport.scrollY());
        Viewport.setLimits(96, 384);
        map.load(1, 6);
        assertEquals(0, Viewport.scrollX());
        assertEquals(0, Viewport.scrollY());
        assertEquals(0, Viewport.minX());
        assertEquals(480, Viewport.maxX());
        map.follow(2000, 2000, true, true, true);
        assertEquals(480 - 128, Viewport.scrollX());
        assertEquals(160 - 148, Viewport.scrollY());
        map.follow(10, 10, true, true, true);
        assertEquals(0, Viewport.scrollX());
        assertEquals(0, Viewport.scrollY());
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
        assertEquals(0x8b5a2b, EmulatorHost.pixel(0, 136)); // floor surface tile, row 8: its top half is clear
        assertEquals(0, EmulatorHost.pixel(0, 130));
        assertEquals(0, EmulatorHost.pixel(0, 120));
        map.scrollTo(0, 12);
        g.fillRect(0, 0, 128, 149);
        map.drawBack();
        assertEquals(0x8b5a2b, EmulatorHost.pixel(0, 124));
        assertEquals(0, EmulatorHost.pixel(0, 118));
    }

    /** loadCommon loads every image pack, the last two too; an id that is no pack has none; "load" holds the sine table. */
    @Test
    public void loadCommonLoadsEveryPack() throws Exception {
        for (int i = 0; i < ImageConfig.picIds.length; i++) {
            assertNotNull(ImageConfig.picNames[i], DataTables.getResource(ImageConfig.picIds[i]));
        }
        assertEquals(20, DataTables.getResource(75).getImage(41, (byte) -1).getWidth());
        assertEquals(66, DataTables.getResource(85).getImage(3, (byte) -1).getWidth()); // 11 digits of 6 px
        assertNull(DataTables.getResource(2));
        GameCore.loadTables(new ResourceReader("load").openEntry(8));
        assertEquals(707, GameCore.getTableEntry(45));
    }
}
