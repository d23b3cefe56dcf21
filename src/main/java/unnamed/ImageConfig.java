/*
 * Two parallel public static tables pair each image ID with its resource name by index.
 */
package unnamed;

public final class ImageConfig {

    // 图片ID - Image ID
    public static int[] picIds = new int[]{
            1, 11, 21, 25, 44, 82, 85, 72, 73, 75
    };

    /**
     * Keep in step with picIds.
     */
    public static String[] picNames = new String[]{
            "map_pic_01", "player_pic_01", "enemy_pic_01", "enemy_pic_05",
            "boss_pic_04", "gmenu_pic_01", "gmenu_pic_04",
            "other_item_pic", "other_snare_pic", "misc"
    };

}
