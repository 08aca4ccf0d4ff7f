/*
 * Holds the application's colour palette as public static ints in 0xRRGGBB form, plus helpers that
 * pack, scale and mix such values. applyTheme picks one of twelve private theme methods by name,
 * and that method overwrites the shared palette fields in place, so any code reading the fields
 * afterwards sees the chosen theme. The fields are global mutable state: their declared values
 * stand until applyTheme runs, and each later call replaces them. Some theme methods derive one
 * field from another, so the order of assignments inside a theme method matters.
 */
package unnamed;

/*
 *  Represents a color theme configuration for UI elements
 */
public final class ColorTheme
{	
    /*
     *  Constructor
     */
    private ColorTheme()
    {
    }

    // Static fields for various UI element colors

    public static int bannerHeight         = 60;


    /**
     * Until applyTheme runs, these declared values are what readers see, and most are 0 (black).
     * backgroundColor starts at 0xffffff, but applyDefault sets it to 0xffafa8, so the palette
     * before any theme differs from the default theme.
     */
    public static int backgroundColor      = 0xffffff;
    public static int primaryColor         = 0;
    public static int secondaryColor       = 0;
    public static int tertiaryColor        = 0;

    
    public static int borderColor          = 0;
    public static int buttonColor          = 0;
    public static int buttonTextColor      = 0;
    
    public static int inputColor           = 0;
    public static int hintColor            = 0;

    public static int shadowColor          = 0;
    public static int highlightColor       = 0;
    public static int disabledColor        = 0;
    public static int linkColor            = 0;

    /**
     * panelColor and selectionColor start at the same values that applyDefault later assigns to
     * them.
     */
    public static int panelColor           = 0x031113;
    public static int titleColor           = 0;
    public static int selectionColor       = 0x88b1bf;
    public static int errorColor           = 0;
    public static int labelColor           = 0;
    public static int dividerColor         = 0;
    public static int accentColor          = 0;
    public static int textColor            = 0;
    public static int iconColor            = 0;
    public static int iconHighlightColor   = 0;
    public static int warningColor         = 0;

    /**
     * These four are final and computed once when the class initialises, so no theme method
     * changes them. rgb(255, 200, 0) packs to 0xffc800.
     */
    public static final int amberColor     = ColorTheme.rgb(255, 200, 0);
    public static final int yellowColor    = ColorTheme.rgb(255, 225, 0);
    public static final int grayColor      = ColorTheme.rgb(100, 100, 100);
    public static final int greenColor     = ColorTheme.rgb(184, 255, 118);
    public static int menuColor            = 0;
    public static int menuBorderColor      = 0;
    public static int menuTextColor        = 0;
    public static int menuIconColor        = 0;
    public static int menuAccentColor      = 0;

    public static int tabColor             = 0;
    public static int tabTextColor         = 0;

    public static int cardColor            = 0x3d5c6e;
    public static int cardTextColor        = 0;

    public static int bodyTextColor        = 0xffffff;
    
    /**
     * No theme method assigns transparentColor, footerColor or bannerHeight, so these keep their
     * declared values whatever theme is applied.
     */
    public static int transparentColor     = 0;
	
	public static int footerColor   = 0xffffff;

    /*
     *  Helper method for creating colors from RGB values
     */
    public static int rgb(int r, int g, int b)
    {
        // Packs the three channels as 0xRRGGBB and leaves the alpha byte at 0. Each argument must
        // be in 0–255, because nothing masks it and a larger value would spill into the next
        // channel's bits. For example, rgb(184, 255, 118) gives 0xb8ff76.
        int rgb = r;
        rgb = (rgb << 8) | g;
        rgb = (rgb << 8) | b;
        return rgb;
    }
    
