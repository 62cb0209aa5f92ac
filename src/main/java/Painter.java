import javax.microedition.lcdui.Graphics;

/**
 * Painter
 *
 * Wrapper around a Graphics context
 */
public final class Painter {

    private Graphics g;
    private BitmapFont theme;
    
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    public Painter(Graphics graphics) {
        g = graphics;

        theme = new BitmapFont();

        // -1 marks the size as unknown until setScreenSize is called.
        screenHeight = -1;
        screenWidth = -1;
    }


    /**
     * Set proper graphics context, for paint and key routines
     */
    public final void setGraphics(Graphics graphics) {
        g = graphics;
    }

    
    /**
     * Clip to a rectangle
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public final void clipRect( int x, int y, int width, int height )
    {
    	g.clipRect( x, y, width, height );
    }
    

    /**
     * Draw an image at the given anchor point
     */
    public final void drawImage(SizedImage image, int x, int y, int anchor ) {
        g.drawImage(image.image, x, y, anchor);
    }

    public final void drawLine( int x1, int y1, int x2, int y2 )  {
        g.drawLine( x1, y1, x2, y2 );
    }

    public final void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }
    
    
    /** Draw a rectangle outline with rounded corners at the top edge */
    public final void drawRoundRect(int x, int width, int height) {
        // The rectangle always starts at y 0 and uses a corner arc of 2 pixels.
        g.drawRoundRect(x, 0, width, height, 2, 2);
    }
    
    public final void fillRect( int x, int y, int width, int height ) {
    	g.fillRect( x, y, width, height );
    }
    
    /** Draw a filled rectangle with rounded corners */
    public final void fillRoundRect(int x, int y, int width, int height) {
        // The corners use a fixed arc of 3 pixels.
        g.fillRoundRect(x, y, width, height, 3, 3);
    }    
    

    public final int getColor() {
        return g.getColor();
    }

    public final int getTranslateX() {
        return g.getTranslateX();
    }
    
    /** Y translation */
    public final int getTranslateY() {
        return g.getTranslateY();
    }
    
    
    /**
     * The clip always starts at the origin.
     */
    public final void setClip(int width, int height) {
        g.setClip(0, 0, width, height);
    }

    
    /**
     * Set the color
     * @param c
     */
    public final void setColor( int c ) {
        g.setColor( c );
    }
    
    
    /**
     * Set the color components
     * @param red
     * @param green
     * @param blue
     */
    public final void setRgbColor(int red, int green, int blue) {
        g.setColor(red, green, blue);
    }
    
    
    /**
     * Move the drawing context relative to clients viewport.
     */
    public final void translate(int x, int y) {
        g.translate(x, y);
    }
    
    
    /**
     * Use different glyphs
     * @param t
     */
    public final void setTheme( BitmapFont t ) {
        this.theme = t;
    }

    
    /** Return reference to theme */
    public final BitmapFont getTheme() {
        return theme;
    }


    
    /**
     * Draw a String
     * @param text Text string
     * @param x Horizontal position
     * @param y Vertical position
     * @param anchor Anchor
     */
    public final void drawString( String text, int x, int y, int anchor ) {
        g.drawString( text, x, y, anchor );
    }

    /**
     * Draw a dotted vertical line starting at y 1
     * @param x
     * @param y
     * @param height
     * @param one line color
     * @param two dot color
     */
    public final void drawDottedVLine( int x, int y, int height, int one, int two ){
    
    	int htmp = 0;
        g.setColor( one );
        // The vertical line always starts at y 1, and the y parameter is ignored.
        g.drawLine( x, 1, x, 1 + height );

        g.setColor( two );
        // Every second pixel from y 1 is painted in the second color, over the line drawn in the
        // first color.
        for ( htmp = 1; htmp < (1 + height); htmp += 2 ){
            g.drawLine( x, htmp, x, htmp );
        }
    }


    /**
     * Draw a dotted horizontal line
     * @param x x position
     * @param y y position
     * @param width width
     * @param one line color
     * @param two dot color
     */
    public final void drawDottedHLine( int x, int y, int width, int one, int two ){
        g.setColor( one );
        g.drawLine( x, y, x+width, y );
        g.setColor( two );

        // Dots start at the line's first x and are painted every second pixel.
        for ( int i = x; i < x+width; i += 2 ) {
            g.drawLine( i, y, i, y );
        }
    }

    /**
     * set canvas for the first time
     * @param width
     * @param height
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;

        // The size is also passed on to BitmapFont.
        BitmapFont.setClipSize(screenWidth, screenHeight);
    }
    
    /* Returns 1 in place of 0, any other value unchanged */
    public static int nonZero(int x) {
        // Useful as a divisor, since 0 is replaced by 1.
        if (0 == x) {
            x = 1;
        }
        return x;
    }
} // Painter
