package unnamed;

public class Coin extends Sprite2
{
    protected int            type;
    private int idleTimer;

    private int blinkTimer;


    private static TextBox   stateTable;
    private static TextBox   typeTable;
    private static int[][]   stateRules;

    public void setPosition(int x, int y)
    {
        if (isActive())
        {
            int alpha = (state == 2 ? 0 : 2);

            if (!hasGroup(4) || (blinkTimer % 4) < 2)
                getOwner().draw((getX() - x), (getY() - y), -1, 100, alpha);

        }

        if (slots != null)
        {
            slots.draw(x, y);
        }
    }

    public final void updateSubs()
    {
        if (slots != null)
            slots.update();
    }

    public void update()
    {
        if (!isActive())
            return;

        if (hurtTimer > 0)
            hurtTimer--;

        idleTimer++;

        switch (kind)
        {
            case 1:
                speed = 0;
                applyGravity();
                break;

            case 2:
                if (!freeMove)
                {
                    applyGravity();
                    if (patrolRange == 0)
                    {
                        setState(1);
                        break;
                    }
                }
                switch (Viewport.getTileAtSprite(this, 0, 0))
                {
                    case 1:
                    case 2:
                        if (Viewport.getTileAtSprite(this, state == 2 ? stepSize : -stepSize, 0) == -1)
                        {
                            setDirection(state == 2 ? 1 : 2);
                            setSpeed(-getSpeed());
                        }
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        setDirection(state == 2 ? 1 : 2);
                        setSpeed(-getSpeed());
                        return;
                    case 31:
                    case 32:
                        setDirection(state == 2 ? 1 : 2);
                        setSpeed(-getSpeed());
                        break;
                    case 99:
                        setDirection(state == 2 ? 1 : 2);
                        setSpeed(-getSpeed());
                        break;
                }
                break;

            case 3:
                speed = 0;

                if (getOwner().updateState())
                {
                    setState(2);
                }
                break;

            case 4:
                speed = 0;
                getOwner().setFrameIndex(0);
                blinkTimer++;
                if (blinkTimer > 8)
                    setAlive(false);
                break;

            case 5:
                switch (type)
                {
                    case 1:
                        speed = 0;
                        break;
                    case 5:
                    case 9:
                        if (owner.getMode() == 3)
                            spawnEffect();
                        speed = 0;
                }
                if (speed != 0)
                    switch (Viewport.getTileAtSprite(this, speed, 0))
                    {
                        case -1:
                            setState(2);
                            break;
                    }
                if ((getOwner() != null) && (getOwner().updateState()))
                    setState(2);
                break;

            case 6:
                if (!isVisible())
                {
                    if (airborne)
                    {
                        setFrame(getFrame() + 4);
                    } else
                    {
                        airborne = true;
                    }
                    GameWorld.moveSprite(this);
                } else
                {
                    setFrame(0);
                }
                cooldown--;
                if (cooldown < 0)
                {
                    setState(2);
                }
                speed = 0;
        }

        // Patrol: turn around after walking patrolRange
        Coin e = this;
        if (!e.freeMove)
        {
            if (e.patrolRange == -1)
                e.patrolRange = 128;

            if ((e.patrolRange == 0) && (e.hasGroup(2)))
            {
                e.setState(1);
            } else
            {
                e.patrolDistance += Math.abs(e.speed);
                switch (e.state)
                {
                    case 1:
                        if (e.patrolDistance > e.patrolRange)
                        {
                            e.setSpeed((e.speed + e.patrolDistance) - e.patrolRange);
                            e.setDirection(2);
                            e.patrolDistance = 0;
                        }

                        break;
                    case 2:
                        if (e.patrolDistance > e.patrolRange)
                        {
                            e.setSpeed(e.speed - (e.patrolDistance - e.patrolRange));
                            e.setDirection(1);
                            e.patrolDistance = 0;
                        }
                        break;
                }

            }

        }

        x += speed;
        y += frame;
        setFrame(0);
        updateState();
    }

