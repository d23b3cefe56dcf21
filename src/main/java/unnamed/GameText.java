/*
 * Holds static text tables: label strings, six character names and hint strings looked up by
 * position, where null entries mean that index has no hint; a static initializer also builds three
 * more tables.
 */
package unnamed;

// 游戏文本常量类 - Game text constants class
public final class GameText {
	
	// 编号字符串 - Label strings
	public static final String[] versions = {
			"1.1",
			"1.2",
			"1.3",
			"1.4",
			"1.5a",
			"1.7",
			"1.6",
			"1.8",
			"1.5b",
			"1.9",
			"1.11",
			"1.12"
	};
	
	// 角色名称 - Character names
	public static final String[] chineseNames = {
			"部落首领",
			"埃及艳后",
			"捕猎头目",
			"古利德",
			"格拉托尼",
			"玩具店老板"
	};
	
	// 提示文本 - Hint texts
	public static final String[] hints = {
			"去前方寻找盗窃集团头目，小心路上的敌人",
			"按$ff00005键$173D03可以使用弹弓攻击敌人",
			null,
			"按$ff00004$173D03、$ff00006$173D03键可以向左、向右移动",
			null,
			null,
			"台阶将要断裂请迅速离开！",
			null,
			null,
			null,
			null,
			null,
			null,
			"按$ff00001$173D03键、$ff00002$173D03键或$ff00003$173D03键，可以向左、向上或向右跳跃",
			"跳起时再按1键、2键或3键，可触发二段跳"
	};
	
	// 未使用的文本表 - Unused text tables
	static {
		// These arrays are local to the static initializer, so they are built once when the class
		// loads and are then unreachable.
		String[] sectionLabels = {"2.1", "2.2", "2.3", "2.4", "2.5", "2.6", "2.7", "2.8", "2.14", "2.13"};
		String[] regionNames = {"英国街道", "埃及沙漠", "印加丛林", "中国竹林"};
		String[] placeNames = {"街道入口", "尼罗河", "法老村", "金字塔",
				"安第斯山角", "库斯科平原", "印第安部落",
				"川南竹林", "川西竹林", "竹林深处",
				"街道入口", "二号街道", "玩具商店",
				"玩具商店", "街道入口", "街道入口"};
	}
	
}
