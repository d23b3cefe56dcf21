/*
 * An actor sprite that walks, patrols, attacks, shoots and takes damage, run as a state machine
 * over action codes 1 to 6. tick runs one frame of the current action, handles the patrol
 * turnaround, then applies dx and dy to the position. setAction switches state: it sets speed,
 * timers and the attack box, then installs an animation from the first row of record 7 that
 * matches the sprite's type and the new action. setType loads stats from a record 8 row and should
 * come before setAction, since the animation lookup keys on type. setTarget starts an attack. draw
 * and animate render and advance the bullets that spawnShot creates.
 */
package unnamed;

public class Coin extends Sprite2
{
    /**
     * Key for both the stats lookup in setType and the animation lookup in setAction; tick and
     * spawnShot give types 5 and 9 a shooting attack.
     */
    protected int            type;
    /**
     * Counts ticks since the last setAction call: tick increments it and setAction zeroes it.
     */
    private int idleTimer;

    /**
     * Drives action 4: setAction(4) zeroes it, tick raises it by one per tick, and the sprite
     * deactivates once it exceeds 8.
     */
    private int blinkTimer;


    /**
     * Shared by all instances and loaded lazily from record 7 on the first setAction call.
     */
    private static TextBox   actionTable;
    /**
     * Shared by all instances and loaded lazily from record 8 on the first setType call.
     */
    private static TextBox   typeTable;
    /**
     * One int row per line of the action table, parsed by column; stays null when record 7 is
     * missing.
     */
    private static int[][]   actionRules;

    /**
     * (x, y) is the camera origin: the sprite is drawn at its world position minus it, and the
     * bullets get the same offset.
     */
    public void draw(int x, int y)
    {
        if (isActive())
        {
            int alpha = (direction == 2 ? 0 : 2);

            // During action 4 the sprite is drawn only when blinkTimer % 4 is 0 or 1, so it shows
            // for two ticks and hides for two (0 and 1 shown, 2 and 3 hidden, 4 and 5 shown).
            if (!isAction(4) || (blinkTimer % 4) < 2)
                anim().drawAt((x() - x), (y() - y), -1, 100, alpha);

        }

        // Bullets are drawn even when the sprite is inactive, so shots already fired stay on
        // screen.
        if (bullets != null)
        {
            bullets.draw(x, y);
        }
    }

    /**
     * Advances only the bullets; the sprite's own actions advance in tick.
     */
    public final void animate()
    {
        if (bullets != null)
            bullets.update();
    }