    public final void checkHit(Sprite2 other)
    {
        if (isBusy())
            return;

        switch (state)
        {
            case 1:
                if (x >= other.getX())
                {
                    if ((x - other.getX()) <= range)
                    {
                        setState(5);
                    }
                }
                break;

            case 2:
                if (x <= other.getX())
                {
                    if ((other.getX() - x) <= range)
                    {
                        setState(5);
                    }
                }

                break;

        }

    }

    public void setState(int state)
    {
        if (hasGroup(5))
        {
            setAttacking(false);
        }
        Animation anim;
        switch (state)
        {
            case 1:
                if (Math.abs(x - GameWorld.player.getX()) > range)
                                setDirection(GameWorld.getPlayer().getX() < getX() ? 1 : 2);
                setSpeed(0);
                break;
            case 2:
                if (freeMove)
                    switch (getDirection())
                    {
                        case 1:
                            setSpeed(-getMoveSpeed());
                            break;
                        case 2:
                            setSpeed(getMoveSpeed());
                    }
                else
                {
                    if (Math.abs(x - GameWorld.player.getX()) > range)
                        setDirection(GameWorld.getPlayer().getX() < getX() ? 1 : 2);
                    if (patrolRange == 0)
                    {
                        setState(1);
                        return;
                    }
                }
                break;
            case 3:
                hurtTimer = 24;
                setSpeed(0);
                break;
            case 4:
                blinkTimer = 0;
                break;
            case 5:
                setSpeed(0);
                if (Math.abs(x - GameWorld.player.getX()) > range)
                    setDirection(GameWorld.getPlayer().getX() < getX() ? 1 : 2);
                setDamage(power);
                setAttacking(true);
                break;
            case 6:
                lives = 0;
                spawnX = 0;
                lane = 0;
                group = 0;
                updateState();
                setSpeed(0);
                cooldown = 60;
                break;
        }

        idleTimer = 0;
        kind = state;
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
                    Animation a;
                    (a = new Animation(stateRules[i][4] > 0))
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
        super.spawnEffect();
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
            b.setState(2);
            b.setDirection(state);
            b.setLocation(x, y);
            b.setSpeed((b.isFacing(2)) ? b.flySpeed : -b.flySpeed);
            slots.add(b);
        }
    }

    public void updateState()
    {
        switch (state)
        {
            case 1:
                setBodyRect((x + offsetX) - width, y - offsetY, width, height);
                setAttackRect((x - lives) - lane, y - spawnX, lane, group);
                break;
            default:
                setBodyRect(x - offsetX, y - offsetY, width, height);
                setAttackRect(x + lives, y - spawnX, lane, group);
        }
    }

    public final void takeDamage(int damage)
    {
        health += damage;
        if (damage <= 0)
        {
            if (health <= 0)
            {
                setState(4);
            }
            else
            {
                setState(3);
            }
        }
    }

    public final boolean isCaster(int state)
    {
        if (type == 9)
        {
            return true;
        }
        return false;
    }

    public final int getKind2()
    {
        return type;
    }

    public void loadType(int type)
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
            e.setMaxHealth(DataTables.parseIntField(s, 1));
            e.setHealth(e.getMaxHealth());
            e.setPoints(DataTables.parseIntField(s, 2));
            e.range = DataTables.parseIntField(s, 3);
            e.power = DataTables.parseIntField(s, 4);
            e.setBodyWidth(DataTables.parseShortField(s, 5));
            e.setBodyHeight(DataTables.parseShortField(s, 6));
            e.setHitBox(DataTables.parseIntField(s, 9),
                    DataTables.parseIntField(s, 10),
                    DataTables.parseIntField(s, 7),
                    DataTables.parseIntField(s, 8));
            e.setReward(DataTables.parseIntField(s, 15));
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
}
