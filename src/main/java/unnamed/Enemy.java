/*
 * Runs a boss enemy of kind 3, 4 or 5. Each update first runs a boss-event state machine: it waits
 * for the player, then reports the fight and the death to GameWorld. It then runs an action state
 * machine: walk, steer, fire shots, charge, recoil, death blink. Finally it applies dx and dy and
 * rebuilds the boxes. setAction resets the per-action counters and pulls the animation and attack
 * box from a rules table that is loaded once from DataTables record 0. setType pulls stats from
 * record 1 and must run after the position is set, since the trigger area is centred on it.
 */
package unnamed;

public final class Enemy extends Sprite2 {
  public int type;
  private int phase;
  private int cooldown;
  /**
   * idleTicks counts ticks since the last setAction, which zeroes it. eventState walks 0
   * (waiting), 3 (fight started), 4 (dying, event 3 sent), 5 (gone, event 4 sent). stateTicks
   * counts ticks since the last state change.
   */
  private int idleTicks, eventState = 0, stateTicks;
  private int blinkTimer;
  private boolean charging;
  private int chargeLimit;
  private int resetTicks;
  private static TextBox actionTable, typeTable;
  private static int[][] actionRules;
  private int eventId;
  private boolean locked;
  private int moveTicks;
  public int boxOffsetX, boxOffsetY;


  public final void draw(int x, int y) {
    // Flip is 0 when facing direction 2 and 2 otherwise; Hazard.draw uses the opposite mapping.
    int flip = direction == 2 ? 0 : 2;
    if (isActive())
      if (anim() != null)
        if (!isAction(4) || blinkTimer % 4 < 2)
          anim().drawAt(x() - x, y() - y, -1, 100, flip);
    if (bullets != null)
      bullets.draw(x, y);
  }

  private void setEventState(int next) {
    eventState = next;
    stateTicks = 0;
  }

  private boolean isEventState(int state) {
    if (eventState == state)
      return true;
    return false;
  }

