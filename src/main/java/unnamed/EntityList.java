package unnamed;

// 实体对象列表(代替ArrayList)
// Entity list, replacing the ArrayList
public final class EntityList {
	
	Bullet[] items = new Bullet[10];
	// 使用的对象个数
	// used objects
	int count = 0;
	
	// 添加实体到未使用的位置
	// add to unused location
	public final void add(Bullet entity) {
		if (items == null) {
			return;
		}
		// Capacity is fixed at ten; when all slots are full the entity is dropped silently and
		// count stays unchanged.
		for (int i = 0; i < 10; i++) {
			if (items[i] == null) {
				items[i] = entity;
				count++;
				return;
			}
		}
	}
	
	// 移除指定索引的实体对象
	// removes entities at the specified index
	public final void removeAt(int index) {
		if (items == null) {
			return;
		}
		if (index < 0 || index >= 10) {
			return;
		}
		count--;
		// Shifts the following entities left one slot, stopping at the first empty slot, so
		// occupied slots stay packed at the front.
		for (int i = index; i < 10; i++) {
			items[i] = null;
			if (i + 1 < 10 && items[i + 1] != null) {
				items[i] = items[i + 1];
			} else {
				break;
			}
		}
	}
	
	/**
	 * 移除指定的实体对象
	 *
	 * @param entity 指定的实体对象
	 */
	public final void remove(Bullet entity) {
		if (items == null) {
			return;
		}
		if (entity == null) {
			return;
		}
		int index = -1;
		// An entity held in several slots is deactivated in each, but only its last slot is
		// removed.
		for (int i = 0; i < 10; i++) {
			if (entity == items[i]) {
				index = i;
				entity.setActive(false);
			}
		}
		if (index >= 0) {
			removeAt(index);
		}
	}
	
	// 更新所有实体状态
	// updates the status of all entities
	public final void update() {
		for (int i = 0; i < 10; i++) {
			if (items[i] != null) {
				if (items[i].isAction(3) && items[i].anim().isDone()) {
					items[i].setActive(false);
					removeAt(i);
					// removeAt moved the next entity into slot i, so slot i is checked again and
					// that entity is not skipped.
					i--;
				} else {
					items[i].update();
				}
			}
		}
	}
	
	// draws all entities relative to the camera
	public final void draw(int x, int y) {
		for (int i = 0; i < 10; i++) {
			if (items[i] != null) {
				items[i].draw(x, y);
			}
		}
	}
	
	/**
	 * 将消息广播给全部的实体对象
	 *
	 * @param target  发送目标
	 * @param message 消息
	 */
	public final void dispatch(int target, int message) {
		for (int i = 0; i < 10; i++) {
			if (items[i] != null) {
				items[i].onMessage(target, message);
			}
		}
	}
}
