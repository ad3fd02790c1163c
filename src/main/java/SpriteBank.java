/*
 * Loads a binary sprite bank and draws its frames, multi-part sprites and bitmap-font text with
 * MIDP Graphics. load parses a little-endian byte stream into frame sizes, part entries and one of
 * two pixel formats chosen by flag bits: 0x1000000 keeps palettes plus per-frame indexed pixels
 * that decodePixels expands into RGB images, and 0x20000000 keeps one encoded image whose palette
 * chunks are swapped per variant, with frames cut from it as regions. buildImages fills imageCache
 * per palette, paintFrame and drawPart place parts, and paintModule draws one frame. The text
 * methods measure, wrap and draw strings, sharing the static textStart, textEnd, textWidth and
 * textHeight.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteBank
{

    /**
     * Shared by every bank as the output of decodePixels, so a decoded frame may hold at most 2048
     * pixels and each call overwrites the previous result.
     */
    public static int decodeBuffer[] = new int[2048];
    /**
     * Bit 2 adds per-frame X/Y bytes, 0x1000000 selects palette-indexed frame pixels and
     * 0x20000000 a single encoded image with palette variants.
     */
    int flags;
    int frameCount;
    /**
     * Source position of each frame inside the single encoded image; allocated only when flag bit
     * 2 is set.
     */
    byte frameX[];
    byte frameY[];
    byte frameWidth[];
    byte frameHeight[];
    /**
     * Sprite i has partCount[i] parts starting at entry partStart[i] of partData, where each
     * 4-byte entry holds a frame index, an x offset, a y offset and flip bits.
     */
    byte partCount[];
    short partStart[];
    byte partData[];
    byte extraIds[];
    short extraOffsets[];
    byte partOffsets[];
    /**
     * One row of ARGB colours per palette; load allocates four rows, so paletteCount must not
     * exceed 4.
     */
    int palettes[][];
    /**
     * For each variant, replacement palette-chunk bytes followed by transparency-chunk bytes for
     * the encoded image, laid out back to back.
     */
    byte animData[];
    int paletteCount;
    int paletteSize;
    /**
     * Selects the row of palettes and imageCache used by decoding and drawing.
     */
    private int currentPalette;
    /**
     * Set when any palette entry is not fully opaque; frames decoded on the fly in paintModule use
     * it as their alpha flag.
     */
    boolean hasAlpha;
    short compressionType;
    byte pixelData[];
    int pixelOffsets[];
    /**
     * Indexed [palette][frame]; in the encoded-image format each palette row holds one sheet image
     * in slot 0.
     */
    Image imageCache[][];
    /**
     * Indexed by the low three transform bits: bit 0 flips horizontally, bit 1 vertically and bit
     * 2 rotates by 90 degrees, so 3 maps to TRANS_ROT180.
     */
    static final int transformMap[] = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270
    };
    /**
     * Results of the last measureText call.
     */
    static int textWidth;
    static int textHeight;
    /**
     * Maps character codes 0 to 255 to glyph numbers, each glyph being a part entry of sprite 0.
     */
    byte charMap[];
    /**
     * Extra pixels between text lines; 0 until setDefaultLineGap sets 3.
     */
    private int lineGap = 0;
    /**
     * When non-negative, these limit measuring and drawing to the characters from textStart up to
     * but excluding textEnd; drawWrapped sets them per line and resets both to -1.
     */
    static int textStart = -1;
    static int textEnd = -1;
    /**
     * Widest line width up to a break point found by the last wrapText call.
     */
    int lastWidth = 0;
    /**
     * Number of lines drawn by the last drawWrapped call.
     */
    int lineCount;

    SpriteBank()
    {
    }

    /**
     * Reads the sections in a fixed order, most starting with a 16-bit little-endian count, so
     * every read must advance offset exactly; any exception stops loading and keeps the fields
     * read so far.
     */
    final void load(byte data[], int offset)
    {
        try
        {
            System.gc();
            // Two leading bytes are skipped before the 32-bit little-endian flags; bytes 02 00 00
            // 01 give 0x01000002.
            offset++;
            offset++;
            flags = data[offset++] & 0xff;
            flags += (data[offset++] & 0xff) << 8;
            flags += (data[offset++] & 0xff) << 16;
            flags += (data[offset++] & 0xff) << 24;
            frameCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if(frameCount > 0)
            {
                int idx;
                // Per-frame X/Y bytes are present only with flag bit 2; paintModule's single-image
                // path reads them, so that format needs this bit too.
                if((flags & 2) != 0)
                {
                    frameX = new byte[frameCount];
                    frameY = new byte[frameCount];
                }
                frameWidth = new byte[frameCount];
                frameHeight = new byte[frameCount];
                for(idx = 0; idx < frameCount; idx++)
                {
                    if((flags & 2) != 0)
                    {
                        frameX[idx] = data[offset++];
                        frameY[idx] = data[offset++];
                    }
                    frameWidth[idx] = data[offset++];
                    frameHeight[idx] = data[offset++];
                }

            }
            int partDataLength;
            // The part data holds count entries of 4 bytes each.
            if((partDataLength = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
            {
                partData = new byte[partDataLength << 2];
                System.arraycopy(data, offset, partData, 0, partData.length);
                offset += partData.length;
            }
            int partTotal;
            if((partTotal = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
            {
                partCount = new byte[partTotal];
                partStart = new short[partTotal];
                // Each 4-byte record is a part count, one unused byte and a 16-bit start entry.
                for(int p = 0; p < partTotal; p++)
                {
                    partCount[p] = data[offset++];
                    offset++;
                    partStart[p] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                }

                // A further 4 bytes per sprite follow; they are skipped, not kept.
                offset += partTotal << 2;
            }
            int partOffsetCount;
            if((partOffsetCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
            {
                // Five bytes per entry are copied as they are.
                partOffsets = new byte[partOffsetCount * 5];
                System.arraycopy(data, offset, partOffsets, 0, partOffsets.length);
                offset += partOffsets.length;
            }
            int extraCount;
            if((extraCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
            {
                extraIds = new byte[extraCount];
                extraOffsets = new short[extraCount];
                // Three bytes per entry: an id, then a 16-bit offset.
                for(int x = 0; x < extraCount; x++)
                {
                    extraIds[x] = data[offset++];
                    extraOffsets[x] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                }

            }
            // Without frames there is no pixel section to read.
            if(frameCount <= 0)
            {
                System.gc();
                return;
            }
            if((flags & 0x1000000) != 0)
            {
                offset++;
                offset++;
                // After two skipped bytes come the palette count and the colours per palette.
                paletteCount = data[offset++] & 0xff;
                paletteSize = data[offset++] & 0xff;
                // The size is stored in one byte, so 0 is read as 256 colours.
                if(paletteSize == 0)
                {
                    paletteSize = 256;
                }
                palettes = new int[4][];
                for(int p = 0; p < paletteCount; p++)
                {
                    palettes[p] = new int[paletteSize];
                    for(int c = 0; c < paletteSize; c++)
                    {
                        int color;
                        // Any entry whose top nibble is not F sets hasAlpha; for example 0xF84C is
                        // opaque and expands to 0xFF8844CC.
                        if(((color = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) & 0xf000) != 0xf000)
                        {
                            hasAlpha = true;
                        }
                        // expand a 16-bit ARGB4444 entry to 32-bit ARGB8888
                        palettes[p][c] = (color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4 | color & 0xf;
                    }

                }

                // compressionType picks the decoder branch in decodePixels.
                compressionType = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                if(frameCount > 0)
                {
                    pixelOffsets = new int[frameCount];
                    int running = 0;
                    // The first pass only reads each frame's 16-bit length to find its offset and
                    // the total size, so pixelData is allocated once; lengths 10 and 6 give
                    // offsets 0 and 10 and a 16-byte array. The second pass copies the bytes.
                    int scan = offset;
                    for(int fr = 0; fr < frameCount; fr++)
                    {
                        int len = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
                        pixelOffsets[fr] = running;
                        scan += len;
                        running += len;
                    }

                    pixelData = new byte[running];
                    for(int fr = 0; fr < frameCount; fr++)
                    {
                        int len = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                        System.arraycopy(data, offset, pixelData, pixelOffsets[fr], len);
                        offset += len;
                    }

                }
            }
            if((flags & 0x20000000) != 0)
            {
                // The encoded image is copied whole, and the palette count and size are read right
                // after it.
                int len = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                pixelData = new byte[len];
                System.arraycopy(data, offset, pixelData, 0, len);
                int scan = offset + len;
                paletteCount = data[scan++] & 0xff;
                paletteSize = data[scan++] & 0xff;
                if(paletteSize == 0)
                {
                    paletteSize = 256;
                }
                // Each variant takes paletteSize*3+4 bytes for the palette chunk and paletteSize+4
                // for the transparency chunk; with 256 colours that is 772 + 260 = 1032 bytes per
                // variant.
                int stride = paletteSize * 3 + 4 + paletteSize + 4;
                animData = new byte[paletteCount * stride];
                System.arraycopy(data, scan, animData, 0, paletteCount * stride);
                System.gc();
            }
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Builds the cached images of palette paletteIndex for frames start to end inclusive, end -1
     * meaning the last frame; a non-negative source copies the image references of that palette
     * row instead of decoding.
     */
    final void buildImages(int paletteIndex, int start, int end, int source)
    {
        if(frameCount == 0)
        {
            return;
        }
        if(end == -1)
        {
            end = frameCount - 1;
        }
        // The cache gets one row per palette, so paletteIndex must be below paletteCount.
        if(imageCache == null)
        {
            imageCache = new Image[paletteCount][];
        }
        if((flags & 0x1000000) != 0 && imageCache[paletteIndex] == null)
        {
            imageCache[paletteIndex] = new Image[frameCount];
        }
        if((flags & 0x20000000) != 0 && imageCache[paletteIndex] == null)
        {
            imageCache[paletteIndex] = new Image[1];
        }
        if((flags & 0x1000000) != 0)
        {
            if(source >= 0)
            {
                for(int i = start; i <= end; i++)
                {
                    imageCache[paletteIndex][i] = imageCache[source][i];
                }

            }
            else
            {
                // decodePixels reads palettes[currentPalette], so the palette is switched for the
                // loop and restored afterwards.
                int savedPalette = currentPalette;
                currentPalette = paletteIndex;
                for(int i = start; i <= end; i++)
                {
                    int w;
                    int h;
                    // Frames with zero width or height get no image and stay null.
                    if((w = frameWidth[i] & 0xff) > 0 && (h = frameHeight[i] & 0xff) > 0)
                    {
                        int px[];
                        if((px = decodePixels(i, 0)) != null)
                        {
                            // createRGBImage is asked to process alpha only when some decoded
                            // pixel is not fully opaque.
                            boolean alpha = false;
                            int n = w * h;
                            for(int j = 0; j < n; j++)
                            {
                                if((px[j] & 0xff000000) != 0xff000000)
                                {
                                    alpha = true;
                                    break;
                                }
                            }

                            imageCache[paletteIndex][i] = Image.createRGBImage(px, w, h, alpha);
                        }
                    }
                }

                System.gc();
                currentPalette = savedPalette;
            }
        }
        if((flags & 0x20000000) != 0)
        {
            // patch the PNG's PLTE and tRNS chunks (data and CRC) before decoding it
            int paletteChunkSize = paletteSize * 3 + 4;
            int transparencyChunkSize = paletteSize + 4;
            // Variant paletteIndex starts at paletteIndex * (paletteChunkSize +
            // transparencyChunkSize); with 16 colours, variant 2 starts at 144. The second chunk
            // goes 8 bytes after the end of the first.
            System.arraycopy(animData, paletteIndex * (paletteChunkSize + transparencyChunkSize), pixelData, 41, paletteChunkSize);
            System.arraycopy(animData, paletteIndex * (paletteChunkSize + transparencyChunkSize) + paletteChunkSize, pixelData, 41 + paletteChunkSize + 8, transparencyChunkSize);
            // The whole patched image becomes the single sheet for this palette.
            imageCache[paletteIndex][0] = Image.createImage(pixelData, 0, pixelData.length);
        }
        System.gc();
    }

    // The images that buildImages made stay; the pixel data they came from is dropped.
    final void releaseData()
    {
        // From here on decodePixels returns null, so paintModule skips frames that have no cached
        // image.
        pixelData = null;
        pixelOffsets = null;
        System.gc();
    }

    /**
     * Draws each of the partCount[index] parts of sprite index in order, so later parts paint over
     * earlier ones.
     */
    final void paintFrame(Graphics graphics, int index, int x, int y, int mode, int anchor, int extra)
    {
        int subCount = partCount[index] & 0xff;
        for(int sub = 0; sub < subCount; sub++)
        {
            drawPart(graphics, index, sub, x, y, mode, anchor, extra);
        }

    }

    /**
     * Positions part sub of sprite index from its 4-byte entry. Mode bit 1 mirrors the x offset
     * and bit 2 the y offset, and in the palette format the frame size is also subtracted so the
     * mirrored frame ends where it began; with x 100, offset 10 and width 20 a mirrored part is
     * drawn at 70.
     */
    final void drawPart(Graphics graphics, int index, int sub, int x, int y, int mode, int anchor, int extra)
    {
        // + binds tighter than <<, so the entry is (partStart[index] + sub) * 4; start 3 and sub 1
        // give byte 16.
        int entry = partStart[index] + sub << 2;
        int flipBits = partData[entry + 3] & 0xff;
        int frame = partData[entry] & 0xff;
        int px;
        if((mode & 1) != 0)
        {
            px = x - partData[entry + 1];
        }
        else
        {
            px = x + partData[entry + 1];
        }
        int py;
        if((mode & 2) != 0)
        {
            py = y - partData[entry + 2];
        }
        else
        {
            py = y + partData[entry + 2];
        }
        if((flags & 0x1000000) != 0)
        {
            if((mode & 1) != 0)
            {
                px -= frameWidth[frame] & 0xff;
            }
            if((mode & 2) != 0)
            {
                py -= frameHeight[frame] & 0xff;
            }
        }
        // & binds tighter than ^, so the entry's low four flip bits toggle those of mode.
        paintModule(graphics, frame, px, py, mode ^ flipBits & 0xf);
    }

    final void paintModule(Graphics graphics, int frame, int x, int y, int transform)
    {
        int w = frameWidth[frame] & 0xff;
        int h = frameHeight[frame] & 0xff;
        if(w > 0 && h > 0)
        {
            if((flags & 0x1000000) != 0)
            {
                Image image = null;
                // Without a cached image the frame is decoded and wrapped in a new image on every
                // call.
                if(imageCache != null && imageCache[currentPalette] != null)
                {
                    image = imageCache[currentPalette][frame];
                }
                if(image == null)
                {
                    int px[];
                    if((px = decodePixels(frame, transform)) == null)
                    {
                        return;
                    }
                    image = Image.createRGBImage(px, w, h, hasAlpha);
                }
                // Drawing uses the image's own size.
                w = image.getWidth();
                h = image.getHeight();
                graphics.drawRegion(image, 0, 0, w, h, transformMap[transform & 7], x, y, 0);
            }
            if((flags & 0x20000000) != 0)
            {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // Frames wholly outside the clip rectangle are skipped before the sheet is built
                // or drawn.
                if(x + w < clipX || y + h < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight)
                {
                    return;
                }
                // The sheet for the current palette is built on first use.
                if(imageCache == null || imageCache[currentPalette] == null)
                {
                    buildImages(currentPalette, 0, 0, 0);
                }
                // The frame is cut from the sheet at its stored X/Y position.
                graphics.drawRegion(imageCache[currentPalette][0], frameX[frame] & 0xff, frameY[frame] & 0xff, w, h, transformMap[transform & 7], x, y, 0);
            }
        }
    }

    final int getFrameHeight(int frame)
    {
        return frameHeight[frame] & 0xff;
    }

    /**
     * Expands one frame into decodeBuffer with the current palette and returns that shared buffer,
     * or null when the pixel data was released or the palette row is missing.
     */
    final int[] decodePixels(int frame, int transform)
    {
        if(pixelData == null || pixelOffsets == null)
        {
            return null;
        }
        int w = frameWidth[frame] & 0xff;
        int h = frameHeight[frame] & 0xff;
        int buf[] = decodeBuffer;
        int palette[];
        if((palette = palettes[currentPalette]) == null)
        {
            return null;
        }
        byte data[] = pixelData;
        int pos = pixelOffsets[frame];
        int n = 0;
        int total = w * h;
        // For a type other than the three below, the buffer is returned without being written.
        if(compressionType == 10225)
        {
            // run-length: tokens above 127 repeat the following index
            while(n < total)
            {
                int tok = data[pos++] & 0xff;
                if((flags & 0x1000000) != 0)
                {
                    // Example: bytes 0x83 0x05 write palette[5] three times, while 0x05 alone
                    // writes palette[5] once.
                    if(tok > 127)
                    {
                        int col = palette[data[pos++] & 0xff];
                        tok -= 128;
                        while(tok-- > 0)
                        {
                            buf[n++] = col;
                        }
                    }
                    else
                    {
                        buf[n++] = palette[tok];
                    }
                }
                // In the encoded-image format raw index values are written, not palette colours.
                if((flags & 0x20000000) != 0)
                {
                    if(tok > 127)
                    {
                        byte fill = data[pos++];
                        tok -= 128;
                        while(tok-- > 0)
                        {
                            buf[n++] = fill;
                        }
                    }
                    else
                    {
                        buf[n++] = tok;
                    }
                }
            }
        }
        else if(compressionType == 5632)
        {
            // two 4-bit palette indices per byte
            while(n < total) 
            {
                // The high nibble is the left pixel of each pair.
                buf[n++] = palette[data[pos] >> 4 & 0xf];
                buf[n++] = palette[data[pos] & 0xf];
                pos++;
            }
        }
        else if(compressionType == 22258)
        {
            // tokens above 127 copy literal indices, others repeat the next index
            while(n < total)
            {
                int tok = data[pos++] & 0xff;
                if((flags & 0x1000000) != 0)
                {
                    // Example: 0x82 0x04 0x09 writes palette[4] then palette[9], and 0x03 0x07
                    // writes palette[7] three times.
                    if(tok > 127)
                    {
                        tok -= 128;
                        while(tok-- > 0)
                        {
                            buf[n++] = palette[data[pos++] & 0xff];
                        }
                    }
                    else
                    {
                        int col = palette[data[pos++] & 0xff];
                        while(tok-- > 0)
                        {
                            buf[n++] = col;
                        }
                    }
                }
                if((flags & 0x20000000) != 0)
                {
                    if(tok > 127)
                    {
                        tok -= 128;
                        while(tok-- > 0)
                        {
                            buf[n++] = data[pos++];
                        }
                    }
                    else
                    {
                        byte fill = data[pos++];
                        while(tok-- > 0)
                        {
                            buf[n++] = fill;
                        }
                    }
                }
            }
        }
        // The contents stay valid only until the next decodePixels call on any bank.
        return buf;
    }

    /**
     * Affects later decoding and drawing; it builds no images.
     */
    final void setPalette(int palette)
    {
        currentPalette = palette;
    }

    final int getLineSpacing()
    {
        return lineGap;
    }

    final void setDefaultLineGap()
    {
        lineGap = 3;
    }

    /**
     * Sets the static textWidth and textHeight. Frame 0's width is the space width, and
     * partData[1] is spacing added after each glyph. A '^' switch made here is undone at the end.
     */
    final void measureText(String s)
    {
        textWidth = 0;
        textHeight = frameHeight[0] & 0xff;
        int lineWidth = 0;
        int savedPalette = currentPalette;
        // A range set by drawWrapped limits measuring to one line.
        int from = textStart >= 0 ? textStart : 0;
        int to = textEnd >= 0 ? textEnd : s.length();
        for(int i = from; i < to; i++)
        {
            char ch = s.charAt(i);
            // '^' followed by a digit switches the palette
            if(s.charAt(i) == '^')
            {
                i++;
                currentPalette = Integer.parseInt(String.valueOf(s.charAt(i)));
                continue;
            }
            int glyph;
            if(ch > ' ')
            {
                // Codes above 255 use glyph charMap[0].
                if(ch > '\377')
                {
                    ch = '\0';
                }
                if(charMap == null)
                {
                    // Without a character map, measuring stops here and the width counts only what
                    // came before.
                    break;
                }
                glyph = charMap[ch] & 0xff;
            }
            else
            {
                if(ch == ' ')
                {
                    // A space adds frame 0's width plus the spacing byte.
                    lineWidth += (frameWidth[0] & 0xff) + partData[1];
                    continue;
                }
                if(ch == '\n')
                {
                    if(lineWidth > textWidth)
                    {
                        textWidth = lineWidth;
                    }
                    lineWidth = 0;
                    // Each newline adds one line height plus lineGap; two lines of height 10 with
                    // a gap of 3 give textHeight 23.
                    textHeight += lineGap + (frameHeight[0] & 0xff);
                    continue;
                }
                if(ch != '\002')
                {
                    continue;
                }
                // Character 2 takes the next character's code as the glyph number itself,
                // bypassing charMap.
                i++;
                glyph = s.charAt(i);
            }
            // Glyph g's entry starts at partData[g*4]: the frame index, then a byte subtracted
            // from the frame width. Width 8, byte 1 and spacing 1 give an advance of 8.
            int frame = partData[glyph << 2] & 0xff;
            lineWidth += (frameWidth[frame] & 0xff) - partData[(glyph << 2) + 1] + partData[1];
        }

        if(lineWidth > textWidth)
        {
            textWidth = lineWidth;
        }
        if(textWidth > 0)
        {
            // The spacing after the last glyph is removed.
            textWidth -= partData[1];
        }
        currentPalette = savedPalette;
    }

    // inserts '|' line breaks so that no line exceeds maxWidth
    final String wrapText(String s, int maxWidth)
    {
        // Tracks the current line start, its width and the last space that may serve as a break;
        // lastBreakWidth is the line width just before that space.
        int lineStart = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        StringBuffer buffer = new StringBuffer();
        int lastBreakWidth = 0;
        lastWidth = 0;
        int idx;
        for(idx = 0; idx < s.length(); idx++)
        {
            int ch;
            if((ch = s.charAt(idx)) > 32)
            {
                if(ch > 255)
                {
                    ch = 0;
                }
                if(charMap == null)
                {
                    break;
                }
                ch = charMap[ch] & 0xff;
            }
            else if(ch == 32 && idx < s.length() - 1 && s.charAt(idx + 1) != '!' && s.charAt(idx + 1) != '?' && s.charAt(idx + 1) != ':')
            {
                // A space is a break point only when it is not the last character and not followed
                // by '!', '?' or ':'; other spaces fall to the branch below and add no width.
                lastBreakWidth = lineWidth;
                lineWidth += (frameWidth[0] & 0xff) + partData[1];
                lastSpace = idx;
            }
            else
            {
                if(ch != 2)
                {
                    continue;
                }
                // Character 2 makes the next character's code the glyph number.
                idx++;
                ch = s.charAt(idx);
            }
            int frame = partData[ch << 2] & 0xff;
            // A breakable space already added its width above, so the glyph lookup for it is not
            // counted.
            if(idx != lastSpace)
            {
                lineWidth += (frameWidth[frame] & 0xff) - partData[(ch << 2) + 1] + partData[1];
            }
            // When the last character still fits, the whole line counts toward lastWidth.
            if(lineWidth <= maxWidth && idx == s.length() - 1)
            {
                lastBreakWidth = lineWidth;
            }
            if(lastBreakWidth > lastWidth)
            {
                lastWidth = lastBreakWidth;
            }
            if(lineWidth > maxWidth)
            {
                String line;
                // With no space since the line start, the line breaks right before the current
                // character; otherwise it breaks at the last space, and idx goes back to that
                // space so scanning resumes after it.
                if(lastSpace < lineStart)
                {
                    line = s.substring(lineStart, idx);
                    lineStart = idx;
                }
                else
                {
                    line = s.substring(lineStart, lastSpace);
                    lineStart = lastSpace + 1;
                    idx = lastSpace;
                }
                // A break before the overflowing character starts the next line with its width.
                lineWidth = lineStart == idx ? (frameWidth[frame] & 0xff) - partData[(ch << 2) + 1] + partData[1] : 0;
                buffer.append(line);
                buffer.append("|");
            }
        }

        // The rest of the text, from the last break to where the loop stopped, becomes the final
        // line.
        buffer.append(s.substring(lineStart, idx));
        return new String(buffer);
    }

    public final int getLineHeight()
    {
        return frameHeight[0] & 0xff;
    }

    /**
     * Draws s with glyphs from sprite 0, shifting y by the baseline byte partData[2]. The align
     * bits match Graphics: RIGHT 8, HCENTER 1, BOTTOM 32 and VCENTER 2, and 0x2b tests for any of
     * them, so the text is measured only when alignment needs it.
     */
    public final void drawString(Graphics graphics, String s, int x, int y, int align)
    {
        int baseY = y - partData[2];
        if((align & 0x2b) != 0)
        {
            measureText(s);
            if((align & 8) != 0)
            {
                x -= textWidth;
            }
            else if((align & 1) != 0)
            {
                x -= textWidth >> 1;
            }
            if((align & 0x20) != 0)
            {
                baseY -= textHeight;
            }
            else if((align & 2) != 0)
            {
                baseY -= textHeight >> 1;
            }
        }
        int penX = x;
        int penY = baseY;
        int savedPalette = currentPalette;
        int from = textStart >= 0 ? textStart : 0;
        int to = textEnd >= 0 ? textEnd : s.length();
        for(int i = from; i < to; i++)
        {
            if(s.charAt(i) == '^')
            {
                i++;
                currentPalette = Integer.parseInt(String.valueOf(s.charAt(i)));
                continue;
            }
            char ch;
            int glyph;
            if((ch = s.charAt(i)) > ' ')
            {
                glyph = charMap[ch] & 0xff;
            }
            else
            {
                if(ch == ' ')
                {
                    penX += (frameWidth[0] & 0xff) + partData[1];
                    continue;
                }
                if(ch == '\n')
                {
                    penX = x;
                    penY += lineGap + (frameHeight[0] & 0xff);
                    continue;
                }
                if(ch != '\002')
                {
                    continue;
                }
                i++;
                glyph = s.charAt(i);
            }
            // Widths read partData[glyph*4] directly, which matches the entry drawPart uses for
            // sprite 0 only when partStart[0] is 0.
            int frame = partData[glyph << 2] & 0xff;
            drawPart(graphics, 0, glyph, penX, penY, 0, 0, 0);
            penX += (frameWidth[frame] & 0xff) - partData[(glyph << 2) + 1] + partData[1];
            // When both underline flags are on, a line across the whole string width is drawn
            // under the text, repeated for each glyph.
            if(CatalogCanvas.underlineEnabled && CatalogCanvas.underlineActive)
            {
                graphics.fillRect(x, baseY + CatalogCanvas.underlineOffset - 2, getStringWidth(s), 1);
            }
        }

        // A '^' colour switch lasts only for this call.
        currentPalette = savedPalette;
    }

    /**
     * Returns the number of '|'-separated lines; an empty string counts as one.
     */
    final int countLines(String s)
    {
        int count = 0;
        for(int i = 0; i < s.length(); i++)
        {
            if(s.charAt(i) == '|')
            {
                count++;
            }
        }

        return count + 1;
    }

    /**
     * Fills a red box sized to the widest '|'-separated line and to the line count, aligned like
     * the text, then draws the text over it with drawWrapped. At most 99 separators fit in breaks.
     */
    final void drawOutlinedString(Graphics graphics, String s, int x, int y, int align)
    {
        int lines = 0;
        int maxWidth = 0;
        int left = x;
        int top = y;
        int breaks[] = new int[100];
        if(s.indexOf('|') != -1)
        {
            for(int p = 0; p < s.length(); p++)
            {
                if(s.charAt(p) == '|')
                {
                    breaks[lines++] = p;
                }
            }

            breaks[lines] = s.length();
            int start = 0;
            for(int li = 0; li <= lines; li++)
            {
                int lineStart = start;
                start = breaks[li];
                String line = s.substring(lineStart, start);
                int w = getStringWidth(line);
                if(w > maxWidth)
                {
                    maxWidth = w;
                }
            }

        }
        else
        {
            maxWidth = getStringWidth(s);
        }
        // One line's advance; with lineGap 3 and height 10 each line takes 13.
        int lineH = lineGap + (frameHeight[0] & 0xff);
        if((align & 0x20) != 0)
        {
            top -= lineH * (lines + 1);
        }
        else if((align & 2) != 0)
        {
            top -= lineH * (lines + 1) >> 1;
        }
        if((align & 8) != 0)
        {
            left -= maxWidth;
        }
        else if((align & 1) != 0)
        {
            left -= maxWidth >> 1;
        }
        graphics.setColor(0xff0000);
        // The box extends lineGap past the text on both sides; the parity terms add a pixel when
        // the line height or glyph height is odd.
        graphics.fillRect(left - lineGap, top - (lines % 2 != 0 ? 0 : lineH % 2), maxWidth + 2 * lineGap, (lines + 1) * lineH + lineH % 2 + (frameHeight[0] & 0xff) % 2);
        drawWrapped(graphics, s, x, y, align);
    }

    // draws a string whose lines are separated by '|'
    final void drawWrapped(Graphics graphics, String s, int x, int y, int align)
    {
        // Records each '|' position and then the string end, at most 100 in all.
        int count = 0;
        int length = s.length();
        int breaks[] = new int[100];
        for(int p = 0; p < length; p++)
        {
            if(s.charAt(p) == '|')
            {
                breaks[count++] = p;
            }
        }

        breaks[count++] = length;
        int lineH = lineGap + (frameHeight[0] & 0xff);
        // drawString aligns each line by its own height, so only the remaining count-1 lines shift
        // the block here.
        if((align & 0x20) != 0)
        {
            y -= lineH * (count - 1);
        }
        else if((align & 2) != 0)
        {
            y -= lineH * (count - 1) >> 1;
        }
        for(int line = 0; line < count; line++)
        {
            // Each line spans from just after the previous '|' to the next one, which drawString
            // reads through textStart and textEnd.
            textStart = line <= 0 ? 0 : breaks[line - 1] + 1;
            textEnd = breaks[line];
            drawString(graphics, s, x, y + line * lineH, align);
        }

        lineCount = count;
        // Resetting the range makes later calls measure and draw whole strings again.
        textStart = -1;
        textEnd = -1;
    }

    /**
     * Also overwrites textWidth and textHeight.
     */
    public final int getStringWidth(String s)
    {
        // measureText honours textStart and textEnd, so while they are set this returns one line's
        // width.
        measureText(s);
        return textWidth;
    }

}
