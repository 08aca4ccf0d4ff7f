package unnamed;

/**
 * 그래픽 사용자 인터페이스에 사용되는 색상 값들을 정의하며,
 * 색상 조작을 위한 정적 유틸리티 메서드를 제공합니다.
 */
public final class Colors {
    
    /**
     * 폰트 크기.
     */
    public static int fontSize = 60;

    /** 기본 배경색 */
    public static int defaultBackground = 0xffffff;
    
    // 색상
    
    /** Red color */
    public static int redColor;
        
    /** Black color */
    public static int blackColor;

    public static int grayLightColor;

    
    public static int whiteColor;
    
    
    /** blue highlight */
    public static int blueColor;

    
    public static int blueGrayColor;
    
    /** Dark gray */
    public static int darkGrayColor;    
    
    
    public static int darkBlueColor;
    public static int darkTealColor;
    

    /** 하이라이트 색상 */
    public static int highlightColor;
    
    /** 그림자 색상 */
    public static int shadowColor;
    
    /** 선택된 항목의 배경색 */
    public static int selectionColor = 200979;
    
    /** 기본 텍스트 색상 */
    public static int textColor;
    
    /** 포커스 색상 */
    public static int focusColor = 0x88b1bf;
    
    /** 테두리 색상 */
    public static int borderColor;
    
    /** 타이틀 배경색 */
    public static int titleColor;
    
    /** 타이틀 텍스트 색상 */
    public static int titleTextColor;
    
    /** 헤더 배경색 */
    public static int headerColor;
    
    /** 비활성화된 항목의 텍스트 색상 */
    public static int disabledColor;
    
    /** 밝은 배경에서의 텍스트 색상 */
    public static int lightTextColor;
    
    // 상태 색상
    
    /** 성공 상태 색상 */
    public static final int successColor = rgb(184, 255, 118);
    
    /** 주의 상태 색상 */
    public static final int warningColor = rgb(255, 200, 0);
    
    /** 중립 색상 */
    public static final int neutralColor = rgb(100, 100, 100);
    
    /** 경고 상태 색상 */
    public static final int cautionColor = rgb(255, 225, 0);
    

    
    public static int darkGreenColor;
    
    // 패널
    public static int panelColor;
    
    // 메뉴
    public static int menuColor;
    public static int menuDarkColor;
    public static int menuShadowColor;
    public static int menuLightColor;

    // 버튼
    public static int buttonColor;
    public static int buttonFocusColor;
    
    // 스크롤 바
    public static int scrollColor=0x3d5c6e;

    public static int canvasColor;

    
    private Colors() {
        // 유틸리티 생성자
    }
    
    // 색상 조작
    
    /**
     * RGB 값으로 색상 생성
     */
    public static int rgb(int r, int g, int b) {
        // This packs the components as 0xRRGGBB with no alpha. For example, rgb(255, 200, 0) =
        // 0xFFC800. Components are not masked, so values outside 0..255 spill into the
        // neighbouring channel.
        return (r << 8 | g) << 8 | b;
    }
    
    /**
     * 색상의 밝기를 조절 (percent: 100=원본, 150=50% 밝게, 50=50% 어둡게)
     */
    public static final int scaleBrightness(int color, int percent) {
        // Each channel is scaled and clamped to 0..255, and the alpha byte is kept as is. For
        // example, 0x808080 at 150 becomes 0xC0C0C0, since 128*150/100 = 192.
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        r = Math.max(0, Math.min(255, r * percent / 100));
        g = Math.max(0, Math.min(255, g * percent / 100));
        b = Math.max(0, Math.min(255, b * percent / 100));
        return (color & 0xff000000) | (r << 16) | (g << 8) | b;
    }
    
    /**
     * 알파 블렌딩. weight1:weight2 비율로 두 색상을 혼합.
     */
    public static final int blend(int color1, int color2, int weight1, int weight2) {
        // All four channels, alpha included, are averaged by weight.
        int a1 = (color1 >> 24) & 0xff, r1 = (color1 >> 16) & 0xff, g1 = (color1 >> 8) & 0xff, b1 = color1 & 0xff;
        int a2 = (color2 >> 24) & 0xff, r2 = (color2 >> 16) & 0xff, g2 = (color2 >> 8) & 0xff, b2 = color2 & 0xff;
        // If the weights sum to zero, the divisions below throw ArithmeticException.
        int total = weight1 + weight2;
        int a = Math.max(0, Math.min(255, (a1 * weight1 + a2 * weight2) / total));
        // Example: red channels 255 and 0 with weights 1:1 give 127. Integer division rounds down.
        int r = Math.max(0, Math.min(255, (r1 * weight1 + r2 * weight2) / total));
        int g = Math.max(0, Math.min(255, (g1 * weight1 + g2 * weight2) / total));
        int b = Math.max(0, Math.min(255, (b1 * weight1 + b2 * weight2) / total));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * 기본 색상 초기화
     */
    public static void init() {
         
                // Most fields stay 0 until this runs, so call it before any painting reads a
                // color.
                setDefaultColors();
   
    }
    
    private static void setDefaultColors() {
        
        redColor=0xff0000;
        
        // This overwrites the initializer value of defaultBackground. The same goes for
        // selectionColor and focusColor below.
        defaultBackground=0xffafa8;
        
        textColor=0x3d5c6e;
        
        blackColor=0x000000;

        
        grayLightColor=0xdfdfdf;

        
        whiteColor=0xffffff;

        blueColor=0x88b1bf;

        blueGrayColor=0x949494;
        
        // Dark gray
        darkGrayColor=0x545454;    
        
        darkBlueColor=0x052023;
        darkTealColor=0x00343d;
        
        // Highlight
        highlightColor = 0xffffff;
        // 그림자 색상
        shadowColor = 0x000000;
        
        darkGreenColor=0x0c4045;

        // 선택 배경색
        selectionColor = 0x031113;
        
        // 포커스 색상
        focusColor = 0x88b1bf;
        
        // 테두리 색상
        borderColor = 0xffffff;
        
        headerColor = 0xb2d8ea;
                
        // 비활성화된 항목의 텍스트 색상
        disabledColor = 0x000000;
        
        // 밝은 배경에서의 텍스트 색상
        lightTextColor = 0xffffff;
        
        
        // 타이틀 배경색
        titleColor = headerColor;        
        // 타이틀 텍스트 색상
        titleTextColor = 0xffffff;
        
        // 버튼
        buttonColor = 0xffffff;
        buttonFocusColor = 0x88b1bf;

         
        
        panelColor = 0xffffff;
        // 메뉴
        menuColor = 0xb0c9d7;

        menuDarkColor = 0x598aa5;
         menuShadowColor=0x1a5676;
         menuLightColor=0x316c8c;
        
         canvasColor=0xffffff;
    }
    
    
    
}
