package unnamed;

import java.io.DataInputStream;

public final class FrameAnimation
{

    public GameScreen owner;
    public ResourceReader            loader;
    public ScriptInterpreter    animator;

    public boolean              playing      = false;
    public int                  currentFrame = -1;

    public int                  frameCount;
    public int                  totalFrames;
    public short[]              frameIndexes;
    public int[]                offsetsX;
    public int[]                offsetsY;
    public int[]                flags;



    public FrameAnimation(GameScreen us, ResourceReader bf)
    {
        this.owner = us;
        this.animator = null;
        this.loader = bf;
    }

    public final void update()
    {
        if ((this.animator != null) && (this.playing))
        {
            this.animator.run();
            if (animator.finished)
                this.owner.pauseSequencer();
        }
    }

    public final void load(int animId)
    {
        DataInputStream is;
        try
        {
            is = this.loader.openEntry(animId);
        } catch (Exception exception)
        {
            exception.printStackTrace();
            return;
        }
        try
        {
            this.frameCount = is.readUnsignedShort();

            frameIndexes = new short[this.frameCount + 1];
            for (int a = 0; a <= this.frameCount; a++)
            {
                frameIndexes[a] = is.readShort();
            }

            totalFrames = frameIndexes[this.frameCount];
            offsetsX = new int[totalFrames + 1];
            offsetsY = new int[totalFrames];
            flags = new int[totalFrames];

            for (int a = 0; a < totalFrames + 1; a++)
            {
                offsetsX[a] = is.readByte();
            }

            for (int a = 0; a < totalFrames; a++)
            {
                offsetsY[a] = is.readByte();
            }

            for (int a = 0; a < totalFrames; a++)
            {
                flags[a] = is.readByte();
            }

        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
        this.loader.closeStream();
        this.animator = new ScriptInterpreter(this.owner);
        animator.load(this.frameCount, this.frameIndexes, this.offsetsX, this.offsetsY,
                this.flags);
    }
}
