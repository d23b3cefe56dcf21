package unnamed;

// 整数对类
// Pairs class
public final class IntPair {
	
	// 第一个数组
	// First array
	public int[] primary;
	// 第二个数组
	// Second array
	public int[] secondary;
	// 状态
	// Status
	public int status = -1;
	
	/**
	 * 构造方法
	 * Constructor
	 *
	 * @param primary   第一个数组 - first array
	 * @param secondary 第二个数组 - second array
	 */
	public IntPair(int[] primary, int[] secondary) {
		// The -1 field initializer runs first and is always overwritten here, so a constructed
		// pair starts at 1; both arrays are kept by reference.
		status = 1;
		this.primary = primary;
		this.secondary = secondary;
	}
}