    /**
     * Inactive sprites are skipped entirely, including the hurtTimer countdown.
     */
    public void tick()
    {
        if (!isActive())
            return;

        if (hurtTimer > 0)
            hurtTimer--;

        idleTimer++;

        switch (action)
        {
            // Action 1 stands still; dx is forced to 0 before updateMovement.
            case 1:
                dx = 0;
                updateMovement();
                break;

            case 2:
                // For patrolling sprites, a patrolRange of 0 drops back to standing before any
                // tile is checked.
                if (!freeMove)
                {
                    updateMovement();
                    if (patrolRange == 0)
                    {
                        setAction(1);
                        break;
                    }
                }
                // The tile under the sprite decides turning. On tile kinds 1 and 2 the sprite
                // turns only if the tile one stepSize ahead reads -1. Kinds 4, 6, 8 to 11, 31, 32
                // and 99 always flip the facing and negate dx.
                switch (Viewport.tileUnder(this, 0, 0))
                {
                    case 1:
                    case 2:
                        if (Viewport.tileUnder(this, direction == 2 ? stepSize : -stepSize, 0) == -1)
                        {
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
                        // For these tile kinds tick returns here, which skips both the patrol step
                        // and the position update for this tick.
                        return;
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
                break;

            // Action 3 holds still until its animation finishes, then resumes walking.
            case 3:
                dx = 0;

                if (anim().isDone())
                {
                    setAction(2);
                }
                break;

            // Action 4 holds the animation on its first step while blinkTimer counts up; at 9 the
            // sprite deactivates.
            case 4:
                dx = 0;
                anim().setStepIndex(0);
                blinkTimer++;
                if (blinkTimer > 8)
                    setActive(false);
                break;

            // Types 5 and 9 fire when the animation timer reads exactly 3. Types 1, 5 and 9 stand
            // still while attacking. For other types a nonzero dx is kept, and the attack ends
            // early if the tile one dx ahead reads -1.
            case 5:
                switch (type)
                {
                    case 1:
                        dx = 0;
                        break;
                    case 5:
                    case 9:
                        if (anim.getTimer() == 3)
                            spawnShot();
                        dx = 0;
                }
                if (dx != 0)
                    switch (Viewport.tileUnder(this, dx, 0))
                    {
                        case -1:
                            setAction(2);
                            break;
                    }
                // The null check covers types with no matching row in the action table, for which
                // setAction installs a null animation.
                if ((anim() != null) && (anim().isDone()))
                    setAction(2);
                break;

            case 6:
                // Gravity: the first airborne tick only sets falling, and each later one adds 4 to
                // dy before GameWorld.moveSprite moves the sprite.
                if (!onGround())
                {
                    if (falling)
                    {
                        setDy(dy() + 4);
                    } else
                    {
                        falling = true;
                    }
                    GameWorld.moveSprite(this);
                } else
                {
                    setDy(0);
                }
                // cooldown starts at 60 from setAction(6), so walking resumes once it drops below
                // 0, after 61 ticks.
                cooldown--;
                if (cooldown < 0)
                {
                    setAction(2);
                }
                dx = 0;
        }

        // Patrol: turn around after walking patrolRange
        if (!freeMove)
        {
            // A patrolRange of -1 is replaced by 128 on the first tick of a patrolling sprite.
            if (patrolRange == -1)
                patrolRange = 128;

            if ((patrolRange == 0) && (isAction(2)))
            {
                setAction(1);
            } else
            {
                // travel accumulates the absolute distance walked. Once it passes patrolRange, the
                // overshoot is taken out of dx and the sprite turns. Example: facing 2,
                // patrolRange 128, travel 126, dx 4. travel becomes 130, dx becomes 4 - (130 -
                // 128) = 2, direction becomes 1 and travel resets to 0.
                travel += Math.abs(dx);
                switch (direction)
                {
                    case 1:
                        if (travel > patrolRange)
                        {
                            setDx((dx + travel) - patrolRange);
                            setDirection(2);
                            travel = 0;
                        }

                        break;
                    case 2:
                        if (travel > patrolRange)
                        {
                            setDx(dx - (travel - patrolRange));
                            setDirection(1);
                            travel = 0;
                        }
                        break;
                }

            }

        }

        // dy is cleared after each move, so the vertical motion in a tick comes only from what
        // that tick set. Bounds are rebuilt from the new position.
        x += dx;
        y += dy;
        setDy(0);
        updateBounds();
    }

    /**
     * Starts action 5 when other lies on the facing side within range; it does nothing while
     * isBusy is true or other is null. Example: facing 1 at x 100 with range 40, it triggers for
     * other.x from 60 to 100.
     */
    public final void setTarget(Sprite2 other)
    {
        if (isBusy() || other == null)
            return;

        switch (direction)
        {
            case 1:
                if (x >= other.x())
                {
                    if ((x - other.x()) <= range)
                    {
                        setAction(5);
                    }
                }
                break;

            case 2:
                if (x <= other.x())
                {
                    if ((other.x() - x) <= range)
                    {
                        setAction(5);
                    }
                }

                break;

        }

    }

    public void setAction(int newAction)
    {
        // Leaving or re-entering action 5 clears the attacking flag; case 5 sets it again.
        if (isAction(5))
        {
            setAttacking(false);
        }
        MenuList a;
        switch (newAction)
        {
            case 1:
                // Actions 1, 2 and 5 turn toward the player only when the player is farther than
                // range horizontally, so a nearby player does not flip the facing.
                if (Math.abs(x - GameWorld.player.x()) > range)
                                setDirection(GameWorld.getPlayer().x() < x() ? 1 : 2);
                setDx(0);
                break;
            case 2:
                // Free movers take dx from moveSpeed by facing. Other sprites keep their current
                // dx and fall back to standing when patrolRange is 0.
                if (freeMove)
                    switch (direction())
                    {
                        case 1:
                            setDx(-moveSpeed());
                            break;
                        case 2:
                            setDx(moveSpeed());
                    }
                else
                {
                    if (Math.abs(x - GameWorld.player.x()) > range)
                        setDirection(GameWorld.getPlayer().x() < x() ? 1 : 2);
                    if (patrolRange == 0)
                    {
                        setAction(1);
                        // Returning keeps the state set by the nested setAction(1) instead of
                        // overwriting action with 2.
                        return;
                    }
                }
                break;
            case 3:
                // tick counts hurtTimer down by one per tick.
                hurtTimer = 24;
                setDx(0);
                break;
            case 4:
                // Restarting blinkTimer makes the flicker and deactivation in tick count from
                // zero.
                blinkTimer = 0;
                break;
            case 5:
                setDx(0);
                if (Math.abs(x - GameWorld.player.x()) > range)
                    setDirection(GameWorld.getPlayer().x() < x() ? 1 : 2);
                // Damage is refreshed from power each time an attack starts, so setPower takes
                // effect at the next attack.
                setDamage(power);
                setAttacking(true);
                break;
            case 6:
                // Action 6 empties the attack box and rebuilds the bounds at once, so the falling
                // sprite's hit box is zero-sized from this call on.
                attackOffsetX = 0;
                attackOffsetY = 0;
                attackWidth = 0;
                attackHeight = 0;
                updateBounds();
                setDx(0);
                cooldown = 60;
                break;
        }

        idleTimer = 0;
        action = newAction;
        // The action table is parsed only once
        if (actionTable == null)
        {
            // When record 7 is missing, actionTable also stays null, so the load is retried on
            // every later call.
            actionTable = DataTables.getRecord(7);
            if (actionTable == null)
            {
                actionRules = null;
            } else
            {
                // Each line is split on "|" only to count its fields; the values come from
                // parseIntField by column index.
                actionRules = new int[actionTable.lineCount][];
                for (int i = 0; i < actionRules.length; i++)
                {
                    String[] fields = TextBox.split(actionTable.getLine(i),
                            "|");
                    actionRules[i] = new int[fields.length];
                    for (int j = 0; j < actionRules[i].length; j++)
                    {
                        actionRules[i][j] = DataTables.parseIntField(
                                actionTable.getLine(i), j);
                    }
                }
            }
        }
        a = null;
        if (actionRules != null)
        {
            // Columns: 0 type, 1 action, 2 and 3 the step given to addStep, 4 a flag passed as
            // (value > 0) to the MenuList constructor, 5 pause length, 6 animation id. A matching
            // row needs at least seven fields, and only the first match is used.
            for (int i = 0; i < actionRules.length; i++)
            {
                if ((actionRules[i][0] == type) && (actionRules[i][1] == newAction))
                {
                    a = new MenuList(actionRules[i][4] > 0);
                    a.addStep(actionRules[i][2], actionRules[i][3]);
                    a.setPauseLength(actionRules[i][5]);
                    a.setAnimId(actionRules[i][6]);
                    break;
                }
            }
        }

        setAnim(a);
    }

    /**
     * Only types 5 and 9 create a bullet, of kind 25 or 29. It starts at the sprite's position
     * with the same facing, and its dx is +flySpeed when it faces 2, otherwise -flySpeed.
     */
    public void spawnShot()
    {
        initBullets();
        Bullet b = null;
        switch (type)
        {
            case 5:
                b = Bullet.create(25, this);
                break;
            case 9:
                b = Bullet.create(29, this);
                break;
        }
        if (b != null)
        {
            b.setAction(2);
            b.setDirection(direction);
            b.setPosition(x, y);
            b.setDx((b.facing(2)) ? b.flySpeed : -b.flySpeed);
            bullets.add(b);
        }
    }

    /**
     * Mirrors the body and attack boxes around x by facing. Example: width 16 and offsetX 8 give a
     * body spanning x-8 to x+8 for either facing. With attackOffsetX 4 and attackWidth 10, facing
     * 1 puts the attack box from x-14 to x-4, and any other facing puts it from x+4 to x+14.
     */
    public void updateBounds()
    {
        switch (direction)
        {
            case 1:
                setBox((x + offsetX) - width, y - offsetY, width, height);
                setHitBox((x - attackOffsetX) - attackWidth, y - attackOffsetY, attackWidth, attackHeight);
                break;
            default:
                setBox(x - offsetX, y - offsetY, width, height);
                setHitBox(x + attackOffsetX, y - attackOffsetY, attackWidth, attackHeight);
        }
    }

    /**
     * damage is added to hp as given, so a negative value lowers it. Only values <= 0 change the
     * action: hp at or below zero starts action 4, otherwise action 3. Example: hp 3 and damage -3
     * give 0, which starts action 4.
     */
    public final void hurt(int damage)
    {
        hp += damage;
        if (damage <= 0)
        {
            if (hp <= 0)
            {
                setAction(4);
            }
            else
            {
                setAction(3);
            }
        }
    }

    /**
     * The result is true only when this sprite's type is 9.
     */
    public final boolean isType(int value)
    {
        if (type == 9)
        {
            return true;
        }
        return false;
    }

    public final int kind()
    {
        return type;
    }

    /**
     * Copies stats from the first record 8 row whose column 0 equals the type: 1 max hp (hp is
     * refilled), 2 points, 3 range, 4 power, 5 and 6 size, 7 to 10 sprite bounds, 11 to 14 attack
     * box, and 15 move speed. If no row matches, only the type changes and earlier stats remain.
     */
    public void setType(int type)
    {
        this.type = type;
        if (typeTable == null)
        {
            typeTable = DataTables.getRecord(8);
        }
        String[] rows = DataTables.filterRecords(typeTable,
                new int[]
                {
                    0
                }, new String[]
                {
                    String.valueOf(type)
                });
        if ((rows != null) && (rows.length >= 1))
        {
            String row = rows[0];
            setMaxHp(DataTables.parseIntField(row, 1));
            setHp(maxHp());
            setPoints(DataTables.parseIntField(row, 2));
            range = DataTables.parseIntField(row, 3);
            power = DataTables.parseIntField(row, 4);
            setWidth(DataTables.parseShortField(row, 5));
            setHeight(DataTables.parseShortField(row, 6));
            setSpriteBounds(DataTables.parseIntField(row, 9),
                    DataTables.parseIntField(row, 10),
                    DataTables.parseIntField(row, 7),
                    DataTables.parseIntField(row, 8));
            setMoveSpeed(DataTables.parseIntField(row, 15));
            setDamage(power);
            attackOffsetX = DataTables.parseIntField(row, 11);
            attackOffsetY = DataTables.parseIntField(row, 12);
            attackWidth = DataTables.parseIntField(row, 13);
            attackHeight = DataTables.parseIntField(row, 14);
        }
    }

    public final void setRange(int distance)
    {
        range = distance;
    }

    public final void setPower(int power)
    {
        this.power = power;
    }

    private boolean  frozen2   = false;
    /**
     * Horizontal reach used by setTarget and by setAction's turn-toward-player test.
     */
    private int      range;
    private int      power;
    private int      cooldown;
    private int      patrolRange;

    /**
     * Sets patrolRange: 0 keeps the sprite standing, and -1 becomes 128 on its first patrolling
     * tick.
     */
    public final void setParam(int distance)
    {
        patrolRange = distance;
    }
}