    /*
     *  Scales the red, green and blue channels by the given percentage, keeping the alpha
     */
    public final static int shade(int color, int percentage)
    {
        // Extract each channel. The & 0xff drops the higher channels and any sign bits that >>
        // copies in when the top bit of the alpha byte is set.
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        // Each channel is multiplied by percentage and divided by 100 in integer arithmetic, then
        // clamped to 0–255. A percentage over 100 brightens until the channel saturates, and a
        // negative one gives 0. The alpha byte is copied unchanged. For example, shade(0x8888ff,
        // 50) gives 68 (0x44) for red and green (136*50/100) and 127 (0x7f) for blue (255*50/100),
        // so the result is 0x44447f.
        return (color & 0xFF000000) | (Math.max(0, Math.min(255, r * percentage / 100)) << 16) | (Math.max(0, Math.min(255, g * percentage / 100)) << 8) | Math.max(0, Math.min(255, b * percentage / 100));
    }
    
    /*
     *  Blends two colors channel by channel, weighted by the two ratios
     */
    public final static int blend(int color1, int color2, int ratio1, int ratio2)
    {
        // The ratios are weights, not fractions: each channel becomes (c1*ratio1 + c2*ratio2) /
        // total. total must not be zero, or the integer division throws ArithmeticException.
        int total = ratio1 + ratio2;
        // Alpha is mixed like the other channels, and & 0xff undoes the sign extension of >> 24.
        // Blending two palette values, whose alpha is 0, therefore keeps alpha 0.
        int alpha = Math.max(0, Math.min(255, (((color1 >> 24) & 0xff) * ratio1 + ((color2 >> 24) & 0xff) * ratio2) / total));
        int red = Math.max(0, Math.min(255, (((color1 >> 16) & 0xff) * ratio1 + ((color2 >> 16) & 0xff) * ratio2) / total));
        int green = Math.max(0, Math.min(255, (((color1 >> 8) & 0xff) * ratio1 + ((color2 >> 8) & 0xff) * ratio2) / total));
        int blue = Math.max(0, Math.min(255, ((color1 & 0xff) * ratio1 + (color2 & 0xff) * ratio2) / total));
        // For example, blend(0x000000, 0xffffff, 1, 3) gives (0*1 + 255*3)/4 = 191 per channel, so
        // 0xbfbfbf. With non-negative ratios the weighted average already lies within 0–255, so
        // the clamps only take effect when a ratio is negative.
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
    
    /*
     *  Call the appropriate theme based on the name
     */
    public static void applyTheme(final String theme)
    {
        // The name is trimmed and compared ignoring case, so " green apple " selects
        // applyGreenApple. A null name throws NullPointerException at trim(). The tests run top to
        // bottom and the first match wins.
        if (theme.trim().equalsIgnoreCase("Grid oliva")) {
            applyGridOliva();
        } else if (theme.trim().equalsIgnoreCase("Frozen shine")) {
            applyFrozenShine();
        } else if (theme.trim().equalsIgnoreCase("Red wine")) {
            applyRedWine();
        } else if (theme.trim().equalsIgnoreCase("Green apple")) {
            applyGreenApple();
        } else if (theme.trim().equalsIgnoreCase("Blue bird")) {
            applyBlueBird();
        } else if (theme.trim().equalsIgnoreCase("Grid cookie")) {
            applyGridCookie();
        } else if (theme.trim().equalsIgnoreCase("Light flat")) {
            applyLightFlat();
        } else if (theme.trim().equalsIgnoreCase("Dark flat")) {
            applyDarkFlat();
        } else if (theme.trim().equalsIgnoreCase("Dark gradient")) {
            applyDarkGradient();
        } else if (theme.trim().equalsIgnoreCase("Light gradient")) {
            applyLightGradient();
        } else if (theme.trim().equalsIgnoreCase("Brown sea")) {
            applyBrownSea();
        } 
        else {
            // Any name not matched above falls back to applyDefault. Because applyDefault assigns
            // the full set of theme fields, an unrecognised name still replaces the previous
            // palette rather than leaving it in place.
            applyDefault();
        }
    }
    
    /**
     * Each theme method assigns the same set of palette fields to fixed or derived values. The
     * outcome of applyTheme therefore does not depend on which theme was active before.
     */
    private static void applyGridCookie() 
    {
        primaryColor   = 0x8888ff;
        // This must follow the primaryColor assignment, because shade reads the value just set.
        // Half of 0x8888ff gives a background of 0x44447f.
        backgroundColor= ColorTheme.shade(primaryColor, 50);
        titleColor     = 0xfc9a04;
        
        secondaryColor = 0xaaaaaa;
        tertiaryColor  = 0xeeeeee;
        borderColor    = 0x886622;
        
        buttonColor    = 0xdaae57;
        buttonTextColor= 0xccb28c;
        
        inputColor     = 0xb4885b;
        hintColor      = 0xa47034;
        
        shadowColor    = 0x844a04;
        highlightColor = 0xffffff;
        disabledColor  = 0x808080;
        linkColor      = 0xdaae57;
        
        panelColor     = 0xcc8e5c;
        selectionColor = 0x000000;
        errorColor     = 0xffffff;
        
        textColor      = 0xfcca64;
        iconColor      = 0;
        iconHighlightColor = 0x0;
        // labelColor copies the textColor assigned just above, so it must stay after that line or
        // it would pick up the previous theme's text colour.
        labelColor     = textColor;
        dividerColor   = 0;
        accentColor    = 0x000000;
        
        tabColor       = 0xffffff;
        tabTextColor   = 0xbbbbbb;
        warningColor   = 0xff0000;
        menuColor      = 0xffffff;
        menuBorderColor= 0xc1c0bb;
        menuTextColor  = 0x926d40;
        menuIconColor  = 0x522a11;
        
        menuAccentColor = 0xb88653;
        cardTextColor   = 0;
        cardColor       = 0x3d5c6e;
        bodyTextColor   = 0xffffff;
    }
    
    private static void applyBlueBird()
    {
        primaryColor   = 0x8888ff;
        // Same derivation as applyGridCookie: backgroundColor becomes 0x44447f, taken from the
        // primaryColor set on the line before.
        backgroundColor= ColorTheme.shade(primaryColor, 50);
        titleColor     = 0x41c3fd;
        
        secondaryColor = 0xaaaaaa;
        tertiaryColor  = 0xeeeeee;
        borderColor    = 0x886622;
        
        buttonColor    = 0x41c3fd;
        buttonTextColor= 0xc7e4ec;
        
        inputColor     = 0x76a6ba;
        hintColor      = 0x4990aa;
        
        shadowColor    = 0x045a83;
        highlightColor = 0xffffff;
        disabledColor  = 0x808080;
        linkColor      = 0xbcdee5;
        
        panelColor     = 0x8ca6b4;
        selectionColor = 0x000000;
        errorColor     = 0xffffff;
        
        textColor      = 0xdcf4f6;
        iconColor      = 0;
        iconHighlightColor = 0xffffff;
        labelColor     = textColor;
        dividerColor   = 0;
        accentColor    = 0x000000;
        
        tabColor       = 0xffffff;
        tabTextColor   = 0xbbbbbb;
        warningColor   = 0xff0000;
        menuColor      = 0xffffff;
        menuBorderColor= 0x73b5cf;
        menuTextColor  = 0x3d6275;
        menuIconColor  = 0x143a51;
        
        menuAccentColor = 0x3e86ae;
        cardTextColor  = 0x000000;
        cardColor     = 0x3d5c6e;
        bodyTextColor  = 0xffffff;
    }
    
    private static void applyGridOliva()
    {
        primaryColor   = 0xff0000;
        // Unlike the themes that shade primaryColor, this theme uses a fixed literal for the
        // background.
        backgroundColor= 0xffafa8;
        titleColor     = 0x9b9b33;
        
        secondaryColor = 0xaaaaaa;
        tertiaryColor  = 0xeeeeee;
        borderColor    = 0x886622;
        
        buttonColor    = 0x889999;
        buttonTextColor= 0xf1f6d8;
        
        inputColor     = 0xbbc29f;
        hintColor      = 0xabb28f;
        
        shadowColor    = 0x979f82;
        highlightColor = 0x000000;
        disabledColor  = 0x808080;
        linkColor      = 0x73a197;
        
        panelColor     = 0xffffd4;
        selectionColor = 0x000000;
        errorColor     = 0xff0000;
        
        textColor      = 0xd4deb7;
        iconColor      = 0;
        iconHighlightColor = 0;
        labelColor     = textColor;
        dividerColor   = 0;
        accentColor    = 0;
        
        tabColor       = 0xffffff;
        tabTextColor   = 0xbbbbbb;
        warningColor   = 0xff0000;
        menuColor      = 0x000000;
        menuBorderColor= 0xeff4b2;
        menuTextColor  = 0xb0c088;
        menuIconColor  = 0x7ea056;
        
        menuAccentColor = 0x4a8a39;
        cardTextColor   = 0;
        cardColor       = 0x3d5c6e;
        bodyTextColor   = 0xffffff;
    }
    
    private static void applyGreenApple()
    {
        primaryColor   = 0x8888ff;
        // Also derived from primaryColor, giving 0x44447f. Together with applyBrownSea, this theme
        // is one of the two that set bodyTextColor to black.
        backgroundColor= ColorTheme.shade(primaryColor, 50);
        titleColor     = 0xbbee88;
        
        secondaryColor = 0x000000;
        tertiaryColor  = 0xdfdfdf;
        borderColor    = 0x000000;
        
        buttonColor    = 0xbbee88;
        buttonTextColor= 0xacff00;
        
        inputColor     = 0x91ff00;
        hintColor      = 0x63fe02;
        
        shadowColor    = 0x019a00;
        highlightColor = 0x000000;
        disabledColor  = 0x000000;
        linkColor      = 0xbbee88;
        
        panelColor     = 0xddffcc;
        selectionColor = 0x000000;
        errorColor     = 0x0000ff;
        
        textColor      = 0x63fe02;
        iconColor      = 0;
        iconHighlightColor = 0x0000ff;
        labelColor     = textColor;
        dividerColor   = 0;
        accentColor    = 0;
        
        tabColor       = 0xffffff;
        tabTextColor   = 0x88b1bf;
        warningColor   = 0xff0000;
        menuColor      = 0xffffff;
        menuBorderColor= 0xc1c2ba;
        menuTextColor  = 0x538c3d;
        menuIconColor  = 0x266111;
        
        menuAccentColor = 0x95d171;
        cardTextColor   = 0;
        cardColor       = 0x44aa44;
        bodyTextColor   = 0x000000;
    }
    
    private static void applyRedWine()
    {
        primaryColor   = 0x8888ff;
        // Derived from the primaryColor just assigned, like the other shaded themes.
        backgroundColor= ColorTheme.shade(primaryColor, 50);
        titleColor     = 0xe5c6c6;
        
        secondaryColor = 0x000000;
        tertiaryColor  = 0xdfdfdf;
        borderColor    = 0x000000;
        
        buttonColor    = 0xd1d5e0;
        buttonTextColor= 0xe5c6c6;
        
        inputColor     = 0xce5e5e;
        hintColor      = 0xb30000;
        
        shadowColor    = 0xe90000;
        highlightColor = 0xffffff;
        disabledColor  = 0x000000;
        linkColor      = 0x888888;
        
        panelColor     = 0xf0474a;
        selectionColor = 0x000000;
        errorColor     = 0x0000ff;
        
        textColor      = 0xee7171;
        iconColor      = 0;
        iconHighlightColor = 0x0000ff;
        labelColor     = textColor;
        dividerColor   = 0;
        accentColor    = 0;
        
        tabColor       = 0xffffff;
        tabTextColor   = 0x88b1bf;
        warningColor   = 0xff0000;
        menuColor      = 0x000000;
        // These four menu fields copy values assigned earlier in this method: buttonTextColor,
        // inputColor, hintColor and shadowColor. Moved above those lines, they would take the
        // previous theme's colours instead.
        menuBorderColor= buttonTextColor;
        menuTextColor  = inputColor;
        menuIconColor  = hintColor;
        
        menuAccentColor = shadowColor;
        cardTextColor   = 0;
        cardColor       = 0x3d5c6e;
        bodyTextColor   = 0xffffff;
    }
    
    private static void applyFrozenShine()
    {
        // This theme shares its primary and background literals, 0xff0000 and 0xffafa8, with
        // applyGridOliva and applyDefault.
        primaryColor   = 0xff0000;
        backgroundColor= 0xffafa8;
        titleColor     = 0x99bdcd;
        
        secondaryColor = 0x000000;
        tertiaryColor  = 0x444444;
        borderColor    = 0xdfdfdf;
        
        buttonColor    = 0x668899;
        buttonTextColor= 0xf0f3f4;
        
        inputColor     = 0xc7d3d9;
        hintColor      = 0xa3bbc0;
        
        shadowColor    = 0xb6dcc8;
        highlightColor = 0x000000;
        disabledColor  = 0xffffff;
        linkColor      = 0xddecf3;
        
        panelColor     = 0xcae6f2;
        selectionColor = 0x11004d;
        errorColor     = 0xff0000;
        
        textColor      = 0xb2d8ea;
        iconColor      = 0;
        iconHighlightColor = 0xffffff;
        labelColor     = textColor;
        dividerColor   = 0x11004d;
        accentColor    = 0x11004d;
        
        tabColor       = 0xffffff;
        tabTextColor   = 0x88b1bf;
        warningColor   = 0xff0000;
        menuColor      = 0xffffff;
        menuBorderColor= 0xc0d9e7;
        menuTextColor  = 0x699ab5;
        menuIconColor  = 0x2a6686;
        
        menuAccentColor = 0x316c8c;
        cardTextColor   = 0;
        cardColor       = 0x3d5c6e;
        bodyTextColor   = 0xffffff;
    }
    
    private static void applyDarkFlat()
    {
        // Uses fixed literals throughout. All four menu border, text, icon and accent fields share
        // panelColor's value 0x172a30.
        primaryColor   = 0x457a8e;
        backgroundColor= 0x6abcda;
        titleColor     = 0x396474;
        
        secondaryColor = 0x396474;
        tertiaryColor  = 0x000000;
        borderColor    = 0x9fdced;
        
        buttonColor    = 0xb9e5ef;
        buttonTextColor= 0x000000;
        
        inputColor     = 0x000000;
        hintColor      = 0x000000;
        
        shadowColor    = 0x000000;
        highlightColor = 0xb9e5ef;
        disabledColor  = 0x26434e;
        linkColor      = 0x396474;
        
        panelColor     = 0x172a30;
        selectionColor = 0x6abcda;
        errorColor     = 0xffffff;
        
        textColor      = 0xb9e5ef;
        iconColor      = 0;
        iconHighlightColor = 0xffffff;
        labelColor     = 0xb9e5ef;
        dividerColor   = 0;
        accentColor    = 0;
        
        tabColor       = 0x9fdced;
        tabTextColor   = 0xffffff;
        warningColor   = 0x6abcda;
        menuColor      = 0x9fdced;
        menuBorderColor= 0x172a30;
        menuTextColor  = 0x172a30;
        menuIconColor  = 0x172a30;
        
        menuAccentColor = 0x172a30;
        cardTextColor   = 0x6abcda;
        cardColor       = 0x3a6576;
        bodyTextColor   = 0xffffff;
    }
    
    /**
     * Differs from applyDarkFlat only in inputColor and hintColor, which are bg1 instead of black,
     * and in menuTextColor and menuIconColor, which are 0x26434e instead of 0x172a30.
     */
    private static void applyDarkGradient()
    {
        // bg1 and bg2 repeat the primary and background literals so that input, hint and selection
        // can reuse them by name.
        final int bg1  = 0x457a8e;
        final int bg2  = 0x6abcda;
        primaryColor   = 0x457a8e;
        backgroundColor= 0x6abcda;
        titleColor     = 0x396474;
        
        secondaryColor = 0x396474;
        tertiaryColor  = 0x000000;
        borderColor    = 0x9fdced;
        
        buttonColor    = 0xb9e5ef;
        buttonTextColor= 0x000000;
        
        inputColor     = bg1;
        hintColor      = bg1;
        
        shadowColor    = 0x000000;
        highlightColor = 0xb9e5ef;
        disabledColor  = 0x26434e;
        linkColor      = 0x396474;
        
        panelColor     = 0x172a30;
        selectionColor = bg2;
        errorColor     = 0xffffff;
        
        textColor      = 0xb9e5ef;
        iconColor      = 0;
        iconHighlightColor = 0xffffff;
        labelColor     = 0xb9e5ef;
        dividerColor   = 0;
        accentColor    = 0;
        
        tabColor       = 0x9fdced;
        tabTextColor   = 0xffffff;
        warningColor   = 0x6abcda;
        menuColor      = 0x9fdced;
        menuBorderColor= 0x172a30;
        menuTextColor  = 0x26434e;
        menuIconColor  = 0x26434e;
        
        menuAccentColor = 0x172a30;
        cardTextColor   = 0x6abcda;
        cardColor       = 0x3a6576;
        bodyTextColor   = 0xffffff;
    }
    
    private static void applyLightFlat()
    {
        // bg1 and bg3 are reused by many fields below, so changing either one recolours many roles
        // at once.
        final int bg1  = 0xdfefef;
        final int bg3  = 0x4d6365;
        primaryColor   = 0x396474;
        backgroundColor= bg1;
        titleColor     = 0x9bc6cb;
        
        secondaryColor = 0x9bc6cb;
        tertiaryColor  = bg3;
        borderColor    = 0xffffff;
        
        buttonColor    = 0xd3e9ea;
        buttonTextColor= bg1;
        
        inputColor     = bg1;
        hintColor      = bg1;
        
        shadowColor    = bg1;
        highlightColor = bg3;
        disabledColor  = 0x9bc6cb;
        linkColor      = bg1;
        
        panelColor     = 0x7ea1a5;
        selectionColor = 0xffffff;
        errorColor     = bg3;
        
        textColor      = bg1;
        iconColor      = bg3;
        iconHighlightColor = 0xffffff;
        labelColor     = bg1;
        dividerColor   = bg3;
        accentColor    = bg3;
        
        tabColor       = bg3;
        tabTextColor   = 0xffffff;
        warningColor   = bg3;
        menuColor      = bg3;
        menuBorderColor= bg1;
        menuTextColor  = bg1;
        menuIconColor  = bg1;
        
        menuAccentColor = bg1;
        cardTextColor   = 0xffffff;
        cardColor       = 0x9bc6cc;
        bodyTextColor   = 0xffffff;
    }
    
    /**
     * Matches applyLightFlat except for inputColor, hintColor, menuTextColor and menuIconColor.
     */
    private static void applyLightGradient()
    {
        final int bg1  = 0xdfefef;
        final int bg3  = 0x4d6365;
        primaryColor   = 0x396474;
        backgroundColor= bg1;
        titleColor     = 0x9bc6cb;
        
        secondaryColor = 0x9bc6cb;
        tertiaryColor  = bg3;
        borderColor    = 0xffffff;
        
        buttonColor    = 0xd3e9ea;
        buttonTextColor= bg1;
        
        inputColor     = 0xffffff;
        hintColor      = 0xc3dddd;
        
        shadowColor    = bg1;
        highlightColor = bg3;
        disabledColor  = 0x9bc6cb;
        linkColor      = bg1;
        
        panelColor     = 0x7ea1a5;
        selectionColor = 0xffffff;
        errorColor     = bg3;
        
        textColor      = bg1;
        iconColor      = bg3;
        iconHighlightColor = 0xffffff;
        labelColor     = bg1;
        dividerColor   = bg3;
        accentColor    = bg3;
        
        tabColor       = bg3;
        tabTextColor   = 0xffffff;
        warningColor   = bg3;
        menuColor      = bg3;
        menuBorderColor= bg1;
        menuTextColor  = 0xffffff;
        menuIconColor  = 0xc3dddd;
        
        menuAccentColor = bg1;
        cardTextColor   = 0xffffff;
        cardColor       = 0x9bc6cc;
        bodyTextColor   = 0xffffff;
    }
    
    private static void applyBrownSea()
    {
        // bg1 equals the backgroundColor literal set below. The title, secondary, label, divider
        // and accent fields all take their value from it.
        final int bg1  = 0xb1b2a2;
        final int bg2  = 0x2d2d29;
        final int bg3  = 0x4f4f48;
        primaryColor   = 0x727268;
        backgroundColor= 0xb1b2a2;
        titleColor     = bg1;
        
        secondaryColor = bg1;
        tertiaryColor  = bg3;
        borderColor    = 0xffffff;
        
        buttonColor    = bg3;
        buttonTextColor= bg3;
        
        inputColor     = 0x727268;
        hintColor      = 0x66665b;
        
        shadowColor    = bg3;
        highlightColor = 0xffffff;
        disabledColor  = bg2;
        linkColor      = 0xfdffe8;
        
        panelColor     = 0xd7d8c5;
        selectionColor = bg3;
        errorColor     = 0xffffff;
        
        textColor      = bg3;
        iconColor      = 0xffffff;
        iconHighlightColor = bg2;
        labelColor     = bg1;
        dividerColor   = bg1;
        accentColor    = bg1;
        
        tabColor       = bg3;
        tabTextColor   = 0xffffff;
        warningColor   = bg3;
        menuColor      = 0xfdffe8;
        menuBorderColor= bg2;
        menuTextColor  = 0x727268;
        menuIconColor  = 0x727268;
        
        menuAccentColor = bg2;
        cardTextColor   = 0xffffff;
        cardColor       = 0xb1b4a3;
        // Black body text here, as in applyGreenApple; every other theme sets bodyTextColor to
        // 0xffffff.
        bodyTextColor   = 0;
    }
    
    /**
     * Runs for any name that applyTheme does not recognise.
     */
    private static void applyDefault()
    {
        primaryColor   = 0xff0000;
        backgroundColor= 0xffafa8;
        titleColor     = 0x3d5c6e;
        
        secondaryColor = 0x000000;
        tertiaryColor  = 0xdfdfdf;
        borderColor    = 0x000000;
        
        buttonColor    = 0x88b1bf;
        buttonTextColor= 0x949494;
        
        inputColor     = 0x545454;
        hintColor      = 0x052023;
        
        shadowColor    = 0x00343d;
        highlightColor = 0xffffff;
        disabledColor  = 0x000000;
        linkColor      = 0x0c4045;
        
        panelColor     = 0x031113;
        selectionColor = 0x88b1bf;
        errorColor     = 0xffffff;
        
        textColor      = 0xb2d8ea;
        iconColor      = 0;
        iconHighlightColor = 0xffffff;
        labelColor     = textColor;
        dividerColor   = 0x11004d;
        accentColor    = 0xffffff;
        
        tabColor       = 0xffffff;
        tabTextColor   = 0x88b1bf;
        warningColor   = 0xff0000;
        menuColor      = 0xffffff;
        menuBorderColor= 0xb0c9d7;
        menuTextColor  = 0x598aa5;
        menuIconColor  = 0x1a5676;
        menuAccentColor = 0x316c8c;
        cardTextColor   = 0xffffff;
        cardColor       = 0x3d5c6e;
        bodyTextColor   = 0xffffff;
    }

}
