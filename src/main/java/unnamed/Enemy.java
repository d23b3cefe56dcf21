package unnamed;

public final class Enemy extends Sprite2 {
  public int kind2;
  private int phase;
  private int cooldown;
  private int idleTicks, state2 = 0, stateTicks;
  private int walkTicks;
  private boolean charging;
  private int chargeLimit;
  private int resetTicks;
  private static TextBox frameTable, nameTable;
  private static int[][] frameRects;


  public final void draw(int x, int y) {
    int flip = facing == 2 ? 0 : 2;
    if (isActive())
      if (getOwner() != null)
        if (!hasGroup(4) || walkTicks % 4 < 2)
          getOwner().drawAt(getX() - x, getY() - y, -1, 100, flip);
    if (slots != null)
      slots.draw(x, y);
  }

  private void setState(int next) {
    state2 = next;
    stateTicks = 0;
  }

  private boolean isState(int state) {
    if (state2 == state)
      return true;
    return false;
  }

  public final void update() {
    if (!isActive())
      return;
    idleTicks++;
    stateTicks++;
    switch (state2) {
      case 0:
        if (Game.getPlayer().isVisible()) {
          if (!Game.canvas.pressedMask)
            if (isActive())
              if (Geometry.inRect(Game.getPlayer().getX(), Game.getPlayer().getY(),
                  areaX + Game.getPlayer().width, 0, areaX + areaWidth,
                  Game.map.getMapHeight()))
                switch (kind2) {
                  case 3:
                    if (Game.handleKey(eventId, 2)) {
                      setState(3);
                      Game.showPanel = true;
                      Game.target = this;
                    }
                    break;
                  case 4:
                    if (Game.handleKey(eventId, 2)) {
                      setState(3);
                      Game.showPanel = true;
                      Game.target = this;
                    }
                    break;
                  case 5:
                    if (Game.handleKey(eventId, 2)) {
                      setState(3);
                      Game.showPanel = true;
                      Game.target = this;
                    }
                    break;
                }
        }
        break;
    }
    switch (action) {
      case 4:
        setSpeedX(0);
        getOwner().setStepIndex(0);
        walkTicks++;
        if (walkTicks > 8) {
          if (idleTicks > 8 && !isState(5))
            switch (kind2) {
              case 3:
                setState(5);
                setActive(false);
                Game.handleKey(eventId, 4);
                break;
              case 4:
                setState(5);
                Game.handleKey(eventId, 4);
                setActive(false);
                break;
              case 5:
                setState(5);
                Game.handleKey(eventId, 4);
                setActive(false);
                break;
            }
        } else {
          idleTicks = 0;
          if (getOwner().getStepIndex() == getOwner().getStepCount() - 3
              && !isState(4)) {
            switch (kind2) {
              case 3:
                setState(4);
                Game.handleKey(eventId, 3);
                break;
              case 4:
                setState(4);
                Game.handleKey(eventId, 3);
                break;
              case 5:
                setState(4);
                Game.handleKey(eventId, 3);
                break;
            }
          }
          if (Game.canvas.pressedMask) {
            idleTicks = 0;
            getOwner().setStepIndex(getOwner().getStepCount() - 1);
          }
        }
        break;
    }
    switch (action) {
      case 3:
        if (getOwner().isDone()) {
          setAction(1);
          Game.moveSprite(this);
        }
        break;
      case 6:
        setSpeedX(0);
        cooldown--;
        if (cooldown < 0)
          setAction(RandomUtil.randomRange(0, 100) < 40 ? 1 : 2);
        break;
      default:
        switch (kind2) {
          case 3:
            switch (action) {
              case 1:
                updateMovement();
                break;
              case 2:
                steer();
                break;
              case 11:
                setSpeedX(0);
                if (getOwner().isDone())
                  setAction(RandomUtil.randomRange(0, 100) < 40 ? 1 : 2);
                break;
              case 12:
                setSpeedX(0);
                if (idleTicks < 12) {
                  if (getOwner().getTimer() > 0)
                    getOwner().setStepIndex(0);
                } else {
                  if (getOwner().getTimer() == 3) {
                    spawnShot(43);
                  } else if (getOwner().getTimer() == 6) {
                    spawnShot(43);
                  }
                  if (getOwner().isDone())
                    setAction(RandomUtil.randomRange(0, 100) < 40 ? 1 : 2);
                }
                break;
              case 13:
                setSpeedX(0);
                if (idleTicks < 24) {
                  if (getOwner().getTimer() >= 1)
                    getOwner().setStepIndex(1);
                } else {
                  if (getOwner().getTimer() == 3)
                    spawnShot(44);
                  if (getOwner().isDone())
                    setAction(RandomUtil.randomRange(0, 100) < 40 ? 1 : 2);
                }
                break;
            }
            break;
          case 4:
            switch (action) {
              case 1:
                updateMovement();
                break;
              case 2:
                steer();
                break;
              case 11:
                setSpeedX(0);
                if (idleTicks < 12) {
                  if (getOwner().getTimer() > 0)
                    getOwner().setStepIndex(0);
                } else {
                  if (getOwner().getTimer() == 2)
                    spawnShot(46);
                  if (getOwner().isDone())
                    setAction(RandomUtil.randomRange(0, 100) < 40 ? 1 : 2);
                }
                break;
              case 12:
                setSpeedX(0);
                if (idleTicks < 12) {
                  if (getOwner().getTimer() > 0)
                    getOwner().setStepIndex(0);
                } else {
                  if (getOwner().getTimer() == 2)
                    spawnShot(47);
                  if (getOwner().isDone())
                    setAction(RandomUtil.randomRange(0, 100) < 40 ? 1 : 2);
                }
                break;
              case 13:
                setSpeedX(0);
                if (idleTicks < 12) {
                  if (getOwner().getTimer() > 0)
                    getOwner().setStepIndex(0);
                } else {
                  if (getOwner().getTimer() == 2)
                    spawnShot(48);
                  if (getOwner().isDone())
                    setAction(RandomUtil.randomRange(0, 100) < 40 ? 1 : 2);
                }
                break;
              case 14:
                if (!locked)
                  if (idleTicks < 12) {
                    if (getOwner().getStepIndex() > (isKind(5) ? 0
                        : isKind(4) ? 1 : 2))
                      getOwner().setStepIndex(1);
                  } else {
                    if (idleTicks == 12)
                      setSpeedX(hasState(1) ? -15 : 15);
                    if (getOwner().getTimer() > 2)
                      getOwner().setStepIndex(2);
                    travel += Math.abs(speed);
                    if (!charging
                        && travel > 128 + (boxWidth << 1)) {
                      charging = true;
                      chargeLimit = travel;
                      travel = 0;
                      setFacing(hasState(1) ? 2 : 1);
                      setSpeedX(-getSpeed());
                    } else if (charging
                        && travel + speed >= chargeLimit) {
                      charging = false;
                      travel = 0;
                      chargeLimit = 0;
                      setFacing(hasState(1) ? 2 : 1);
                      setSpeedX(0);
                      setAction(RandomUtil.randomRange(0, 100) < 40 ? 1 : 2);
                    }
                  }
                break;
            }
            break;
        }
    }
    x += speed;
    y += frame;
    updateState();
    if (slots != null)
      slots.update();
  }

