/*
 * Reads a packed resource: a one-byte key, an entry count stored plus the key, one int offset per
 * entry stored plus key times its index, then entry bytes. Entry i spans offsets[i] to offsets[i +
 * 1]. getImage and getCachedImage decode entry slices into Images through createImage, optionally
 * recolored, and keep them in a least-recently-used cache or in one slot per entry; openEntry
 * instead reopens the file at one entry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceReader
{
    private String fileName;
    private int count = 0;
    private int imageCount = 0;
    public byte[] data;
    private int[] offsets;
    public Image currentImage;
    private DataInputStream stream;
    private int key = 0;
    private boolean hasCache = false;
    private boolean cacheEnabled = false;
    private short cacheSize = 0;
    private Image[] imageCache;
    private short[] cacheKeys;
    private short[] cacheAge;
    private byte[] cacheFlags;
    
    public ResourceReader(String name, int imageCount, int cacheSize) throws IOException {
        fileName = name;
        this.imageCount = imageCount;
        this.cacheSize = (short)cacheSize;
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + name));
        readHeader();
        new StringBuffer().append("Bin Files ").append(name).append(" OK").toString();
    }
    
    public ResourceReader(String name, boolean hasCache, boolean cacheEnabled) throws IOException {
        this.hasCache = hasCache;
        this.cacheEnabled = cacheEnabled;
        fileName = name;
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + name));
        readHeader();
        new StringBuffer().append("Bin Files ").append(name).append(" OK").toString();
    }
    
    public ResourceReader(String name) throws IOException {
        fileName = name;
        imageCount = 0;
        cacheSize = 0;
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + name));
        readHeader();
        // Reads every entry's bytes as stored, without subtracting key; the last offset is the
        // data length.
        stream.readFully(data = new byte[offsets[count - 1]]);
        stream.close();
        new StringBuffer().append("Bin Files ").append(name).append(" OK").toString();
    }
    
    public final int getOffset(final int index) {
        if (index < 0 || index >= count) {
            return -1;
        }
        return offsets[index];
    }
    
    /**
     * Example: key 3 and stored count 13 give 10 entries; stored offset 206 at i = 2 gives 200.
     * hasCache sizes the cache to count - 1, one slot per entry.
     */
    private void readHeader() throws IOException {
        key = stream.readUnsignedByte();
        count = stream.readUnsignedShort() - key;
        offsets = new int[count];
        if (hasCache) {
            cacheSize = (short)(imageCount = count - 1);
        }
        for (int i = 0; i < count; ++i) {
            offsets[i] = stream.readInt() - key * i;
        }
        if (imageCount <= 0) {
            return;
        }
        // Bytes before entry imageCount are read and each has key subtracted.
        stream.readFully(data = new byte[offsets[imageCount]]);
        for (int j = 0; j < data.length; ++j) {
            this.data[j] -= (byte)key;
        }
        if (cacheSize > 0) {
            imageCache = new Image[cacheSize];
            cacheKeys = new short[cacheSize];
            cacheAge = new short[cacheSize];
            cacheFlags = new byte[cacheSize];
            clearCache();
        }
    }
    
    public final DataInputStream openEntry(final int index) throws IOException {
        closeStream();
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + fileName));
        // Skips the 1 + 2 + 4 * count header bytes plus the entry's offset.
        stream.skip((count << 2) + 3 + offsets[index]);
        return stream;
    }
    
    /**
     * Any close failure, even on a null stream, is caught.
     */
    public final void closeStream() {
        try {
            stream.close();
        }
        catch (Exception ex) {}
        stream = null;
    }
    
    /**
     * Ages start as 0 to cacheSize - 1 and key -1 marks an empty slot, so the first misses fill
     * slots in order.
     */
    public final void clearCache() {
        currentImage = null;
        for (short n = 0; n < cacheSize; ++n) {
            cacheKeys[n] = -1;
            cacheAge[n] = n;
            cacheFlags[n] = -1;
            imageCache[n] = null;
        }
    }
    
    /**
     * A slot matches only when index and flags both agree, so one entry in two color modes takes
     * two slots.
     */
    public final Image getImage(final int index, byte flags) {
        if (hasCache && cacheEnabled) {
            return getCachedImage(index);
        }
        currentImage = null;
        if (cacheSize > 0) {
            int slot = 0;
            short found;
            while (true) {
                if (slot >= cacheSize) {
                    // Not cached: reuse the least recently used slot (age 0)
                    found = 0;
                    for (short s = 0; s < cacheSize; ++s) {
                        if (cacheAge[s] == 0) {
                            found = s;
                            break;
                        }
                    }
                    imageCache[found] = createImage(index, flags, 100);
                    cacheKeys[found] = (short)index;
                    cacheFlags[found] = flags;
                    break;
                }
                if (cacheKeys[slot] == index && cacheFlags[slot] == flags) {
                    found = (short)slot;
                    break;
                }
                ++slot;
            }
            // The used slot gets the newest age and every age above its old one drops by one, so
            // ages stay 0 to cacheSize - 1 with 0 least recent. Example: ages [0, 1, 2] with slot
            // 0 used become [2, 0, 1].
            final short age = cacheAge[found];
            cacheAge[found] = cacheSize;
            for (short s = 0; s < cacheSize; ++s) {
                if (cacheAge[s] > age) {
                    --cacheAge[s];
                }
            }
            currentImage = imageCache[found];
        }
        else {
            currentImage = createImage(index, flags, 100);
        }
        return currentImage;
    }
    
    /**
     * With both cache flags the slot is the entry number itself, filled once without recoloring
     * and kept until clearCache; otherwise this is getImage with flags -1.
     */
    public final Image getCachedImage(final int index) {
        if (hasCache && cacheEnabled) {
            if (imageCache[index] == null) {
                final Image createImage = createImage(index, (byte)(-1), 100);
                imageCache[index] = createImage;
            }
            currentImage = imageCache[index];
            return currentImage;
        }
        return getImage(index, (byte)(-1));
    }
    
    /**
     * An empty entry gives null. Negative flags decode the bytes directly, 100 makes a gray image,
     * and any other value picks GameScreen.levelConfigs[flags], whose mode 0, 1 or 2 chooses the
     * recolor or tint; other modes leave null.
     */
    private Image createImage(final int index, final byte flags, int scale) {
        Image temp = null;
        try {
            final int offset = offsets[index];
            int length;
            if ((length = offsets[index + 1] - offsets[index]) == 0) {
                return null;
            }
            if (flags < 0) {
                temp = Image.createImage(data, offset, length);
            }
            else {
                try {
                    final byte[] array = new byte[length];
                    System.arraycopy(data, offset, array, 0, length);
                    if (flags == 100) {
                        temp = TileMap.createGrayImage(array);
                    }
                    else {
                        switch (GameScreen.levelConfigs[flags].mode) {
                            case 0: {
                                temp = TileMap.createRecoloredImage(array, 0, 0);
                                break;
                            }
                            case 1: {
                                temp = TileMap.createRecoloredImage(array, GameScreen.levelConfigs[flags].fromColor, GameScreen.levelConfigs[flags].toColor);
                                break;
                            }
                            case 2: {
                                temp = TileMap.createTintedImage(array, 0);
                                break;
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    // A recolor failure falls back to the plain image.
                    return getCachedImage(index);
                }
            }
            // The three createImage calls pass 100, so this filter step does not run for them.
            if (scale != 100) {
                temp = ImagePainter.applyFilter(temp);
            }
        }
        catch (Exception ex2) {
            new StringBuffer().append("ERR ").append(fileName).toString();
            new StringBuffer().append("createRawTemp @ ").append(index).toString();
        }
        return temp;
    }
}
