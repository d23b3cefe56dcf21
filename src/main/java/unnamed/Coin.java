package unnamed;

public class Coin extends Sprite2
{
    protected int            type;
    private int idleTimer;

    private int blinkTimer;


    private static TextBox   stateTable;
    private static TextBox   typeTable;
    private static int[][]   stateRules;

    public void draw(int x, int y)
    {
        if (isActive())
        {
            int alpha = (state == 2 ? 0 : 2);

            if (!isAction(4) || (blinkTimer % 4) < 2)
                anim().drawAt((x() - x), (y() - y), -1, 100, alpha);

        }

        if (slots != null)
        {
            slots.draw(x, y);
        }
    }

    public final void animate()
    {
        if (slots != null)
            slots.update();
    }

    public void tick()
    {
        if (!isActive())
            return;

        if (hurtTimer > 0)
            hurtTimer--;

        idleTimer++;

        switch (action)
        {
            case 1:
                speed = 0;
                updateMovement();
                break;

            case 2:
                if (!freeMove)
                {
                    updateMovement();
                    if (patrolRange == 0)
                    {
                        setAction(1);
                        break;
                    }
                }
                switch (Viewport.tileUnder(this, 0, 0))
                {
                    case 1:
                    case 2:
                        if (Viewport.tileUnder(this, state == 2 ? stepSize : -stepSize, 0) == -1)
                        {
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
                        return;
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
                break;

            case 3:
                speed = 0;

                if (anim().isDone())
                {
                    setAction(2);
                }
                break;

            case 4:
                speed = 0;
                anim().setStepIndex(0);
                blinkTimer++;
                if (blinkTimer > 8)
                    setActive(false);
                break;

            case 5:
                switch (type)
                {
                    case 1:
                        speed = 0;
                        break;
                    case 5:
                    case 9:
                        if (owner.getTimer() == 3)
                            spawnEffect();
                        speed = 0;
                }
                if (speed != 0)
                    switch (Viewport.tileUnder(this, speed, 0))
                    {
                        case -1:
                            setAction(2);
                            break;
                    }
                if ((anim() != null) && (anim().isDone()))
                    setAction(2);
                break;

            case 6:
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
                cooldown--;
                if (cooldown < 0)
                {
                    setAction(2);
                }
                speed = 0;
        }

        // Patrol: turn around after walking patrolRange
        Coin e = this;
        if (!e.freeMove)
        {
            if (e.patrolRange == -1)
                e.patrolRange = 128;

            if ((e.patrolRange == 0) && (e.isAction(2)))
            {
                e.setAction(1);
            } else
            {
                e.travel += Math.abs(e.speed);
                switch (e.state)
                {
                    case 1:
                        if (e.travel > e.patrolRange)
                        {
                            e.setDx((e.speed + e.travel) - e.patrolRange);
                            e.setDirection(2);
                            e.travel = 0;
                        }

                        break;
                    case 2:
                        if (e.travel > e.patrolRange)
                        {
                            e.setDx(e.speed - (e.travel - e.patrolRange));
                            e.setDirection(1);
                            e.travel = 0;
                        }
                        break;
                }

            }

        }

        x += speed;
        y += frame;
        setDy(0);
        updateBounds();
    }

    public final void setTarget(Sprite2 other)
    {
        if (isBusy() || other == null)
            return;

        switch (state)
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

    public void setAction(int state)
    {
        if (isAction(5))
        {
            setAttacking(false);
        }
        MenuList anim;
        switch (state)
        {
            case 1:
                if (Math.abs(x - GameWorld.player.x()) > range)
                                setDirection(GameWorld.getPlayer().x() < x() ? 1 : 2);
                setDx(0);
                break;
            case 2:
                if (freeMove)
                    switch (direction())
                    {
                        case 1:
                            setDx(-speed());
                            break;
                        case 2:
                            setDx(speed());
                    }
                else
                {
                    if (Math.abs(x - GameWorld.player.x()) > range)
                        setDirection(GameWorld.getPlayer().x() < x() ? 1 : 2);
                    if (patrolRange == 0)
                    {
                        setAction(1);
                        return;
                    }
                }
                break;
            case 3:
                hurtTimer = 24;
                setDx(0);
                break;
            case 4:
                blinkTimer = 0;
                break;
            case 5:
                setDx(0);
                if (Math.abs(x - GameWorld.player.x()) > range)
                    setDirection(GameWorld.getPlayer().x() < x() ? 1 : 2);
                setDamage(power);
                setAttacking(true);
                break;
            case 6:
                lives = 0;
                spawnX = 0;
                lane = 0;
                group = 0;
                updateBounds();
                setDx(0);
                cooldown = 60;
                break;
        }

        idleTimer = 0;
        action = state;
        int t = type;
        int st = state;
        // The state table is parsed only once
        if (stateTable == null)
        {
            stateTable = DataTables.getRecord(7);
            if (stateTable == null)
            {
                stateRules = null;
            } else
            {
                stateRules = new int[stateTable.lineCount][];
                for (int i = 0; i < stateRules.length; i++)
                {
                    String[] aEle = TextBox.split(stateTable.getLine(i),
                            "|");
                    stateRules[i] = new int[aEle.length];
                    for (int j = 0; j < stateRules[i].length; j++)
                    {
                        stateRules[i][j] = DataTables.parseIntField(
                                stateTable.getLine(i), j);
                    }
                }
            }
        }
        anim = null;
        if (stateRules != null)
        {
            for (int i = 0; i < stateRules.length; i++)
            {
                if ((stateRules[i][0] == t) && (stateRules[i][1] == st))
                {
                    MenuList a;
                    (a = new MenuList(stateRules[i][4] > 0))
                            .addStep(stateRules[i][2], stateRules[i][3]);
                    a.setPauseLength(stateRules[i][5]);
                    a.setAnimId(stateRules[i][6]);
                    anim = a;
                    break;
                }
            }
        }

        setOwner(anim);
    }

    public void spawnEffect()
    {
        initSlots();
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
            b.setDirection(state);
            b.setPosition(x, y);
            b.setDx((b.facing(2)) ? b.flySpeed : -b.flySpeed);
            slots.add(b);
        }
    }

    public void updateBounds()
    {
        switch (state)
        {
            case 1:
                setBox((x + offsetX) - width, y - offsetY, width, height);
                setHitBox((x - lives) - lane, y - spawnX, lane, group);
                break;
            default:
                setBox(x - offsetX, y - offsetY, width, height);
                setHitBox(x + lives, y - spawnX, lane, group);
        }
    }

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

    public final boolean isType(int state)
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

    public void setType(int type)
    {
        this.type = type;
        Coin e = this;
        if (typeTable == null)
        {
            typeTable = DataTables.getRecord(8);
        }
        String[] c = DataTables.filterRecords(typeTable,
                new int[]
                {
                    0
                }, new String[]
                {
                    String.valueOf(e.type)
                });
        if ((c != null) && (c.length >= 1))
        {
            String s = c[0];
            e.setMaxHp(DataTables.parseIntField(s, 1));
            e.setHp(e.maxHp());
            e.setPoints(DataTables.parseIntField(s, 2));
            e.range = DataTables.parseIntField(s, 3);
            e.power = DataTables.parseIntField(s, 4);
            e.setWidth(DataTables.parseShortField(s, 5));
            e.setHeight(DataTables.parseShortField(s, 6));
            e.setSpriteBounds(DataTables.parseIntField(s, 9),
                    DataTables.parseIntField(s, 10),
                    DataTables.parseIntField(s, 7),
                    DataTables.parseIntField(s, 8));
            e.setLaneValue(DataTables.parseIntField(s, 15));
            e.setDamage(e.power);
            e.lives = DataTables.parseIntField(s, 11);
            e.spawnX = DataTables.parseIntField(s, 12);
            e.lane = DataTables.parseIntField(s, 13);
            e.group = DataTables.parseIntField(s, 14);
        }
    }

    public final void setRange(int attackPower)
    {
        range = attackPower;
    }

    public final void setPower(int power)
    {
        this.power = power;
    }

    private boolean  frozen2   = false;
    private int      range;
    private int      power;
    private int      cooldown;
    private int      patrolRange;

    public final void setParam(int distance)
    {
        patrolRange = distance;
    }
}
