/*
 * Holds one drawable element whose fields are filled from a DataInputStream and paints it with
 * MIDP Graphics at a caller-supplied position. The constructor fixes the kind. A read method then
 * fills dims, params, color, text or count. draw switches on the kind: 1 paints text, 4 a filled
 * box, 5 an outlined box, and 6 a thick line built from parallel one-pixel lines. clear releases
 * the arrays and string.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class DrawCommand
{
    /**
     * Selects the branch in draw; any value other than 1, 4, 5 or 6 paints nothing.
     */
    private byte type;

    public short[] dims;

    public byte[] params;

    public byte count;

    public String text;

    public int color;

    public DrawCommand(int type)
    {
        this.type = (byte) type;
    }

    /**
     * Reads dims, then a 32-bit color, then a modified-UTF string, in that stream order. If an
     * exception is thrown, it prints the trace, and fields read before the failure keep their new
     * values.
     */
    public void readLabel(DataInputStream in)
    {
        try {
            dims = (short[])ResourceLoader.readArray(in, 2, 2);
            color = in.readInt();
            text  = in.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * draw never reads count, so this layout only stores the byte for other callers.
     */
    public void readCount(DataInputStream in)
    {
        try {
            dims  = (short[])ResourceLoader.readArray(in, 2, 2);

            count = in.readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No color is read here, so color keeps whatever value it already had (0 for a new object).
     */
    public void readParams(DataInputStream in)
    {
        try {
            dims   = (short[])ResourceLoader.readArray(in, 2, 2);
            params = (byte[])ResourceLoader.readArray(in, 4, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void readFilledBox(DataInputStream in)
    {
        try {
            dims   = (short[])ResourceLoader.readArray(in, 2, 2);
            params = (byte[])ResourceLoader.readArray(in, 1, 3);
            color = in.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void readOutlinedBox(DataInputStream in)
    {
        try {
            dims   = (short[])ResourceLoader.readArray(in, 2, 2);
            params = (byte[])ResourceLoader.readArray(in, 2, 3);
            color  = in.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void readThickLine(DataInputStream in)
    {
        try {
            dims   = (short[])ResourceLoader.readArray(in, 2, 2);
            params = (byte[])ResourceLoader.readArray(in, 1, 3);
            color   = in.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void draw(Graphics g, int locX, int locY)
    {
        switch(type) {
            case 1:
                g.setColor(color);
                g.drawString(text, locX, locY, 0);
            break;

            case 4:
                g.setColor(color);
                // params[0] is the corner arc, used for both arc width and height; 0 gives square
                // corners. dims holds width and height.
                if(params[0] == 0)
                    g.fillRect(locX, locY, dims[0], dims[1]);
                else
                    g.fillRoundRect(locX, locY, dims[0], dims[1], params[0], params[0]);
            break;

            case 5:
                g.setColor(color);
                if(params[0] == 0)
                    g.drawRect(locX, locY, dims[0], dims[1]);
                else
                    g.drawRoundRect(locX, locY, dims[0], dims[1], params[0], params[0]);
            break;

            case 6:
            {
                g.setColor(color);

                // A line that spans more in x than in y is thickened by shifting copies in y;
                // otherwise copies shift in x. For example, dims 20,5 stacks copies vertically.
                int stackVertically = 0;
                if(Math.abs(dims[0]) > Math.abs(dims[1]))
                {
                    stackVertically = 1;
                }
                // The offset grows by one on every pass
                int offset = -(params[0] >> 1) - 1;
                // An odd count centres exactly: params[0] = 3 starts at -2 and draws offsets -1, 0
                // and 1. A zero or negative count draws nothing.
                for(int i = 0; i < params[0]; i++)
                {
                    // With params[0] = 4 the offsets are -2, -1, 0 and 1.
                    offset++;
                    if(stackVertically != 0)
                    {
                        g.drawLine(locX, locY + offset, locX + dims[0], locY + dims[1] + offset);
                    }
                    else
                    {
                        g.drawLine(locX + offset, locY, locX + dims[0] + offset, locY + dims[1]);
                    }
                }
            }
            break;
        }
    }

    /**
     * type, count and color survive, so a read method must refill dims, params or text before the
     * next draw.
     */
    public void clear()
    {
        dims   = null;
        params = null;
        text   = null;
    }
}
