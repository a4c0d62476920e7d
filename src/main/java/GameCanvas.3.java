import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable
{
    public static int loadingType;
    public static int nextState;
    private static int loadingStep;
    private static int loadingStepCount;
    private static boolean loadingDone;
    private static byte[] levelData;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean softKeysActive;
    private static int[] colorC;
    private static int[] colorB;
    private static int[] colorA;
    private static int cursorPos;
    private static int scrollPos;
    private static int visibleItems;
    private static int maxVisible;
    private static int menuAction;
    private static boolean locked;
    private static int[] coordsX;
    private static int[] coordsY;
    private static int[] coordsZ;
    private static boolean optionEnabled;
    public static int[] settings;
    public static boolean active;
    static GameObject[] objects;
    static int objectCount;
    private static GameObject[] objectPool;
    static GameObject[] commandQueue;
    static int actorCount;
    private static int scale;
    static int offsetX1;
    private static int offsetY1;
    static int offsetX2;
    static int offsetY2;
    private static int depth;
    private static Image[] backImages;
    private static Image[] frontImages;
    private static int[] backSpriteIds;
    static int[] frontSpriteIds;
    private static int[] extraSpriteIds;
    private static short[] valuesPrimary;
    private static short[] valuesSecondary;
    static boolean softKeysHidden;
    public static boolean optionFlag1;
    public static boolean optionFlag2;
    private static Image[] loadedImages;
    private static SpriteBase[] fontSprites;
    private static int pendingB;
    private static long pendingA;
    private static boolean dirty;
    private static Sprite[] sprites;
    static Sprite[] textures;
    private static Sprite[] levelSprites;
    private static int[] tempBuffer;
    private static boolean[] flags;
    private static boolean[] textureSprite;
    private static boolean[] spriteUsed;
    static int level;
    static boolean dialogShown;
    static boolean leftKeyHidden;
    private static int[] levelImageSpan;
    private static int[] levelPalettes;
    private static int[] levelTypes;
    private static int[] levelSpritePairs;
    private static int[] depthTable;
    private static int[] offsetX1Table;
    private static int[] offsetX2Table;
    private static int[] offsetYTable;
    private static int[] typeFirstArg;
    private static int[] typeSecondArg;
    public static Graphics screenGraphics = null;
    private static int frameTime;

    private static final int SOUND_CURSOR = 8;

    // Runs loading steps for up to 120 ms per call, advancing loadingStep after each one.
    private static void loadStep()
    {
        long start = System.currentTimeMillis();
        while ( System.currentTimeMillis() - start < 120L )
        {
            try
            {
                if ( loadingType == 0 )
                {
                    switch ( loadingStep )
                    {
                    case 6:
                        openPack( "/7" );
                        sprites[51] = loadSprite( 51, 1, true, false );
                        sprites[57] = loadSprite( 57, 1, true, false );
                        sprites[68] = loadSprite( 68, 1, true, false );
                        sprites[58] = loadSprite( 58, 1, true, false );
                        break;
                    case 7:
                        sprites[0] = loadSprite( 0, 1, false, false );
                        sprites[0].replacePalette( 0, readEntry( 63 ) );
                        sprites[0].replacePalette( 1, readEntry( 64 ) );
                        break;
                    case 8:
                        initSprite( 7 );
                        initSprite( 67 );
                        break;
                    case 9:
                        initSprite( 3 );
                        initSprite( 17 );
                        initSprite( 10 );
                        initSprite( 65 );
                        break;
                    case 10:
                        initSprite( 60 );
                        initSprite( 15 );
                        initSprite( 66 );
                        freeMemory();
                        break;
                    case 11:
                        loadPackData( "/0" );
                        break;
                    case 12:
                        SoundPlayer.init( 18 );
                        SoundPlayer.setVolume( 100 );
                        break;
                    case 13:
                        for ( int i = 0; i < 18; i++ )
                        {
                            if ( !SoundPlayer.isLoaded( i ) )
                            {
                                SoundPlayer.load( "/6", i, true );
                            }
                        }
                        break;
                    case 14:
                    {
                        openPack( "/9" );
                        byte[] data = readEntry( 0 );
                        loadedImages[1] = Image.createImage( data, 0, data.length );
                        freeMemory();
                        Overlay.init( GloftIRO2.midlet, GloftIRO2.display, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT );
                        break;
                    }
                    default:
                        break;
                    }
                }
                else if ( loadingType == 18 )
                {
                    switch ( loadingStep )
                    {
                    case 0:
                        loadPackData( "/0" );
                        break;
                    case 1:
                        SoundPlayer.init( 18 );
                        SoundPlayer.setVolume( 100 );
                        break;
                    case 2:
                        for ( int i = 0; i < 18; i++ )
                        {
                            if ( !SoundPlayer.isLoaded( i ) )
                            {
                                SoundPlayer.load( "/6", i, true );
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
                else if ( loadingType == 1 )
                {
                    switch ( loadingStep )
                    {
                    case 0:
                        // The table value is scaled by scale as 8.8 fixed point, with 256 meaning
                        // 1.0. Multiplication binds before the shift, so a table value of 40 at
                        // scale 384 gives 40*384 >> 8 = 60.
                        offsetX1 = offsetX1Table[levelTypes[level]] * scale >> 8;
                        offsetY1 = offsetYTable[levelTypes[level]] * scale >> 8;
                        offsetX2 = offsetX2Table[levelTypes[level]] * scale >> 8;
                        offsetY2 = offsetYTable[levelTypes[level]] * scale >> 8;
                        depth = depthTable[levelTypes[level]] * scale >> 8;
                        stopMusic( 0 );
                        // Drops the menu-only sprites loaded in type 0 step 6 so their memory can
                        // be reclaimed before the level data is read.
                        sprites[57] = null;
                        sprites[58] = null;
                        break;
                    case 1:
                        openPack( "/3" );
                        levelData = readEntry( 9 );
                        break;
                    case 2:
                        loadLevel( level, false, levelData );
                        // The raw level bytes are released as soon as loadLevel has consumed them,
                        // so freeMemory can reclaim them.
                        levelData = null;
                        freeMemory();
                        break;
                    case 3:
                        openPack( "/5" );
                        levelSprites = new Sprite[20];
                        tempBuffer = new int[1100];
                        break;
                    case 4:
                        // Each level owns two entries, at level*2 and level*2+1. A negative entry
                        // means that slot has no sprite.
                        if ( levelSpritePairs[level << 1] >= 0 )
                        {
                            levelSprites[levelSpritePairs[level << 1]] = loadSprite( levelSpritePairs[level << 1], 1, true, true );
                        }
                        if ( levelSpritePairs[( level << 1 ) + 1] >= 0 )
                        {
                            levelSprites[levelSpritePairs[( level << 1 ) + 1]] = loadSprite( levelSpritePairs[( level << 1 ) + 1], 1, true, true );
                        }
                        if ( level == 1 )
                        {
                            levelSprites[18] = loadSprite( 18, 1, true, true );
                        }
                        if ( level == 2 )
                        {
                            levelSprites[3] = loadSprite( 3, 1, true, true );
                        }
                        break;
                    case 5:
                        levelSprites[backSpriteIds[level]] = loadSprite( backSpriteIds[level], 1, true, false );
                        if ( frontSpriteIds[level] != -1 )
                        {
                            levelSprites[frontSpriteIds[level]] = loadSprite( frontSpriteIds[level], 1, true, false );
                        }
                        if ( extraSpriteIds[level] != -1 )
                        {
                            levelSprites[extraSpriteIds[level]] = loadSprite( extraSpriteIds[level], 1, true, false );
                            // Only the built images are kept; frame and module data are dropped
                            // once the images exist.
                            levelSprites[extraSpriteIds[level]].buildImages( 0 );
                            levelSprites[extraSpriteIds[level]].frameData = null;
                            levelSprites[extraSpriteIds[level]].moduleData = null;
                        }
                        break;
                    case 6:
                    {
                        int palette = levelPalettes[level];
                        // Subtraction binds before the shift, so a span of 20 gives ((20 - 4) >>
                        // 2) + 1 = 5 image slots.
                        backImages = new Image[( levelImageSpan[level] - 4 >> 2 ) + 1];
                        // The sprite's pixel source must hold at least 1144 entries. Otherwise
                        // arraycopy throws, the catch below swallows it, and the layer images stay
                        // unbuilt.
                        int[] pixels = new int[1144];
                        levelSprites[backSpriteIds[level]].setPalette( palette );
                        System.arraycopy( levelSprites[backSpriteIds[level]].getPixels( 0 ), 0, pixels, 0, pixels.length );
                        createLayerImages( pixels, backImages, 4, levelImageSpan[level], layerOffset( false ), typeFirstArg[levelTypes[level]], typeSecondArg[levelTypes[level]], 50 );
                        break;
                    }
                    case 7:
                        if ( frontSpriteIds[level] != -1 )
                        {
                            int palette = levelPalettes[level];
                            frontImages = new Image[( levelImageSpan[level] - 4 >> 2 ) + 1];
                            int[] pixels = new int[1144];
                            levelSprites[frontSpriteIds[level]].setPalette( palette );
                            System.arraycopy( levelSprites[frontSpriteIds[level]].getPixels( 0 ), 0, pixels, 0, pixels.length );
                            createLayerImages( pixels, frontImages, 4, levelImageSpan[level], layerOffset( true ), typeFirstArg[levelTypes[level]], typeSecondArg[levelTypes[level]], 50 );
                        }
                        break;
                    case 8:
                        freeMemory();
                        tempBuffer = null;
                        levelSprites[backSpriteIds[level]] = null;
                        if ( frontSpriteIds[level] != -1 )
                        {
                            levelSprites[frontSpriteIds[level]] = null;
                        }
                        break;
                    case 9:
                        // This step must run before steps 10..13, which read flags and
                        // textureSprite and fill this textures array.
                        textures = new Sprite[255];
                        for ( int i = 0; i < 255; i++ )
                        {
                            flags[i] = false;
                            textureSprite[i] = false;
                        }
                        for ( int i = actorCount - 1; i >= 0; i-- )
                        {
                            // Actors are scanned from last to first. Each sprite id or texture id
                            // they reference is marked so that only those are loaded in the later
                            // chunked steps.
                            if ( commandQueue[i] != null && ( commandQueue[i].spriteId >= 0 || commandQueue[i].type == 11 ) )
                            {
                                GameObject act = commandQueue[i];
                                int spriteId;
                                if ( ( spriteId = act.spriteId ) >= 0 )
                                {
                                    markCommandSlots( spriteId );
                                }
                                if ( act.type == 11 )
                                {
                                    for ( int j = 0; j < 6; j++ )
                                    {
                                        short param;
                                        if ( ( param = act.params[j] ) >= 0 )
                                        {
                                            markCommandSlots( param );
                                        }
                                    }
                                }
                                if ( act.type == 14 )
                                {
                                    short param;
                                    if ( ( param = act.params[0] ) >= 0 )
                                    {
                                        markCommandSlots( param );
                                    }
                                }
                                else if ( act.type == 8 )
                                {
                                    short param;
                                    if ( ( param = act.params[4] ) >= 0 )
                                    {
                                        markCommandSlots( param );
                                    }
                                    // A type 8 actor's texture id is flagged for loading and
                                    // marked to keep its raw data, because it is drawn as a
                                    // sprite.
                                    if ( act.params[6] >= 0 && !textureSprite[act.params[6]] )
                                    {
                                        if ( !flags[act.params[6]] )
                                        {
                                            flags[act.params[6]] = true;
                                        }
                                        Debug.log( "NEW TEXTURE AS SPRITE: textureID " + act.params[6] );
                                        textureSprite[act.params[6]] = true;
                                    }
                                    // params[2] is used unchecked as an index, so it must be a
                                    // valid index into spriteUsed.
                                    if ( !spriteUsed[act.params[2]] )
                                    {
                                        spriteUsed[act.params[2]] = true;
                                    }
                                }
                                else if ( act.type == 12 )
                                {
                                    short param;
                                    if ( ( param = act.params[5] ) >= 0 )
                                    {
                                        markCommandSlots( param );
                                    }
                                    if ( act.params[1] >= 0 && !spriteUsed[act.params[1]] )
                                    {
                                        spriteUsed[act.params[1]] = true;
                                    }
                                }
                            }
                        }
                        openPack( "/4" );
                        break;
                    case 14:
                        freeMemory();
                        break;
                    case 15:
                    {
                        // GameObject.sprites must be set before setupObjects creates the objects.
                        GameObject.sprites = sprites;
                        setupObjects();
                        break;
                    }
                    case 16:
                        openPack( "/7" );
                        // These sprites are always needed in a level. They are marked here so
                        // steps 17..22 initialise them along with those the actors use.
                        spriteUsed[2] = true;
                        spriteUsed[28] = true;
                        spriteUsed[29] = true;
                        spriteUsed[34] = true;
                        spriteUsed[16] = true;
                        break;
                    case 23:
                        freeMemory();
                        break;
                    case 24:
                        finishLevelLoad();
                        break;
                    default:
                        break;
                    }
                    // Steps 10..13 each load a quarter of the flagged textures
                    if ( loadingStep >= 10 && loadingStep < 14 )
                    {
                        int chunk = loadingStep - 10;
                        // The +1 makes four chunks cover the whole array, because the division
                        // rounds down. For a length of 255 the chunk size is 64, giving 0..63,
                        // 64..127, 128..191 and 192..254. Without the +1, ids 252..254 would never
                        // load.
                        int chunkSize = flags.length / 4 + 1;
                        for ( int t = chunk * chunkSize; t < ( chunk + 1 ) * chunkSize && t < flags.length; t++ )
                        {
                            if ( flags[t] )
                            {
                                if ( t != 113 && t != 107 && t != 108 && t != 42 && t != 43 && t != 46 && t != 47
                                        && t != 48 && t != 49 && t != 167 )
                                {
                                    // Several flagged ids may map to the same key, so the null
                                    // check loads each texture only once.
                                    int index = normalizeKey( t );
                                    if ( textures[index] == null )
                                    {
                                        textures[index] = loadSprite( index, 1, false, false );
                                        // Textures used as sprites keep their raw data. The others
                                        // are turned into images, and their frame and module data
                                        // are dropped.
                                        if ( textureSprite[index] )
                                        {
                                            textures[index].keepRaw();
                                        }
                                        else
                                        {
                                            textures[index].buildImages( 0 );
                                            textures[index].frameData = null;
                                            textures[index].moduleData = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Steps 17..22 each load a sixth of the used sprites
                    if ( loadingStep >= 17 && loadingStep < 23 )
                    {
                        int chunk = loadingStep - 17;
                        // Same scheme as the texture chunks. For a length of 70 the chunk size is
                        // 12, and the last chunk stops at the array end.
                        int chunkSize = spriteUsed.length / 6 + 1;
                        for ( int t = chunk * chunkSize; t < ( chunk + 1 ) * chunkSize && t < spriteUsed.length; t++ )
                        {
                            if ( spriteUsed[t] )
                            {
                                initSprite( t );
                            }
                        }
                    }
                }
                else if ( loadingType == 2 )
                {
                    switch ( loadingStep )
                    {
                    case 0:
                        unloadLevel();
                        break;
                    case 1:
                        for ( int i = 0; i < 70; i++ )
                        {
                            // Keeps the sprites loaded by the type 0 steps plus 57, 58 and 59, and
                            // clears every other one.
                            if ( i != 57 && i != 59 && i != 58 && i != 0 && i != 7 && i != 67 && i != 3
                                    && i != 17 && i != 10 && i != 65 && i != 60 && i != 15 && i != 66 )
                            {
                                sprites[i] = null;
                            }
                        }
                        for ( int i = 0; i < 255; i++ )
                        {
                            textures[i] = null;
                        }
                        for ( int i = 0; i < 20; i++ )
                        {
                            levelSprites[i] = null;
                        }
                        break;
                    case 2:
                        finishUnload();
                        break;
                    default:
                        break;
                    }
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            if ( !loadingDone && ++loadingStep >= loadingStepCount )
            {
                loadingDone = true;
            }
            if ( loadingStep == 1 )
            {
                break;
            }
        }
    }

    /**
     * palettes is a bit mask with one bit per palette. The loop runs up to the highest set bit and
     * flushes on every pass. A mask of 0 runs no pass. Frames are built only when build is true,
     * and the sprite is cached only when both build and cache are set.
     */
    private static Sprite loadSprite( int id, int palettes, boolean build, boolean cache )
    {
        Sprite sprite = new Sprite();
        sprite.load( readEntry( id ), 0 );
        sprite.id = id;
        // one bit of palettes per palette to build
        for ( int bit = 0; palettes >> bit != 0; bit++ )
        {
            if ( ( palettes >> bit & 1 ) != 0 && build )
            {
                sprite.buildFrames( bit, 0, -1, -1 );
            }
            sprite.flush();
        }
        if ( build && cache )
        {
            sprite.setCached( true );
        }
        return sprite;
    }

    /**
     * The first argument sets the right soft key and the second the left.
     */
    private static void setPendingRange( int right, int left, boolean active )
    {
        leftSoftKey = left;
        rightSoftKey = right;
        softKeysActive = active;
    }

    // -1 hides a soft key, -2 shows an arrow, other values are text ids
    private static void drawSoftKeys()
    {
        if ( fontSprites != null && fontSprites[2] != null )
        {
            prepareDraw( 2, 0 );
            if ( leftSoftKey != -1 )
            {
                if ( leftSoftKey == -2 )
                {
                    if ( !leftKeyHidden && !softKeysHidden && !dialogShown )
                    {
                        sprites[60].paintFrame( screenGraphics, 2, 10, Screen.SCREEN_HEIGHT - 10 - 2, 0, 0, 0 );
                    }
                }
                else
                {
                    // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, and 40 below is BOTTOM |
                    // RIGHT. Each places the label in its bottom corner, 3 px from the edges.
                    fontSprites[2].drawString( screenGraphics, getText( leftSoftKey ), 2, Screen.SCREEN_HEIGHT - 3, 36, true );
                }
            }
            if ( rightSoftKey != -1 )
            {
                if ( rightSoftKey == -2 )
                {
                    if ( !dialogShown && !softKeysHidden )
                    {
                        sprites[60].paintFrame( screenGraphics, 2, Screen.SCREEN_WIDTH - 10, Screen.SCREEN_HEIGHT - 10 - 2, 0, 0, 0 );
                    }
                }
                else
                {
                    fontSprites[2].drawString( screenGraphics, getText( rightSoftKey ), Screen.SCREEN_WIDTH - 3, Screen.SCREEN_HEIGHT - 3, 40, true );
                }
            }
        }
    }

    private static void resetRenderState()
    {
        rightSoftKey = -1;
        leftSoftKey = -1;
        softKeysActive = false;
    }

    /**
     * colorA receives a copy of the list, so it must be at least as long as the list. The cursor
     * restarts at the position remembered in colorC[id], or at 0 when id is negative. If that
     * position is beyond the visible rows, the view scrolls so the cursor sits on the last row.
     * For example, with 4 rows and cursor 6, scrollPos becomes 3.
     */
    private static void initMenu( int id, int[] list, int selectedItem )
    {
        colorB = list;
        visibleItems = colorB.length;
        for ( int i = 0; i < visibleItems; i++ )
        {
            colorA[i] = colorB[i];
        }
        scrollPos =
        cursorPos = 0;
        cursorPos = id < 0 ? 0 : colorC[id];
        maxVisible = selectedItem;
        if ( cursorPos > visibleItems )
        {
            cursorPos = 0;
        }
        if ( cursorPos > maxVisible - 1 )
        {
            scrollPos = cursorPos - ( maxVisible - 1 );
        }
    }

    // The high bit marks an item as disabled; when removing, later items shift down
    private static void removeMenuItem( int id, boolean increment )
    {
        int i;
        boolean push = false;
        for ( i = 0; i < visibleItems; i++ )
        {
            if ( colorA[i] == id )
            {
                // The high bit stays on a disabled item, and navigateMenu skips it. With increment
                // set, the item is instead overwritten by the shift below.
                colorA[i] |= 0x80000000;
                if ( increment )
                {
                    push = true;
                }
            }
            if ( push )
            {
                // Reads one slot past the current item, so colorA needs a spare entry beyond
                // visibleItems.
                colorA[i] = colorA[i + 1];
            }
        }
        if ( push )
        {
            visibleItems--;
            if ( cursorPos > visibleItems )
            {
                cursorPos = 0;
            }
            if ( cursorPos > maxVisible - 1 )
            {
                scrollPos = cursorPos - ( maxVisible - 1 );
            }
        }
    }

    private static void replaceMenuItem( int id, int newId )
    {
        for ( int i = 0; i < visibleItems; i++ )
        {
            if ( colorA[i] == id )
            {
                colorA[i] = newId;
                break;
            }
        }
    }
    
    /**
     * Keys 1 and 8 move to the previous item, and 2 and 14 move to the next. Both wrap around the
     * ends. Disabled items are skipped, so at least one item without the high bit is needed for
     * the search to end.
     */
    private static void navigateMenu()
    {
        int key = findReleasedKey();
        if ( key == 1 || key == 8 )
        {
            locked = true;
            playTone( SOUND_CURSOR );
            do
            {
                cursorPos--;
                if ( cursorPos < scrollPos )
                {
                    scrollPos--;
                }
                if ( cursorPos < 0 )
                {
                    cursorPos = visibleItems - 1;
                    // Wrapping to the last item scrolls to the last full page, or to 0 when every
                    // item fits.
                    scrollPos = 0 > visibleItems - maxVisible ? 0 : visibleItems - maxVisible;
                }
            } while ( ( colorA[cursorPos] & Integer.MIN_VALUE ) == Integer.MIN_VALUE );
            dirty = true;
        }
        if ( key == 2 || key == 14 )
        {
            locked = true;
            playTone( SOUND_CURSOR );
            do
            {
                cursorPos++;
                if ( cursorPos > scrollPos + maxVisible - 1 )
                {
                    scrollPos++;
                }
                if ( cursorPos == visibleItems )
                {
                    cursorPos = 0;
                    scrollPos = 0;
                }
            } while ( ( colorA[cursorPos] & Integer.MIN_VALUE ) == Integer.MIN_VALUE );
            dirty = true;
        }
    }

    // Advances the menu fade; runs the pending menu action once faded out
    private static boolean defaultSkill( boolean unused )
    {
        if ( menuAction != 0 && pendingB == 0 )
        {
            pendingB = -1;
        }
        if ( pendingB > 0 )
        {
            pendingA += (long) frameTime;
            dirty = true;
            if ( pendingA > 300L )
            {
                pendingA = 300L;
                pendingB = 0;
                return true;
            }
        }
        else if ( pendingB < 0 )
        {
            pendingA -= (long) frameTime;
            dirty = true;
            if ( pendingA <= 0L )
            {
                pendingA = 0L;
                pendingB = 0;
                try
                {
                    // The mask drops the high disabled bit before comparing the item id with 85. A
                    // sound failure here is printed and does not stop the menu action.
                    if ( !SoundPlayer.isPlaying( 0 ) && ( colorA[cursorPos] & 0xFFFFFFF ) != 85 )
                    {
                        playTone( 7 );
                    }
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
                if ( menuAction == 4 )
                {
                    setPendingCommand( nextState );
                }
                else if ( menuAction == 1 )
                {
                    setPendingCommand( 5 );
                }
                else if ( menuAction == 2 )
                {
                    // Actions 2 and 3 stay on the menu, so they set the option and then fade back
                    // in.
                    optionEnabled = true;
                    pendingB = 1;
                }
                else if ( menuAction == 3 )
                {
                    optionEnabled = false;
                    pendingB = 1;
                }
                // Cleared here so the action runs only once per fade out.
                menuAction = 0;
                return true;
            }
        }
        return false;
    }
}