  /**
   * Walks back and forth, turning around at the region bounds and at
   * blocking tiles.
   */
  private void steer() {
    if (disabled)
      return;
    updateMovement();
    moveTicks++;
    if (!inBounds()) {
      // The region is mirrored: 1 and 2 swap, 3 and 4 swap.
      int region = getRegion();
      int dir;
      switch (region) {
        case 0:
          dir = 0;
          break;
        case 1:
          dir = 2;
          break;
        case 2:
          dir = 1;
          break;
        case 3:
          dir = 4;
          break;
        case 4:
          dir = 3;
          break;
        default:
          dir = region;
          break;
      }
      switch (dir) {
        case 1:
          setSpeedX(-Math.abs(getSpeed()));
          setFacing(dir);
          break;
        case 2:
          setSpeedX(Math.abs(getSpeed()));
          setFacing(dir);
          break;
      }
      return;
    }
    switch (Viewport.getTileAtSprite(this, 0, 0)) {
      case 1:
      case 2:
        if (Viewport.getTileAtSprite(this,
            facing == 2 ? stepSize : -stepSize, 0) == -1) {
          setFacing(facing == 2 ? 1 : 2);
          setSpeedX(-getSpeed());
        }
        break;
      case 4:
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
        setFacing(facing == 2 ? 1 : 2);
        setSpeedX(-getSpeed());
        break;
      case 31:
      case 32:
        setFacing(facing == 2 ? 1 : 2);
        setSpeedX(-getSpeed());
        break;
      case 99:
        setFacing(facing == 2 ? 1 : 2);
        setSpeedX(-getSpeed());
        break;
    }
  }

