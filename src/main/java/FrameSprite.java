/*
 * Decodes a binary sprite description into frames of drawable elements, animation sequences and an
 * action table, then renders frames with MIDP Graphics. load must run first because every other
 * instance method reads the arrays it fills. Each frame is a list of four-short elements that are
 * either image regions, described by shared five-short transform entries, or filled or outlined
 * shapes stored in separate per-shape tables. advance steps a caller-owned state array through a
 * sequence, and getFrameIndex turns the result into a frame number for draw and the bound getters.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite
{
    /**
     * Flat table, five shorts per entry: index into draw's image array, then source x, y, width
     * and height of the region to copy.
     */
    private short[] transforms;
    /**
     * One array per frame, four shorts per element: flip flags, type or transform index, then two
     * more values that draw reads as an x/y offset for images or as shape index and x offset for
     * shapes.
     */
    public short[][] elements;
    /**
     * One array per sequence of (frame index, duration in ticks) pairs.
     */
    private short[][] frameSeqs;
    /**
     * Four values per frame; load zeroes all four when the right value is less than the left or
     * the bottom is less than the top.
     */
    private short[][] regionBounds;
    private short[][] cropBounds;
    /**
     * Shape tables, five shorts each: y offset, width, height, then the high and low halves of a
     * packed colour word.
     */
    private short[][] rectData;
    private short[][] roundRectData;
    private short[][] lineData;
    private short[][] arcData;
    /**
     * Row-major grid of rowCount by columnCount bytes, with -1 for every cell of an absent row.
     */
    public byte[] actionTable;
    /**
     * Step count per sequence; advance treats the last valid step as this minus one.
     */
    public byte[] seqLengths;
    /**
     * Five bytes per sequence: the high nibble of the flags byte, then four values that stay zero
     * unless the flags' low nibble is nonzero.
     */
    public byte[] seqParams;


    /**
     * The raw leading int of the stream, stored as read.
     */
    public int   typeFlags;
    /**
     * Filled by load; draw indexes its image array through the transform entry instead.
     */
    public int[] imageIds;

    /**
     * The stream layout is strictly sequential, so the order of reads here is the format. Header
     * counts must cover every shape element met in the frames, or the store into a shape table
     * throws ArrayIndexOutOfBoundsException.
     */
    public final void load( final DataInputStream stream )
    throws Exception
    {
        typeFlags = stream.readInt();

        // Values named ...TypeSize select the width of later fields through readValue: 0 for byte,
        // 1 for short, anything else for int.
        final int transformTypeSize = readValue( stream, 0, true );
        final int transformCount = readValue( stream, 1, true );
        final int boundsTypeSize = readValue( stream, 0, true );
        final int frameCount = readValue( stream, 1, true );
        final int elementTypeSize = readValue( stream, 0, true );
        final int seqFrameTypeSize = readValue( stream, 0, true );
        final int sequenceCount = readValue( stream, 1, true );
        final int seqParamTypeSize = readValue( stream, 0, true );
        final int lookupCount = readValue( stream, 0, true );
        final int rectCount = readValue( stream, 1, true );
        final int roundRectCount = readValue( stream, 1, true );
        final int lineCount = readValue( stream, 1, true );
        final int arcCount = readValue( stream, 1, true );
        int arcIndex = 0;
        int rectIndex = 0;
        int roundRectIndex = 0;
        int lineIndex = 0;

        // Sized from header counts; filled in file order as shape elements are met across all
        // frames.
        rectData = new short[rectCount][];
        roundRectData = new short[roundRectCount][];
        lineData = new short[lineCount][];
        arcData = new short[arcCount][];

        imageIds = new int[ lookupCount ];
        for( int i = 0 ; i < lookupCount ; ++i )
        {
            // Unsigned short: an id in the sprite-image table.
            imageIds[i] = stream.readUnsignedShort();
        }

        // transformTypeSize applies to every one of the five shorts, and an int read is truncated
        // to 16 bits by the cast.
        transforms = new short[ transformCount * 5 ];
        for( int i = 0 ; i < ( transformCount * 5 ); ++i )
        {
            transforms[i] = (short) readValue( stream, transformTypeSize, true );
        }

        elements = new short[ frameCount ][];
        regionBounds = new short[ frameCount ][];
        cropBounds = new short[ frameCount ][];

        for( int n = 0 ; n < frameCount ; ++n )
        {
            // Signed byte; the high nibble says region bounds follow, the low nibble says crop
            // bounds follow. For example 0x10 reads region bounds only.
            final int boundsFlags = readValue( stream, 0, false );

            regionBounds[n] = new short[4];
            cropBounds[n] = new short[4];

            // Both bound sets start as zeros, so a frame with no flag bit keeps {0,0,0,0}.
            if( ( ( boundsFlags >> 4 ) & 0xFF ) > 0 )
            {
                for( int ii = 0 ; ii < 4 ; ++ii )
                {
                    regionBounds[n][ii] =(short) readValue( stream, boundsTypeSize, false );
                }
                // validate
                if( ( regionBounds[n][2] < regionBounds[n][0] ) || ( regionBounds[n][3] < regionBounds[n][1] ) )
                {
                    // Clear the bounds.
                    for( int ii = 0 ; ii < 4; ++ii ) regionBounds[n][ii] = 0;
                }
            }

            if( ( boundsFlags & 0x0F ) > 0 )
            {
                for( int ii = 0 ; ii < 4 ; ++ii )
                {
                    cropBounds[n][ii] = (short) readValue( stream, boundsTypeSize, false );
                }
                // Validate
                if( ( cropBounds[n][2] < cropBounds[n][0] ) || ( cropBounds[n][3] < cropBounds[n][1] ) )
                {
                    // Clear the bounds
                    for( int ii = 0; ii < 4; ++ii) cropBounds[n][ii] = 0;
                }
            }

            // Element count is an unsigned short, so a frame can hold up to 65535 elements.
            final int elementCount = readValue( stream, 1, true );
            elements[n] = new short[elementCount * 4];

            for( int ii = 0 ; ii < elementCount ; ++ii )
            {
                elements[n][(ii * 4) + 0] = (short) readValue( stream, 0, true );
                // With byte width the type is read unsigned and then cast through byte, so 255
                // becomes -1, 254 becomes -2 and so on; with short width 65535 cast to short also
                // gives -1. Negative values -1 to -4 mark shapes.
                if( elementTypeSize == 0 )
                {
                    elements[n][(ii * 4) + 1] = (short) (byte) readValue( stream, elementTypeSize, true );
                }
                else
                {
                    elements[n][(ii * 4) + 1] = (short) readValue( stream, elementTypeSize, true );
                }
                elements[n][(ii * 4) + 2] = (short) readValue( stream, elementTypeSize, false );
                elements[n][(ii * 4) + 3] = (short) readValue( stream, elementTypeSize, false );

                // A shape element is followed in the stream by five extra values for its shape
                // table.
                if( elements[n][( ii * 4 ) + 1 ] == -1 )
                {
                    rectData[rectIndex] = new short[5];

                    rectData[rectIndex][0] = (short) readValue( stream, elementTypeSize, false );
                    rectData[rectIndex][1] = (short) readValue( stream, elementTypeSize, false );
                    rectData[rectIndex][2] = (short) readValue( stream, elementTypeSize, false );
                    // The last two values are always shorts, whatever elementTypeSize is, because
                    // draw joins them into one 32-bit colour word.
                    rectData[rectIndex][3] = (short) readValue( stream, 1, false );
                    rectData[rectIndex][4] = (short) readValue( stream, 1, false );

                    ++rectIndex;
                }
                else if( elements[n][( ii * 4 ) + 1 ] == -2 )
                {
                    roundRectData[roundRectIndex] = new short[5];

                    roundRectData[roundRectIndex][0] = (short) readValue( stream, elementTypeSize, false );
                    roundRectData[roundRectIndex][1] = (short) readValue( stream, elementTypeSize, false );
                    roundRectData[roundRectIndex][2] = (short) readValue( stream, elementTypeSize, false );
                    roundRectData[roundRectIndex][3] = (short) readValue( stream, 1, false );
                    roundRectData[roundRectIndex][4] = (short) readValue( stream, 1, false );

                    ++roundRectIndex;
                }
                else if( elements[n][( ii * 4 ) + 1 ] == -3 )
                {
                    lineData[lineIndex] = new short[5];

                    lineData[lineIndex][0] = (short) readValue( stream, elementTypeSize, false );
                    lineData[lineIndex][1] = (short) readValue( stream, elementTypeSize, false );
                    lineData[lineIndex][2] = (short) readValue( stream, elementTypeSize, false );
                    lineData[lineIndex][3] = (short) readValue( stream, 1, false );
                    lineData[lineIndex][4] = (short) readValue( stream, 1, false );

                    ++lineIndex;
                }
                else if( elements[n][( ii * 4 ) + 1 ] == -4 )
                {
                    arcData[arcIndex] = new short[5];

                    arcData[arcIndex][0] = (short) readValue( stream, elementTypeSize, false );
                    arcData[arcIndex][1] = (short) readValue( stream, elementTypeSize, false );
                    arcData[arcIndex][2] = (short) readValue( stream, elementTypeSize, false );
                    arcData[arcIndex][3] = (short) readValue( stream, 1, false );
                    arcData[arcIndex][4] = (short) readValue( stream, 1, false );

                    ++arcIndex;
                }
            }
        }

        frameSeqs = new short[ sequenceCount ][];
        seqLengths = new byte[ sequenceCount ];
        seqParams = new byte[  sequenceCount * 5 ];

        for( int n = 0 ; n < sequenceCount ; ++n )
        {
            // The length is read as a signed short but stored as a byte in seqLengths.
            final int seqLength = readValue( stream, 1, false );
            seqLengths[n] = (byte) seqLength;
            frameSeqs[n] = new short[seqLength * 2];

            for( int ii = 0 ; ii < seqLength ; ++ii )
            {
                // Frame index width comes from seqFrameTypeSize; the duration is always one signed
                // byte.
                frameSeqs[n][( ii * 2 ) + 0] = (short) readValue( stream, seqFrameTypeSize, false );
                frameSeqs[n][( ii * 2 ) + 1] = (short) readValue( stream, 0, false );
            }
            // Example: flags 0x31 stores 3 in the first slot and, since the low nibble is 1, reads
            // four more values; flags 0x30 stores 3 and reads nothing more.
            final int seqParamFlags = readValue( stream, 0, false );
            seqParams[(n * 5) + 0] = (byte) ( ( seqParamFlags & 0xf0 ) >> 4 );
            if( ( seqParamFlags & 0x0F ) != 0 )
            {
                for( int ii = 1 ; ii < 5 ; ++ii )
                {
                    seqParams[(n * 5) + ii] = (byte) readValue( stream, seqParamTypeSize, false );
                }
            }
        }
        // One short, read and ignored.
        stream.readShort();
        // The stored byte is one more than the column count, so a byte of 4 gives three columns
        // per row.
        final int columnCount = stream.readByte() - 1;
        final int rowCount = stream.readByte();

        actionTable = new byte[ rowCount * columnCount ];
        int n = 0;
        for( int y = 0 ; y < rowCount; ++y )
        {
            // A row flag of 1 means columnCount bytes follow for that row. Any other flag reads
            // nothing further, and the row is filled with -1.
            boolean rowPresent = false;
            // The row flag is read only at x == 0, so when columnCount is zero or less no flag
            // bytes are read at all.
            for( int x = 0 ; x < columnCount ; ++x )
            {
                if( x == 0 )
                {
                    rowPresent = ( stream.readByte() == 1 );
                }
                if( rowPresent == true )
                {
                    actionTable[n] = stream.readByte();
                }
                else
                {
                    actionTable[n] = -1;
                }
                ++n;
            }
        }
    }

    /** typeSize: 0 = byte, 1 = short, otherwise int. */
    private static int readValue( final DataInputStream stream, final int typeSize, final boolean isUnsigned )
    throws IOException
    {
        // Unsigned byte gives 0 to 255, signed -128 to 127; unsigned short 0 to 65535, signed
        // -32768 to 32767. The int case ignores isUnsigned.
        switch( typeSize )
        {
            case 0:
            {
                if( isUnsigned )
                {
                    return stream.readUnsignedByte();
                }
                else
                {
                    return stream.readByte();
                }
            }

            case  1:
            {
                if( isUnsigned )
                {
                    return stream.readUnsignedShort();
                }
                else
                {
                    return stream.readShort();
                }
            }

            default:
            {
                return stream.readInt();
            }
        }
    }

    public final int getFrameIndex( final int sequence, final int frameNumber )
    {
        // Only the low eight bits of the stored frame index are kept, so a stored -1 yields 255
        // and 300 yields 44.
        return frameSeqs[sequence][frameNumber<<1] & 0xFF;
    }

    /** advances one frame */
    public final boolean advance( final int[] seqFrameTime, final boolean isCycle )
    {
        // seqFrameTime layout: [0] current frame index (output), [1] sequence, [2] step within the
        // sequence, [3] ticks spent on that step. The caller owns and keeps this array between
        // calls.
        ++seqFrameTime[3];

        // Example: a step of duration 3 returns false on the first two calls and moves on at the
        // third. A duration of zero, one or a negative value moves on at every call.
        if( seqFrameTime[3] < frameSeqs[seqFrameTime[1]][(seqFrameTime[2] << 1)+1] )
        {
            return false;
        }

        ++seqFrameTime[2];
        boolean ended = false;
        // Past the last step a cycling sequence wraps to 0 and a non-cycling one stays on its last
        // step; both report true. The sequence needs at least one step, or getFrameIndex reads an
        // empty array.
        if( seqFrameTime[2] > seqLengths[seqFrameTime[1]] - 1 )
        {
            if( isCycle )
            {
                seqFrameTime[2] = 0;
            }
            else
            {
                --seqFrameTime[2];
            }
            ended = true;
        }
        // [0] is refreshed only when the step changes, so a caller must set it before the first
        // draw.
        seqFrameTime[0] = getFrameIndex( seqFrameTime[1], seqFrameTime[2] );
        seqFrameTime[3] = 0;
        return ended;
    }

    public final void draw( final Graphics g, final Image[] frameImages, final int absX, final int absY,
                            final int frameNum, final boolean mirrorX, final boolean mirrorY )
    {
        // Elements are visited in stored order, so later elements paint over earlier ones.
        final short[] frameElems = elements[frameNum];
        int pos = 0;
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int elemCount = frameElems.length;
        while( pos < elemCount )
        {
            final short elementType;
            // transformOffset is meaningful only for image elements, where the type is a transform
            // index. Each transform entry is five shorts wide.
            final int transformOffset = ( elementType = frameElems[pos + 1] ) * 5;
            if( elementType == -1 )
            {
                final short idx = frameElems[pos + 2], ofsX = frameElems[pos + 3];

                final short ofsY = rectData[idx][0], width = rectData[idx][1], height = rectData[idx][2];
                // Mirroring reflects about the anchor point: with absX 100, offset 10 and width 20
                // the box spans 110 to 130 normally and 70 to 90 mirrored.
                final int drawX = mirrorX ? absX - ofsX - width : absX + ofsX;
                final int drawY = mirrorY ? absY - ofsY - height : absY + ofsY;
                // Drawing is skipped unless Actor.overlapsRaw reports overlap with a rectangle
                // from the origin to the current clip width and height.
                if( Actor.overlapsRaw( drawX, drawY, width, height, 0, 0, clipWidth, clipHeight ) )
                {
                    // Bit 0 of the joined word picks fill versus outline and the rest is the
                    // colour. Example: high 0x01FF, low 0xFFFE give 0x01FFFFFE, so an outline in
                    // 0xFFFFFF.
                    final int drawColor = ( rectData[idx][3] << 16 ) | ( rectData[idx][4] & 0xffff );
                    g.setColor( drawColor >> 1 );
                    if( ( drawColor & 1 ) != 0 )
                        g.fillRect( drawX, drawY, width, height );
                    else
                        g.drawRect( drawX, drawY, width, height );
                }
                pos += 4;
            }
            else if( elementType == -2 )
            {
                final short idx1 = frameElems[pos + 2], ofsX1 = frameElems[pos + 3];
                final short ofsY1 = roundRectData[idx1][0],
                            width1 = roundRectData[idx1][1],
                            height1 = roundRectData[idx1][2];
                final int drawX1 = mirrorX ? absX - ofsX1 - width1 : absX + ofsX1;
                final int drawY1 = mirrorY ? absY - ofsY1 - height1 : absY + ofsY1;
                // Corner arcs are fixed at 10 by 10 pixels.
                if( Actor.overlapsRaw( drawX1, drawY1, width1, height1, 0, 0, clipWidth, clipHeight ) )
                {
                    final int drawColor2 = ( roundRectData[idx1][3] << 16 ) | ( roundRectData[idx1][4] & 0xffff );
                    g.setColor( drawColor2 >> 1 );
                    if( ( drawColor2 & 1 ) != 0 )
                        g.fillRoundRect( drawX1, drawY1, width1, height1, 10, 10 );
                    else
                        g.drawRoundRect( drawX1, drawY1, width1, height1, 10, 10 );
                }
                pos += 4;
            }
            else if( elementType == -3 )
            {
                final short idx2 = frameElems[pos + 2], ofsX2 = frameElems[pos + 3];
                final short ofsY2 = lineData[idx2][0],
                            width2 = lineData[idx2][1],
                            height2 = lineData[idx2][2];
                final int drawX2 = mirrorX ? absX - ofsX2 - width2 : absX + ofsX2;
                final int drawY2 = mirrorY ? absY - ofsY2 - height2 : absY + ofsY2;
                if( Actor.overlapsRaw( drawX2, drawY2, width2, height2, 0, 0, clipWidth, clipHeight ) )
                {
                    // The line runs from (drawX2, drawY2) to that point plus width and height;
                    // either value of bit 0 draws the same line.
                    final int drawColor3 = ( lineData[idx2][3] << 16 ) | ( lineData[idx2][4] & 0xffff );
                    g.setColor( drawColor3 >> 1 );
                    if( ( drawColor3 & 1 ) != 0 )
                        g.drawLine( drawX2, drawY2, drawX2 + width2, drawY2 + height2 );
                    else
                        g.drawLine( drawX2, drawY2, drawX2 + width2, drawY2 + height2 );
                }
                pos += 4;
            }
            else if( elementType == -4 )
            {
                final short idx3 = frameElems[pos + 2], ofsX3 = frameElems[pos + 3];
                final short ofsY3 = arcData[idx3][0],
                            width3 = arcData[idx3][1],
                            height3 = arcData[idx3][2];
                final int drawX3 = mirrorX ? absX - ofsX3 - width3 : absX + ofsX3;
                final int drawY3 = mirrorY ? absY - ofsY3 - height3 : absY + ofsY3;
                // A full 0 to 360 degree arc, so an ellipse filling the box.
                if( Actor.overlapsRaw( drawX3, drawY3, width3, height3, 0, 0, clipWidth, clipHeight ) )
                {
                    final int drawColor4 = ( arcData[idx3][3] << 16 ) | ( arcData[idx3][4] & 0xffff );
                    g.setColor( drawColor4 >> 1 );
                    if( ( drawColor4 & 1 ) != 0 )
                        g.fillArc( drawX3, drawY3, width3, height3, 0, 360 );
                    else
                        g.drawArc( drawX3, drawY3, width3, height3, 0, 360 );
                }
                pos += 4;
            }
            else
            {
                // it's regular type
                final int drawFlipFlags = frameElems[pos] & 0xFF;
                // transformOffset is the type times five, so type 2 reads entries 10 to 14 of
                // transforms.
                final short imageIdx = transforms[transformOffset],
                            clipX = transforms[transformOffset + 1], clipY = transforms[transformOffset + 2],
                            clipW = transforms[transformOffset + 3],
                            clipH = transforms[transformOffset + 4];
                // Flag bits of the element's first short: 1 flips X, 2 flips Y, 4 swaps axes. The
                // caller's mirror flags toggle the first two by XOR.
                boolean flipX = ( mirrorX ^ ( drawFlipFlags & 1) != 0 );
                final boolean flipY = (mirrorY ^ ( ( drawFlipFlags & 2 ) != 0 ));
                final boolean flipXY = ( ( drawFlipFlags & 4 ) != 0 );

                // Example without flips: absX 50, offset 5, width 16 places the image at 55 to 71.
                // Mirrored, drawX4 is 45, flipX is true and the next step subtracts 16, giving 29
                // to 45.
                final int drawX4 = mirrorX ? absX - frameElems[pos + 2] : absX + frameElems[pos + 2];
                final int drawY4 = mirrorY ? absY - frameElems[pos + 3] : absY + frameElems[pos + 3];
                // With axes swapped the drawn box takes the source height as its width and the
                // source width as its height.
                final short targetW = flipXY ? clipH : clipW;
                final short targetH = flipXY ? clipW : clipH;
                // Fliping HW
                final int ofsX4 = drawX4 - ( flipX ^ flipXY ? targetW : 0 );
                // In the X line above, ^ binds tighter than ?:, so the width is subtracted when
                // exactly one of flipX and flipXY is set.
                final int ofsY4 = drawY4 - ( flipY ? targetH : 0 );
                if( Actor.overlapsRaw( ofsX4, ofsY4, targetW, targetH, 0, 0, clipWidth, clipHeight ) )
                {
                    final int transformID;
                    int drawJ;
                    // drawJ plus transformID match the Sprite transform constants: no swap gives 0
                    // none, 1 vertical flip, 2 mirror, 3 rotate 180; with swap it gives 5 rotate
                    // 90, 4 mirror rotate 270, 7 mirror rotate 90, 6 rotate 270.
                    if( flipXY )
                    {
                        drawJ = 4;
                        transformID = ( flipX ? 0 : 1 ) + ( flipY ? 2 : 0 );
                    }
                    else
                    {
                        transformID = flipX ? 2 : 0;
                        drawJ = flipY ? 1 : 0;
                    }
                    // An anchor code of 0 makes computeAnchor return no shift, so the region goes
                    // to ofsX4, ofsY4 as its top-left corner.
                    drawImageRegion( g, frameImages[imageIdx], clipX, clipY, clipW, clipH, drawJ + transformID, ofsX4, ofsY4, 0 );
                }
                pos += 4;
            }
        }
    }

    /**
     * Bound index 0 is left and 2 is right. Flipping negates and swaps them, so left -4 and right
     * 10 become left -10 and right 4; indices 1 and 3 are returned unchanged.
     */
    public final short getRegionBound( final int frameNum, final int boundNum, final boolean flippedX )
    {
        if( flippedX )
        {
            if( boundNum == 0 )
                return (short) -regionBounds[frameNum][ 2 ];
            else if( boundNum == 2 )
                return (short) -regionBounds[frameNum][ 0 ];
        }
            return regionBounds[frameNum][boundNum];
    }

    /**
     * Same mirroring rule as getRegionBound, applied to the crop bounds.
     */
    public final short getCropBound( final int frameNum, final int boundNum, final boolean mirrored )
    {
        if( mirrored )
        {
            if( boundNum == 0 )
                return (short) -cropBounds[frameNum][2];
            else if( boundNum == 2 )
                return (short) -cropBounds[frameNum][0];
        }
            return cropBounds[frameNum][boundNum];
    }

    private static void drawImageRegion( final Graphics g, final Image image, final int srcX,
                                         final int srcY, final int srcW, final int srcH, final int transform,
                                         final int dstX, final int dstY, final int anchorCode )
    {
        // The packed shift is subtracted from the destination so that the drawRegion call can
        // always anchor at LEFT | TOP.
        final int anchorShift = computeAnchor( anchorCode, transform, srcW, srcH );
        g.drawRegion( image, srcX, srcY, srcW, srcH, transform,
                      dstX - ( (short) ( anchorShift >> 16) & 0xffff ),
                      dstY - ( (short) (anchorShift & 0xffff)),
                      Graphics.LEFT | Graphics.TOP );
    }

    /**
     * Anchor bits follow Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 0x20 BOTTOM, 0x40 BASELINE.
     * Centre wins over right or bottom; LEFT and TOP leave a shift of 0.
     */
    public static int computeAnchor( final int anchorCode, final int transform, int width, int height )
    {
        int shiftX = 0;
        int shiftY = 0;
        // Transforms 4 to 7 swap the axes, so the shift is measured on the drawn size, not the
        // source size.
        if( ( transform & 4 ) != 0 )
        {
            final int swap = width;
            width = height;
            height = swap;
        }
        // BASELINE has no meaning for an image region, so it throws IllegalArgumentException.
        if( ( anchorCode & 0x40 ) != 0 )
        {
            throw new IllegalArgumentException();

        }
        if( ( anchorCode & 1 ) != 0 )
        {
            shiftX = width >> 1;
        }
        else if( ( anchorCode & 8 ) != 0 )
        {
            shiftX = width;
        }

        if( ( anchorCode & 2 ) != 0 )
        {
            shiftY = height >> 1;
        }
        else if( ( anchorCode & 0x20 ) != 0 )
        {
            shiftY = height;
        }

        // Example: anchor 0x21 with width 16, height 24 and transform 5 swaps to 24 by 16, giving
        // shiftX 12 and shiftY 16, packed as 0x000C0010.
        return ( shiftX << 16 ) | shiftY;
    }

}