  public final void update() {
    if (!isActive())
      return;
    idleTicks++;
    stateTicks++;
    switch (eventState) {
      case 0:
        // In state 0 the fight starts only when the player is on the ground and outside a
        // cutscene. The player's x must also be inside the rectangle passed to inRect, whose
        // horizontal bounds are areaX plus the player's width and areaX plus areaWidth, and which
        // spans the whole map height.
        if (GameWorld.getPlayer().onGround()) {
          if (!GameWorld.screen.inCutscene)
            if (isActive())
              if (SpriteGroup.inRect(GameWorld.getPlayer().x(), GameWorld.getPlayer().y(),
                  areaX + GameWorld.getPlayer().width, 0, areaX + areaWidth,
                  GameWorld.map.height()))
                switch (type) {
                  case 3:
                    // Only when GameWorld accepts boss event 2 for this eventId does the enemy
                    // enter state 3 and register itself as the boss shown in the boss bar.
                    // Otherwise it keeps checking every tick.
                    if (GameWorld.handleBossEvent(eventId, 2)) {
                      setEventState(3);
                      GameWorld.showBossBar = true;
                      GameWorld.boss = this;
                    }
                    break;
                  case 4:
                    if (GameWorld.handleBossEvent(eventId, 2)) {
                      setEventState(3);
                      GameWorld.showBossBar = true;
                      GameWorld.boss = this;
                    }
                    break;
                  case 5:
                    if (GameWorld.handleBossEvent(eventId, 2)) {
                      setEventState(3);
                      GameWorld.showBossBar = true;
                      GameWorld.boss = this;
                    }
                    break;
                }
        }
        break;
    }
    switch (action) {
      // Death sequence. For blinkTimer up to 8, idleTicks is forced back to 0, so it only starts
      // counting on tick 9. At tick 17 idleTicks reaches 9, and state 5, boss event 4 and
      // deactivation follow. After that, update returns at its first check.
      case 4:
        setDx(0);
        anim().setStepIndex(0);
        blinkTimer++;
        if (blinkTimer > 8) {
          if (idleTicks > 8 && !isEventState(5))
            switch (type) {
              case 3:
                setEventState(5);
                setActive(false);
                GameWorld.handleBossEvent(eventId, 4);
                break;
              case 4:
                setEventState(5);
                GameWorld.handleBossEvent(eventId, 4);
                setActive(false);
                break;
              case 5:
                setEventState(5);
                GameWorld.handleBossEvent(eventId, 4);
                setActive(false);
                break;
            }
        } else {
          idleTicks = 0;
          // The isEventState(4) guard makes boss event 3 go out at most once per death.
          if (anim().getStepIndex() == anim().getStepCount() - 3
              && !isEventState(4)) {
            switch (type) {
              case 3:
                setEventState(4);
                GameWorld.handleBossEvent(eventId, 3);
                break;
              case 4:
                setEventState(4);
                GameWorld.handleBossEvent(eventId, 3);
                break;
              case 5:
                setEventState(4);
                GameWorld.handleBossEvent(eventId, 3);
                break;
            }
          }
          // During a cutscene the death is held on the last animation step, and idleTicks stays 0,
          // so the deactivation countdown cannot start.
          if (GameWorld.screen.inCutscene) {
            idleTicks = 0;
            anim().setStepIndex(anim().getStepCount() - 1);
          }
        }
        break;
    }
    switch (action) {
      case 3:
        // Recoil (action 3) ends when its animation finishes; the enemy then returns to action 1
        // and is handed to GameWorld.moveSprite.
        if (anim().isDone()) {
          setAction(1);
          GameWorld.moveSprite(this);
        }
        break;
      // Action 6 stands still. setAction(6) sets cooldown to 60, so after 61 ticks it falls below
      // 0. A roll of randomRange(0, 100) below 40 then picks action 1, otherwise action 2; every
      // attack ends with the same roll.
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
                // Wind-up: for the first 12 ticks of the action, the animation is pinned to step 0
                // whenever its timer has advanced.
                if (idleTicks < 12) {
                  if (anim().getTimer() > 0)
                    anim().setStepIndex(0);
                } else {
                  // After the wind-up, kind 3 fires shot 43 twice per cycle, when the animation
                  // timer reads 3 and again when it reads 6.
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
                // This attack has a longer 24-tick hold on step 1 and fires a single shot 44,
                // which also falls, because spawnShot gives it startDy.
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
                  // Kinds 4 and 5 share these attacks. Each fires one shot (46, 47 or 48) when the
                  // timer reads 2.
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
                // Charge. When locked is true the action does nothing. Otherwise it holds a
                // wind-up pose for 12 ticks: the step is rewound to 1 whenever it passes the cap
                // of 0 for kind 5, 1 for kind 4, or 2 otherwise.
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
                    travel += Math.abs(dx);
                    // The outbound leg ends once travel exceeds 128 + 2 × boxWidth. For example,
                    // boxWidth 40 gives 208, which is passed after 14 ticks at 15 (210). That
                    // distance is kept as chargeLimit, travel restarts at 0 and the dash reverses.
                    if (!charging
                        && travel > 128 + (boxWidth << 1)) {
                      charging = true;
                      chargeLimit = travel;
                      travel = 0;
                      setDirection(facing(1) ? 2 : 1);
                      setDx(-dx());
                    } else if (charging
                        && travel + dx >= chargeLimit) {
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
    // Movement is applied after every branch, and the boxes are rebuilt after it, so setDx calls
    // made above take effect this same tick.
    x += dx;
    y += dy;
    updateBounds();
    if (bullets != null)
      bullets.update();
  }

  /**
   * Walks back and forth, turning around at the region bounds and at
   * blocking tiles.
   */
  private void steer() {
    // Enemies flagged freeMove never steer. The others first move normally, then check region
    // bounds, then the tile underneath.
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
    // On tiles 1 and 2 the enemy turns only when the tile one stepSize ahead reads -1, which stops
    // it at the end of the tile run. Tiles 4, 6, 8–11, 31, 32 and 99 always turn it around.
    switch (Viewport.tileUnder(this, 0, 0)) {
      case 1:
      case 2:
        if (Viewport.tileUnder(this,
            direction == 2 ? stepSize : -stepSize, 0) == -1) {
          setDirection(direction == 2 ? 1 : 2);
          setDx(-dx());
        }
        break;
      case 4:
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
        setDirection(direction == 2 ? 1 : 2);
        setDx(-dx());
        break;
      case 31:
      case 32:
        setDirection(direction == 2 ? 1 : 2);
        setDx(-dx());
        break;
      case 99:
        setDirection(direction == 2 ? 1 : 2);
        setDx(-dx());
        break;
    }
  }

  public final void setAction(int newAction) {
    // Every action change clears the tick counter and any charge progress, so a charge interrupted
    // by recoil starts over.
    idleTicks = 0;
    action = newAction;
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
        blinkTimer = 0;
        setDx(0);
        break;
      case 6:
        // Action 6 zeroes the hit box, so the enemy deals no contact damage during its cooldown.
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
        // Kind 5 has no action 13, so the call is redirected to setAction(1). That nested call
        // loads the action-1 animation, and the lookup below then repeats for action 1, because
        // the action field is already 1.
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
    // The table is parsed once and shared by all enemies. If record 0 is missing, actionTable
    // stays null, so every later call retries the load.
    if (actionTable == null)
      if ((actionTable = DataTables.getRecord(0)) == null)
        actionRules = null;
      else {
        actionRules = new int[actionTable.lineCount][];
        for (int i = 0; i < actionRules.length; i++) {
          int len = TextBox.split(actionTable.getLine(i), "|").length;
          actionRules[i] = new int[len];
          for (int c = 0; c < actionRules[i].length; c++)
            actionRules[i][c] = DataTables.parseIntField(
                actionTable.getLine(i), c);
        }
      }
    if (actionRules == null) {
      setAnim(null);
      return;
    }
    // Rows are matched by kind (column 0) and action (column 1).
    for (int i = 0; i < actionRules.length; i++) {
      if (actionRules[i][0] == type && actionRules[i][1] == action) {
        MenuList a = new MenuList(actionRules[i][4] > 0);
        a.addStep(actionRules[i][2], actionRules[i][3]);
        a.setPauseLength(actionRules[i][5]);
        a.setAnimId(actionRules[i][7]);
        setAnim(a);
        if (actionRules[i][6] > 0)
          setDamage(actionRules[i][6]);
        attackWidth = actionRules[i][10];
        attackHeight = actionRules[i][11];
        attackOffsetX = actionRules[i][8];
        attackOffsetY = actionRules[i][9];
        break;
      }
    }
  }

  /**
   * Shots start at the enemy's position with its direction, moving at flySpeed in the positive
   * direction when facing 2. They go into the enemy's own bullet group, which update and draw
   * drive.
   */
  private void spawnShot(int id) {
    initBullets();
    Bullet s = Bullet.create(id, this);
    s.setAction(2);
    s.setDirection(direction);
    s.setPosition(x, y);
    s.setDx(s.facing(2) ? s.flySpeed : -s.flySpeed);
    switch (id) {
      case 44:
        s.setDy(s.startDy);
        break;
    }
    bullets.add(s);
  }

  public final void updateBounds() {
    // Facing 1 mirrors both boxes to the left of x. For example, with x=100, offsetX=10 and
    // width=40, the body box starts at 70 when facing 1 and at 90 otherwise.
    switch (direction) {
      case 1:
        setBox(x + offsetX - width, y - offsetY, width, height);
        setHitBox(x - attackOffsetX - attackWidth, y - attackOffsetY, attackWidth, attackHeight);
        break;
      default:
        setBox(x - offsetX, y - offsetY, width, height);
        setHitBox(x + attackOffsetX, y - attackOffsetY, attackWidth, attackHeight);
        break;
    }
  }

  public final void hurt(int damage) {
    // Damage is added to hp, so hits arrive as negative amounts. A positive amount raises hp with
    // no reaction. A hit that leaves hp at 0 or below starts the death sequence; any other hit
    // causes recoil, unless the enemy is already recoiling or in attacks 11 to 14, which keep
    // running.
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
    if (typeTable == null)
      typeTable = DataTables.getRecord(1);
    // The first row of record 1 whose column 0 equals the kind is used; with no such row, no stats
    // change. Column 1 is max hp, 2 points, 3–4 size, 5–8 sprite bounds and 13 move speed.
    String[] parts = DataTables.filterRecords(typeTable,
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
    setMoveSpeed(DataTables.parseIntField(line, 13));
    int bw = DataTables.parseIntField(line, 14);
    int bh = DataTables.parseIntField(line, 15);
    boxOffsetX = DataTables.parseIntField(line, 16);
    boxOffsetY = DataTables.parseIntField(line, 17);
    // The trigger area is centred on the current position plus the box offset. For example, x=200,
    // bw=100 and boxOffsetX 0 give areaX 150.
    setArea(x() - bw / 2 + boxOffsetX, y() - bh / 2 + boxOffsetY, bw, bh);
    for (int i = 0; i < DataTables.parseIntArray(DataTables.getStringField(line, 9)).length
        && i < DataTables.parseIntArray(DataTables.getStringField(line, 10)).length; i++)
      DataTables.parseIntArray(DataTables.getStringField(line, 10));
  }

  public final void setParam(int id) {
    // eventId identifies this boss in every GameWorld.handleBossEvent call.
    eventId = id;
  }

}
