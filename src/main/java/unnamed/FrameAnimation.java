/*
 * Loads a script resource and runs it. load opens an entry by id through the ResourceReader, reads
 * a block offset table and three parallel byte arrays, and passes them to a new ScriptInterpreter.
 * update, called once per frame, runs the interpreter only while playing is true, and tells the
 * owning screen to stop the script once the interpreter reports finished. playing is only
 * initialised to false here, so callers set it to start execution.
 */
package unnamed;

import java.io.DataInputStream;

public final class FrameAnimation
{

    public GameScreen owner;
    public ResourceReader            loader;
    public ScriptInterpreter    interpreter;

    public boolean              playing      = false;
    public int                  currentFrame = -1;

    public int                  blockCount;
    public int                  codeLength;
    public short[]              blockStarts;
    public int[]                opcodes;
    public int[]                types;
    public int[]                operands;



    public FrameAnimation(GameScreen screen, ResourceReader reader)
    {
        this.owner = screen;
        this.interpreter = null;
        this.loader = reader;
    }

    public final void update()
    {
        if ((this.interpreter != null) && (this.playing))
        {
            this.interpreter.run();
            if (interpreter.finished)
                this.owner.stopScript();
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
            // If the entry cannot be opened, load returns and the previous interpreter stays in
            // place.
            exception.printStackTrace();
            return;
        }
        try
        {
            this.blockCount = is.readUnsignedShort();

            // blockCount + 1 offsets are read, and the last one is used as the total code length.
            blockStarts = new short[this.blockCount + 1];
            for (int a = 0; a <= this.blockCount; a++)
            {
                blockStarts[a] = is.readShort();
            }

            codeLength = blockStarts[this.blockCount];
            // opcodes holds one more entry than types and operands. All three are read as signed
            // bytes, in that order. Example: a last offset of 10 reads 11 opcode bytes, then 10
            // type bytes and 10 operand bytes.
            opcodes = new int[codeLength + 1];
            types = new int[codeLength];
            operands = new int[codeLength];

            for (int a = 0; a < codeLength + 1; a++)
            {
                opcodes[a] = is.readByte();
            }

            for (int a = 0; a < codeLength; a++)
            {
                types[a] = is.readByte();
            }

            for (int a = 0; a < codeLength; a++)
            {
                operands[a] = is.readByte();
            }

        } catch (Exception exception)
        {
            // A read failure is only printed; the stream is still closed, and an interpreter is
            // built from whatever the arrays hold.
            exception.printStackTrace();
        }
        this.loader.closeStream();
        this.interpreter = new ScriptInterpreter(this.owner);
        interpreter.load(this.blockCount, this.blockStarts, this.opcodes, this.types,
                this.operands);
    }
}
