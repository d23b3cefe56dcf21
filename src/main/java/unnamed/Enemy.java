package unnamed;

public final class Enemy extends Sprite2 {
  public int type;
  private int phase;
  private int cooldown;
  private int idleTicks, state2 = 0, stateTicks;
  private int walkTicks;
  private boolean charging;
  private int chargeLimit;
  private int resetTicks;
  private static TextBox frameTable, nameTable;
  private static int[][] frameRects;
  private int eventId;
  private boolean locked;
  private int moveTicks;
  public int boxOffsetX, boxOffsetY;


  public final void draw(int x, int y) {
    int flip = state == 2 ? 0 : 2;
    if (isActive())
      if (anim() != null)
        if (!isAction(4) || walkTicks % 4 < 2)
          anim().drawAt(x() - x, y() - y, -1, 100, flip);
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
        if (GameWorld.getPlayer().onGround()) {
          if (!GameWorld.canvas.inCutscene)
            if (isActive())
              if (SpriteGroup.inRect(GameWorld.getPlayer().x(), GameWorld.getPlayer().y(),
                  atkX + GameWorld.getPlayer().width, 0, atkX + atkWidth,
                  GameWorld.map.height()))
                switch (type) {
                  case 3:
                    if (GameWorld.handleKey(eventId, 2)) {
                      setState(3);
                      GameWorld.showPanel = true;
                      GameWorld.target = this;
                    }
                    break;
                  case 4:
                    if (GameWorld.handleKey(eventId, 2)) {
                      setState(3);
                      GameWorld.showPanel = true;
                      GameWorld.target = this;
                    }
                    break;
                  case 5:
                    if (GameWorld.handleKey(eventId, 2)) {
                      setState(3);
                      GameWorld.showPanel = true;
                      GameWorld.target = this;
                    }
                    break;
                }
        }
        break;
    }
    switch (action) {
      case 4:
        setDx(0);
        anim().setStepIndex(0);
        walkTicks++;
        if (walkTicks > 8) {
          if (idleTicks > 8 && !isState(5))
            switch (type) {
              case 3:
                setState(5);
                setActive(false);
                GameWorld.handleKey(eventId, 4);
                break;
              case 4:
                setState(5);
                GameWorld.handleKey(eventId, 4);
                setActive(false);
                break;
              case 5:
                setState(5);
                GameWorld.handleKey(eventId, 4);
                setActive(false);
                break;
            }
        } else {
          idleTicks = 0;
          if (anim().getStepIndex() == anim().getStepCount() - 3
              && !isState(4)) {
            switch (type) {
              case 3:
                setState(4);
                GameWorld.handleKey(eventId, 3);
                break;
              case 4:
                setState(4);
                GameWorld.handleKey(eventId, 3);
                break;
              case 5:
                setState(4);
                GameWorld.handleKey(eventId, 3);
                break;
            }
          }
          if (GameWorld.canvas.inCutscene) {
            idleTicks = 0;
            anim().setStepIndex(anim().getStepCount() - 1);
          }
        }
        break;
    }
    switch (action) {
      case 3:
        if (anim().isDone()) {
          setAction(1);
          GameWorld.moveSprite(this);
        }
        break;
      case 6:
        setDx(0);
        cooldown--;
        if (cooldown < 0)
          setAction(GameCore.randomRange(0, 100) < 40 ? 1 : 2);
        break;
      default:
        switch (type) {
          case 3:
            switch (action) {
              case 1:
                updateMovement();
                break;
              case 2:
                steer();
                break;
              case 11:
                setDx(0);
                if (anim().isDone())
                  setAction(GameCore.randomRange(0, 100) < 40 ? 1 : 2);
                break;
              case 12:
                setDx(0);
                if (idleTicks < 12) {
                  if (anim().getTimer() > 0)
                    anim().setStepIndex(0);
                } else {
                  if (anim().getTimer() == 3) {
                    spawnShot(43);
                  } else if (anim().getTimer() == 6) {
                    spawnShot(43);
                  }
                  if (anim().isDone())
                    setAction(GameCore.randomRange(0, 100) < 40 ? 1 : 2);
                }
                break;
              case 13:
                setDx(0);
                if (idleTicks < 24) {
                  if (anim().getTimer() >= 1)
                    anim().setStepIndex(1);
                } else {
                  if (anim().getTimer() == 3)
                    spawnShot(44);
                  if (anim().isDone())
                    setAction(GameCore.randomRange(0, 100) < 40 ? 1 : 2);
                }
                break;
            }
            break;
          case 4:
          case 5:
            switch (action) {
              case 1:
                updateMovement();
                break;
              case 2:
                steer();
                break;
              case 11:
                setDx(0);
                if (idleTicks < 12) {
                  if (anim().getTimer() > 0)
                    anim().setStepIndex(0);
                } else {
                  if (anim().getTimer() == 2)
                    spawnShot(46);
                  if (anim().isDone())
                    setAction(GameCore.randomRange(0, 100) < 40 ? 1 : 2);
                }
                break;
              case 12:
                setDx(0);
                if (idleTicks < 12) {
                  if (anim().getTimer() > 0)
                    anim().setStepIndex(0);
                } else {
                  if (anim().getTimer() == 2)
                    spawnShot(47);
                  if (anim().isDone())
                    setAction(GameCore.randomRange(0, 100) < 40 ? 1 : 2);
                }
                break;
              case 13:
                setDx(0);
                if (idleTicks < 12) {
                  if (anim().getTimer() > 0)
                    anim().setStepIndex(0);
                } else {
                  if (anim().getTimer() == 2)
                    spawnShot(48);
                  if (anim().isDone())
                    setAction(GameCore.randomRange(0, 100) < 40 ? 1 : 2);
                }
                break;
              case 14:
                if (!locked)
                  if (idleTicks < 12) {
                    if (anim().getStepIndex() > (isKind(5) ? 0
                        : isKind(4) ? 1 : 2))
                      anim().setStepIndex(1);
                  } else {
                    if (idleTicks == 12)
                      setDx(facing(1) ? -15 : 15);
                    if (anim().getTimer() > 2)
                      anim().setStepIndex(2);
                    travel += Math.abs(speed);
                    if (!charging
                        && travel > 128 + (boxWidth << 1)) {
                      charging = true;
                      chargeLimit = travel;
                      travel = 0;
                      setDirection(facing(1) ? 2 : 1);
                      setDx(-dx());
                    } else if (charging
                        && travel + speed >= chargeLimit) {
                      charging = false;
                      travel = 0;
                      chargeLimit = 0;
                      setDirection(facing(1) ? 2 : 1);
                      setDx(0);
                      setAction(GameCore.randomRange(0, 100) < 40 ? 1 : 2);
                    }
                  }
                break;
            }
            break;
        }
    }
    x += speed;
    y += frame;
    updateBounds();
    if (slots != null)
      slots.update();
  }

  /**
   * Walks back and forth, turning around at the region bounds and at
   * blocking tiles.
   */
  private void steer() {
    if (freeMove)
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
          setDx(-Math.abs(dx()));
          setDirection(dir);
          break;
        case 2:
          setDx(Math.abs(dx()));
          setDirection(dir);
          break;
      }
      return;
    }
    switch (Viewport.tileUnder(this, 0, 0)) {
      case 1:
      case 2:
        if (Viewport.tileUnder(this,
            state == 2 ? stepSize : -stepSize, 0) == -1) {
          setDirection(state == 2 ? 1 : 2);
          setDx(-dx());
        }
        break;
      case 4:
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
        setDirection(state == 2 ? 1 : 2);
        setDx(-dx());
        break;
      case 31:
      case 32:
        setDirection(state == 2 ? 1 : 2);
        setDx(-dx());
        break;
      case 99:
        setDirection(state == 2 ? 1 : 2);
        setDx(-dx());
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
        setDy(0);
        setDx(0);
        setAttacking(false);
        break;
      case 2:
        setAttacking(false);
        if (!freeMove)
          if (inBounds())
            setDirection(GameWorld.getPlayer().x() < x() ? 1 : 2);
        break;
      case 4:
        walkTicks = 0;
        setDx(0);
        break;
      case 6:
        hitY = 0;
        hitX = 0;
        hitHeight = 0;
        hitWidth = 0;
        updateBounds();
        cooldown = 60;
        setDy(0);
        setDx(0);
        setAttacking(false);
        break;
      case 11:
        setDirection(GameWorld.getPlayer().x() < x() ? 1 : 2);
        if (isKind(3))
          phase = 0;
        setAttacking(true);
        break;
      case 12:
        setDirection(GameWorld.getPlayer().x() < x() ? 1 : 2);
        setAttacking(true);
        break;
      case 13:
        setDirection(GameWorld.getPlayer().x() < x() ? 1 : 2);
        boolean flag = true;
        switch (type) {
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
          setAttacking(true);
        } else if (isKind(4)) {
          setTimer(0);
          setAttacking(true);
        } else
          setAttacking(true);
        break;
      case 14:
        if (!locked) {
          if (inBounds())
            setDirection(GameWorld.getPlayer().x() < x() ? 1 : 2);
          setDx(0);
          setAttacking(true);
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
      setOwner((MenuList) null);
      return;
    }
    // Rows are matched by kind (column 0) and action (column 1).
    for (int i = 0; i < frameRects.length; i++) {
      if (frameRects[i][0] == type && frameRects[i][1] == action) {
        MenuList a = new MenuList(frameRects[i][4] > 0);
        a.addStep(frameRects[i][2], frameRects[i][3]);
        a.setPauseLength(frameRects[i][5]);
        a.setAnimId(frameRects[i][7]);
        setOwner(a);
        if (frameRects[i][6] > 0)
          setDamage(frameRects[i][6]);
        lane = frameRects[i][10];
        group = frameRects[i][11];
        lives = frameRects[i][8];
        spawnX = frameRects[i][9];
        break;
      }
    }
  }

  private void spawnShot(int id) {
    initSlots();
    Bullet s = Bullet.create(id, this);
    s.setAction(2);
    s.setDirection(state);
    s.setPosition(x, y);
    s.setDx(s.facing(2) ? s.flySpeed : -s.flySpeed);
    switch (id) {
      case 44:
        s.setDy(s.spawnFrame);
        break;
    }
    slots.add(s);
  }

  public final void updateBounds() {
    switch (state) {
      case 1:
        setBox(x + offsetX - width, y - offsetY, width, height);
        setHitBox(x - lives - lane, y - spawnX, lane, group);
        break;
      default:
        setBox(x - offsetX, y - offsetY, width, height);
        setHitBox(x + lives, y - spawnX, lane, group);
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
    if (type == kind)
      return true;
    return false;
  }

  public final void setType(int kind) {
    type = kind;
    if (nameTable == null)
      nameTable = DataTables.getRecord(1);
    String[] parts = DataTables.filterRecords(nameTable,
        new int[] { 0 }, new String[] { String.valueOf(type) });
    if (parts == null || parts.length < 1)
      return;
    String line = parts[0];
    setMaxHp(DataTables.parseIntField(line, 1));
    setHp(maxHp());
    setWidth(DataTables.parseShortField(line, 3));
    setHeight(DataTables.parseShortField(line, 4));
    setSpriteBounds(DataTables.parseIntField(line, 7),
        DataTables.parseIntField(line, 8),
        DataTables.parseIntField(line, 5),
        DataTables.parseIntField(line, 6));
    setPoints(DataTables.parseIntField(line, 2));
    setLaneValue(DataTables.parseIntField(line, 13));
    int bw = DataTables.parseIntField(line, 14);
    int bh = DataTables.parseIntField(line, 15);
    int ox = DataTables.parseIntField(line, 16);
    int oy = DataTables.parseIntField(line, 17);
    boxOffsetX = ox;
    boxOffsetY = oy;
    setAtkBox(x() - bw / 2 + ox, y() - bh / 2 + oy, bw, bh);
    for (int i = 0; i < DataTables.parseIntArray(DataTables.getStringField(line, 9)).length
        && i < DataTables.parseIntArray(DataTables.getStringField(line, 10)).length; i++)
      DataTables.parseIntArray(DataTables.getStringField(line, 10));
  }

  public final void setParam(int id) {
    eventId = id;
  }

}
