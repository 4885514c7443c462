/*
 * Draws text from three bitmap font sheets. For each glyph it clips to one cell, draws the whole
 * sheet offset so that cell lands at the pen, then advances the pen by the glyph width. Tables
 * give each glyph's column and width in its sheet, and punctuation goes through hashtables that
 * map a character to a table index. Each font's measure routine uses the same widths, and the draw
 * routines call it to shift the start for right or centred anchors. init must run first, and
 * every draw ends by restoring the full 176x208 clip.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
    //Help text supports the following symbols:
    //.,?!@'-_():;/%*#+<=>"$&
    //Anchor bits: 1 top, 2 bottom, 4 vertical centre, 8 left, 16 right, 32 horizontal centre
    private static Hashtable menuSymbols = new Hashtable(), helpSymbols = new Hashtable();
    /**
     * Columns of A to Z in the top row of menuFont, paired by index with menuGlyphWidths; each
     * column is the previous one plus its width, so A at 0 and 19 wide puts B at 19.
     */
    private static int[] menuGlyphX = {0, 19, 35, 51, 69, 84, 99, 116, 133, 141, 155, 172, 187, 205, 222, 239, 255, 273, 290, 307, 324, 341, 359, 381, 399, 417}; 
    private static int[] menuGlyphWidths = {19,  16, 16, 18, 15, 15, 17, 17 , 8, 14, 17, 15, 18, 17, 17, 16, 18, 17, 17, 17, 17, 18, 22, 18, 18, 16};
    private static int menuOffset = 0;
    private static int menuLineHeight = 18;
    /**
     * Columns in the second row of menuFont: indices 0 to 9 are digits and 10 to 16 the seven menu
     * symbols, reached through symbolBase.
     */
    private static int[] digitX = {0, 16, 25, 40, 55, 72, 87, 102, 117, 134, 148, 166, 177, 185, 201, 211, 224};
    private static int[] digitWidths = {16, 9, 15, 15, 17, 15, 15, 15,  16, 14, 18, 11, 8, 16, 10, 13, 8};
    /**
     * Y offset of that second row in menuFont; symbolHeight is the clip height for its glyphs.
     */
    private static int digitHeight = 18;
    private static int symbolHeight = 18;
    /**
     * Added to a menuSymbols index to skip the ten digit cells, so % (0) uses cell 10 at X 148 and
     * ! (6) uses cell 16 at X 224.
     */
    private static int symbolBase = 10;
    /**
     * Lower-case a to z in helpFont, in the row at smallOffsetY and 12 high, with variable widths:
     * i is 3 wide and m is 9.
     */
    private static int[] smallGlyphX = {0, 6, 12, 18, 24, 30, 36, 42, 48, 51, 55, 61, 64, 73, 79, 85, 91, 97, 103, 108, 113, 119, 125, 134, 140, 146};
    private static int[] smallGlyphWidths = {6, 6, 6, 6, 6, 6, 6, 6, 3, 4, 6, 3, 9, 6, 6, 6, 6, 6, 5, 5, 6, 6, 9, 6, 6, 6};
    private static int smallOffsetY = 36;
    private static int smallLineHeight = 12;
    
    /**
     * Punctuation in helpFont at Y 24, indexed directly by the helpSymbols value with no base
     * offset.
     */
    private static int[] helpSymbolX = {0, 3, 6, 13, 16, 28, 31, 38, 45, 49, 53, 56, 60, 71, 86, 93, 101, 108, 114, 120, 126, 132, 138};
    private static int[] helpSymbolWidths = {3, 3, 7, 3, 12, 3, 7, 7, 4, 4, 3, 4, 11, 15, 7, 8, 7, 6, 6, 6, 6, 6, 8};
    
    /**
     * All null until init runs.
     */
    private static Image menuFont, helpFont, numbersImage;
    
    /**
     * Must precede any draw: besides loading the sheets, it fills the symbol tables. Each value is
     * a glyph's position in its sheet's symbol run, so a new menu symbol needs an entry here plus
     * a column and width appended to digitX and digitWidths.
     */
    public static void init()
    {
        menuFont = GameCanvas.loadImage("/menufont.png");
        helpFont = GameCanvas.loadImage("/helpfont.png");
        numbersImage = GameCanvas.loadImage("/numbers.png");
        //Put menu symbols in hashtable
        menuSymbols.put(new Character('%'), new Integer(0));
        menuSymbols.put(new Character('/'), new Integer(1));
        menuSymbols.put(new Character('.'), new Integer(2));
        menuSymbols.put(new Character('+'), new Integer(3));
        menuSymbols.put(new Character('-'), new Integer(4));
        menuSymbols.put(new Character('?'), new Integer(5));
        menuSymbols.put(new Character('!'), new Integer(6));
        //Put help text symbols in hashtable
        helpSymbols.put(new Character('.'), new Integer(0));
        helpSymbols.put(new Character(','), new Integer(1));
        helpSymbols.put(new Character('?'), new Integer(2));
        helpSymbols.put(new Character('!'), new Integer(3));
        helpSymbols.put(new Character('@'), new Integer(4));
        helpSymbols.put(new Character('\''), new Integer(5));
        helpSymbols.put(new Character('-'), new Integer(6));
        helpSymbols.put(new Character('_'), new Integer(7));
        helpSymbols.put(new Character('('), new Integer(8));
        helpSymbols.put(new Character(')'), new Integer(9));
        helpSymbols.put(new Character(':'), new Integer(10));
        helpSymbols.put(new Character(';'), new Integer(11));
        helpSymbols.put(new Character('/'), new Integer(12));
        helpSymbols.put(new Character('%'), new Integer(13));
        helpSymbols.put(new Character('*'), new Integer(14));
        helpSymbols.put(new Character('#'), new Integer(15));
        helpSymbols.put(new Character('+'), new Integer(16));
        helpSymbols.put(new Character('<'), new Integer(17));
        helpSymbols.put(new Character('='), new Integer(18));
        helpSymbols.put(new Character('>'), new Integer(19));
        helpSymbols.put(new Character('"'), new Integer(20));
        helpSymbols.put(new Character('$'), new Integer(21));
        helpSymbols.put(new Character('&'), new Integer(22));
    }
    
    public static void drawLarge(Graphics g, String text, int x, int y, byte anchor)
    {
        // Upper-casing first means lower-case input uses the capital glyphs, and the measurement
        // below sees the same characters that get drawn.
        text = text.toUpperCase();
        
        //Adjust x/y for anchor
        if ((anchor & 1) == 0) //Not top aligned
        {
            // Top wins over the other vertical bits, and with none set the text is top-aligned;
            // bottom lifts by a full 18-pixel line, centre by 9.
            if ((anchor & 2) != 0)
                y -= menuLineHeight;
            else if((anchor & 4) != 0)
                y -= menuLineHeight >> 1;
        }
        // Left likewise wins, and no horizontal bit means left. Centring GO! (G 17, O 17, ! 8,
        // total 42) starts it 21 pixels left of x.
        if ((anchor & 8) == 0) //Not left aligned
        {
            if ((anchor & 0x10) != 0)
                x -= measureMenuText(text);
            else if ((anchor & 0x20) != 0)
                x -= measureMenuText(text) >> 1;
        }
        //Iterate through all characters to be printed
        for(int cIterator = 0; cIterator < text.length(); cIterator++)
        {
            char iC = text.charAt(cIterator);
            int iIndex = 0;
            if(iC >= 'A' && iC <= 'Z') //Upper case letter
            {
                //Render character
                iIndex = iC - 'A';
                // The clip exposes one cell, and drawing the sheet at x minus the cell's column
                // puts that cell at x: for C, column 35 and width 16, the sheet is drawn 35 pixels
                // left.
                g.setClip(x, y, menuGlyphWidths[iIndex], menuLineHeight);
                g.drawImage(menuFont, x - menuGlyphX[iIndex], y, Graphics.LEFT | Graphics.TOP);
                //Advance drawing position
                x += menuGlyphWidths[iIndex];
            }
            else if(iC >= '0' && iC <= '9') //Number
            {
                //Render character
                iIndex = iC - '0';
                g.setClip(x, y, digitWidths[iIndex], symbolHeight);
                // Digits come from the second row, so the sheet is also shifted up by digitHeight.
                g.drawImage(menuFont, x - digitX[iIndex], y - digitHeight, Graphics.LEFT | Graphics.TOP);
                //Advance drawing position
                x += digitWidths[iIndex];
            }            
            else if(iC == ' ')
                x += 6;
            else //Other character
            {
                //Render character
                Integer iTemp = (Integer)menuSymbols.get(new Character(iC));
                // Only the seven mapped symbols resolve: for any other character get returns null
                // and intValue throws, so text must hold only letters, digits, spaces and those
                // symbols.
                iIndex = iTemp.intValue();
                iIndex += symbolBase;
                g.setClip(x, y, digitWidths[iIndex], symbolHeight);
                g.drawImage(menuFont, x - digitX[iIndex], y - digitHeight, Graphics.LEFT | Graphics.TOP);
                //Advance drawing position
                x += digitWidths[iIndex];
            }
        }
        // Restores the full-screen clip so later drawing is not confined to the last glyph.
        g.setClip(0, 0, 176, 208);
    }
    
    /**
     * Sums the widths drawLarge advances by, plus 6 per space. It expects upper-cased text, as
     * drawLarge passes it, since lower-case letters would fall through to the symbol lookup.
     */
    private static int measureMenuText(String text)
    {
        int returnWidth = 0;
        for(int cIterator = 0; cIterator < text.length(); cIterator++)
        {
            char iC;
            int iIndex;
            if((iC = text.charAt(cIterator)) != ' ')
            {
                if(iC >= 'A' && iC <= 'Z') //Upper case letter
                    returnWidth += menuGlyphWidths[iC - 'A'];
                else if(iC >= '0' && iC <= '9') //Number
                    returnWidth += digitWidths[iC - '0'];            
                else
                {
                    Integer iTemp = (Integer)menuSymbols.get(new Character(iC));
                    iIndex = iTemp.intValue();
                    iIndex += symbolBase;
                    returnWidth += digitWidths[iIndex];
                }
            }
            else
                returnWidth += 6;
        }
        return returnWidth;
    }
    
    /**
     * Keeps case. Capitals and digits use fixed 8-pixel cells, capitals in the top row and digits
     * in the row at Y 12, while lower case and punctuation use the width tables.
     */
    public static void drawSmall(Graphics g, String text, int x, int y, byte anchor)
    {
        int drawX = x, drawY = y;
        // Lines are 12 high, so bottom lifts by 12 and centre by 6; top and left win as in
        // drawLarge.
        if ((anchor & 1) == 0) //Not top aligned
        {
            if ((anchor & 2) != 0)
                drawY -= 12;
            else if ((anchor & 4) != 0)
                drawY -= 6;
        }
        if ((anchor & 8) == 0) //Not left aligned
        {
            if ((anchor & 0x10) != 0)
                drawX -= textWidth(text);
            else if ((anchor & 0x20) != 0)
                drawX -= textWidth(text) >> 1;
        }
        for(int cIterator = 0; cIterator < text.length(); cIterator++)
        {
            char iC = text.charAt(cIterator);
            int iIndex = 0;
            if(iC >= 'A' && iC <= 'Z') //Upper case letter
            {
                //Render character
                iIndex = iC - 'A';
                g.setClip(drawX, drawY, 8, 12);
                // index << 3 is index × 8, so K (10) sits at column 80.
                g.drawImage(helpFont, drawX - (iIndex << 3), drawY, Graphics.LEFT | Graphics.TOP);
                //Advance drawing position
                drawX += 8;
            }            
            else if(iC >= 'a' && iC <= 'z') //Lower case letter
            {
                //Render character
                iIndex = iC - 'a';
                g.setClip(drawX, drawY, smallGlyphWidths[iIndex], smallLineHeight);
                // Exit measures E 8 + x 6 + i 3 + t 5 = 22 pixels; anchored bottom-left at y 206
                // on the demo screen, it is drawn from y 194.
                g.drawImage(helpFont, drawX - smallGlyphX[iIndex], drawY - smallOffsetY, Graphics.LEFT | Graphics.TOP);
                //Advance drawing position
                drawX += smallGlyphWidths[iIndex];
            }            
            else if(iC >= '0' && iC <= '9') //Number
            {
                //Render character
                iIndex = iC - '0';
                g.setClip(drawX, drawY, 8, 12);
                g.drawImage(helpFont, drawX - (iIndex << 3), drawY - 12, Graphics.LEFT | Graphics.TOP);
                //Advance drawing position
                drawX += 8;
            }
            else if(iC == ' ')
            {
                // A space draws nothing and advances 4, half a capital cell.
                drawX += 4;
            }
            else //Other character
            {
                //Render character
                Integer iTemp = (Integer)helpSymbols.get(new Character(iC));
                // Only the 23 listed symbols resolve; any other character gives a null lookup
                // here, as in the menu font.
                iIndex = iTemp.intValue();
                g.setClip(drawX, drawY, helpSymbolWidths[iIndex], 12);
                g.drawImage(helpFont, drawX - helpSymbolX[iIndex], drawY - 24, Graphics.LEFT | Graphics.TOP);
                //Advance drawing position
                drawX += helpSymbolWidths[iIndex];
            }
        }
        g.setClip(0, 0, 176, 208);
    }
    
    /**
     * Returns the pixel width using the same per-glyph widths drawSmall advances by, 4 per
     * space and 8 per capital or digit.
     */
    public static int textWidth(String text)
    {
        int returnWidth = 0;
        for(int cIterator = 0; cIterator < text.length(); cIterator++)
        {
            char iC;
            int iIndex;
            if((iC = text.charAt(cIterator)) != ' ')
            {
                if(iC >= 'A' && iC <= 'Z') //Upper case letter
                {
                    returnWidth += 8;
                }            
                else if(iC >= 'a' && iC <= 'z') //Lower case letter
                {
                    iIndex = iC - 'a';
                    returnWidth += smallGlyphWidths[iIndex];
                }            
                else if(iC >= '0' && iC <= '9') //Number
                {
                    returnWidth += 8;
                }
                else //Other character
                {
                    Integer iTemp = (Integer)helpSymbols.get(new Character(iC));
                    iIndex = iTemp.intValue();
                    returnWidth += helpSymbolWidths[iIndex];
                }
            }
            else
                returnWidth += 4;
        }
        return returnWidth;
    }
    
    /**
     * Fixed 11 × 9 cells from numbersImage: digits at index × 11, then colon and slash in cells 10
     * and 11 at columns 110 and 121. Alignment counts 11 per character of the string, so 12:30 is
     * 55 wide and a centred call starts 27 left of x.
     */
    public static void drawHud(Graphics g, String text, int x, int y, byte anchor)
    {
        text = text.toUpperCase();
        
        //Adjust x/y for anchor
        if ((anchor & 1) == 0) //Not top aligned
        {
            // Bottom lifts by the full 9; centre lifts by 4, which is 9 halved and rounded down.
            if ((anchor & 2) != 0)
                y -= 9;
            else if((anchor & 4) != 0)
                y -= 4;
        }
        if ((anchor & 8) == 0) //Not left aligned
        {
            if ((anchor & 0x10) != 0)
                x -= text.length() * 11;
            else if ((anchor & 0x20) != 0)
                x -= (text.length() * 11) >> 1;
        }
        //Iterate through all characters to be printed
        for(int cIterator = 0; cIterator < text.length(); cIterator++)
        {
            char iC = text.charAt(cIterator);
            int iIndex = 0;
            // Characters other than digits, colon and slash draw nothing and leave the pen where
            // it is.
            if(iC >= '0' && iC <= '9') //Digit
            {
                //Render character
                iIndex = iC - '0';
                g.setClip(x, y, 11, 9);
                g.drawImage(numbersImage, x - iIndex*11, y, Graphics.LEFT | Graphics.TOP);
                //Advance drawing position
                x += 11;
            }
            else if(iC == ':') //Colon
            {
                //Render character
                g.setClip(x, y, 11, 9);
                g.drawImage(numbersImage, x - 110, y, Graphics.LEFT | Graphics.TOP);
                //Advance drawing position
                x += 11;
            }
            else if(iC == '/') //Slash
            {
                //Render character
                g.setClip(x, y, 11, 9);
                g.drawImage(numbersImage, x - 121, y, Graphics.LEFT | Graphics.TOP);
                //Advance drawing position
                x += 11;
            }
        }
        // Restores the full-screen clip after the last cell.
        g.setClip(0, 0, 176, 208);
    }
}