  public final void setAction(int newstate) {
    idleTicks = 0;
    action = newstate;
    charging = false;
    travel = 0;
    chargeLimit = 0;
    resetTicks = 0;
    switch (action) {
      case 1:
        setFrameIndex(0);
        setSpeedX(0);
        setFlipped(false);
        break;
      case 2:
        if (!disabled)
          if (inBounds())
            setFacing(Game.getPlayer().getX() < getX() ? 1 : 2);
        break;
      case 4:
        walkTicks = 0;
        setSpeedX(0);
        break;
      case 6:
        hitY = 0;
        hitX = 0;
        hitHeight = 0;
        hitWidth = 0;
        updateState();
        cooldown = 60;
        setFrameIndex(0);
        setSpeedX(0);
        setFlipped(false);
        break;
      case 11:
        setFacing(Game.getPlayer().getX() < getX() ? 1 : 2);
        if (isKind(3))
          phase = 0;
        setFlipped(true);
        break;
      case 12:
        setFacing(Game.getPlayer().getX() < getX() ? 1 : 2);
        setFlipped(true);
        break;
      case 13:
        setFacing(Game.getPlayer().getX() < getX() ? 1 : 2);
        boolean flag = true;
        switch (kind2) {
          case 5:
            flag = false;
            break;
          case 3:
          case 4:
            flag = true;
            break;
        }
        if (!flag)
          setAction(1);
        else if (isKind(3)) {
          setTimer(0);
          setFlipped(true);
        } else if (isKind(4)) {
          setTimer(0);
          setFlipped(true);
        } else
          setFlipped(true);
        break;
      case 14:
        if (!locked) {
          if (inBounds())
            setFacing(Game.getPlayer().getX() < getX() ? 1 : 2);
          setSpeedX(0);
          setFlipped(true);
        }
        break;
    }
    if (frameTable == null)
      if ((frameTable = DataTables.getRecord(0)) == null)
        frameRects = null;
      else {
        frameRects = new int[frameTable.lineCount][];
        for (int i = 0; i < frameRects.length; i++) {
          int len = TextBox.split(frameTable.getLine(i), "|").length;
          frameRects[i] = new int[len];
          for (int c = 0; c < frameRects[i].length; c++)
            frameRects[i][c] = DataTables.parseIntField(
                frameTable.getLine(i), c);
        }
      }
    if (frameRects == null) {
      setOwner((Animation) null);
      return;
    }
    // Rows are matched by kind (column 0) and action (column 1).
    for (int i = 0; i < frameRects.length; i++) {
      if (frameRects[i][0] == kind2 && frameRects[i][1] == action) {
        Animation a = new Animation(frameRects[i][4] > 0);
        a.addStep(frameRects[i][2], frameRects[i][3]);
        a.setPauseLength(frameRects[i][5]);
        a.setAnimId(frameRects[i][7]);
        setOwner(a);
        if (frameRects[i][6] > 0)
          setLives(frameRects[i][6]);
        lane = frameRects[i][10];
        group = frameRects[i][11];
        lives = frameRects[i][8];
        spawnX = frameRects[i][9];
        break;
      }
    }
  }

  private void spawnShot(int id) {
    super.reset();
    Bullet s = Bullet.create(id, this);
    s.setAction(2);
    s.setFacing(facing);
    s.setPosition(x, y);
    s.setSpeedX(s.hasState(2) ? s.phase : -s.phase);
    switch (id) {
      case 44:
        s.setFrameIndex(s.spawnFrame);
        break;
    }
    slots.add(s);
  }

  public final void updateState() {
    switch (facing) {
      case 1:
        setBodyBox(x + offsetX - width, y - offsetY, width, height);
        setAttackBox(x - lives - lane, y - spawnX, lane, group);
        break;
      default:
        setBodyBox(x - offsetX, y - offsetY, width, height);
        setAttackBox(x + lives, y - spawnX, lane, group);
        break;
    }
  }

  public final void takeDamage(int damage) {
    hp += damage;
    if (damage <= 0)
      if (hp <= 0)
        setAction(4);
      else
        switch (action) {
          default:
            setAction(3);
            break;
          case 3:
          case 11:
          case 12:
          case 13:
          case 14:
            break;
        }
  }

  private boolean isKind(int kind) {
    if (kind2 == kind)
      return true;
    return false;
  }

  public final void loadKind(int kind) {
    kind2 = kind;
    if (nameTable == null)
      nameTable = DataTables.getRecord(1);
    String[] parts = DataTables.filterRecords(nameTable,
        new int[] { 0 }, new String[] { String.valueOf(kind2) });
    if (parts == null || parts.length < 1)
      return;
    String line = parts[0];
    setTypeId(DataTables.parseIntField(line, 1));
    setSortKey(getBoundY());
    setX(DataTables.parseShortField(line, 3));
    setY(DataTables.parseShortField(line, 4));
    setHitBox(DataTables.parseIntField(line, 7),
        DataTables.parseIntField(line, 8),
        DataTables.parseIntField(line, 5),
        DataTables.parseIntField(line, 6));
    setRegion(DataTables.parseIntField(line, 2));
    setLaneValue(DataTables.parseIntField(line, 13));
    int bw = DataTables.parseIntField(line, 14);
    int bh = DataTables.parseIntField(line, 15);
    int ox = DataTables.parseIntField(line, 16);
    int oy = DataTables.parseIntField(line, 17);
    baseX = ox;
    baseY = oy;
    setBounds(getX() - bw / 2 + ox, getY() - bh / 2 + oy, bw, bh);
    for (int i = 0; i < DataTables.parseIntArray(DataTables.getStringField(line, 9)).length
        && i < DataTables.parseIntArray(DataTables.getStringField(line, 10)).length; i++)
      DataTables.parseIntArray(DataTables.getStringField(line, 10));
  }

}
