/*
 * Keeps named, inheritable text styles and draws or measures text with them, falling back to other
 * installed fonts for characters a font cannot show. Instances form a tree: each font copies its
 * attributes from its parent unless they are set explicitly, and propagateChange pushes parent
 * edits down to the children. The static drawString and getStringBounds walk a chain of V2CSSFont
 * levels. They split text into runs that each level can display and hand the other runs to the
 * next level. At the last level, getAvailableFont picks a fallback AWT font, or a box with the hex
 * code is drawn; widths of a fixed frequent-character table are cached per face and integer size
 * in shared byte arrays.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/*
 * attribute
 *    face-name, size, style, foreground, background
 *
 */
public abstract class V2CFont {
    /**
     * Key of the user property read by the static initializer and written by setCheckFontChars.
     * Its value holds 'c' at position 0 to check font coverage, and 'p' at position 1 to also
     * check code points 0xE000 to 0xF8FF.
     */
    private static final String sCheckCharsKey = "Font.CheckChars";

    /**
     * Indices into blStyle and blUseParent. The bit mask for index n is 1 << n, which is how
     * setStyle(int) and resetStyle(int) map a mask back to an array slot. NSTYLE is the number of
     * slots those loops visit.
     */
    static final int NBOLD           = 0;
    static final int NITALIC         = 1;
    static final int NUNDERLINE      = 2;
    static final int NSTRIKE         = 3;
    static final int NBOLDUNDERLINE  = 4;
    static final int NBOLDSTRIKE     = 5;
    static final int NSTYLE          = 6;

    /**
     * Bit masks that match the indices above, e.g. ITALIC = 1 << NITALIC = 2. A mask may combine
     * several, such as BOLD | STRIKE = 9.
     */
    static final int BOLD          = 1;
    static final int ITALIC        = 1 << 1;
    static final int UNDERLINE     = 1 << 2;
    static final int STRIKE        = 1 << 3;
    static final int BOLDUNDERLINE = 1 << 4;
    static final int BOLDSTRIKE    = 1 << 5;

    /**
     * Style tokens parsed by setStyle(String) and written by getSaveString. The token at position
     * j selects bit 1 << j and slot blStyle[j], so this order must stay aligned with the six
     * slots.
     */
    static final String[] slStyleValues = { "BOLD",
                                            "ITALIC",
                                            "UNDERLINE",
                                            "STRIKE",
                                            "REVERSE",
                                            "BOLDUNDERLINE" };

    /**
     * Every registered font by name. add() and setDefault() put entries, a later font with the
     * same name replaces the earlier one, and baseFontChanged visits all values.
     */
    static HashMap hmFont = new HashMap();
    /**
     * Extra key under which setDefault registers the font that became the default. fDefaultFont is
     * the parent used when a line names a parent that is not registered.
     */
    static String DEFAULTNAME = "Default";
    static V2CFont fDefaultFont;

    /**
     * Builds one flag per entry of the frequent-character table, true when f can show that
     * character. A null font yields all false at the same length, so positions from ilCacheIndex
     * stay in range.
     */
    static boolean[] createDispCharArray(Font f) {
        int length = nFrequentChars;
        boolean[] dca = new boolean[length];
        if (f != null) {
            int[] icl = ilFrequentChars;
            for (int i = length - 1; i >= 0; --i) {
                dca[i] = f.canDisplay((char)icl[i]);
            }
        }
        return dca;
    }

    /**
     * Length of ilFrequentChars, set once in the static initializer. It sizes every width cache
     * array and every array from createDispCharArray.
     */
    private static final int nFrequentChars;
    // characters whose widths are cached, most frequent first
    private static int[] ilFrequentChars = {32, 60, 62, 12288, 47, 48, 114, 58, 49, 97, 101, 98, 12398, 116, 103, 50,
            51, 46, 12375, 12435, 115, 34, 12356, 12394, 59, 52, 54, 68, 105, 73, 53, 12373, 57, 12390, 55, 110, 56,
            12387, 12290, 12363, 28961, 21517, 12383, 38, 12392, 12391, 12395, 39080, 35895, 108, 12399, 61, 12427,
            12364, 12289, 99, 12384, 104, 12358, 95, 12540, 100, 109, 12418, 12425, 102, 107, 12539, 12428, 12414,
            12377, 124, 111, 39, 44, 12434, 12531, 12371, 12354, 12426, 45, 12367, 12369, 12424, 112, 12473, 12381, 119,
            65311, 12393, 12365, 12524, 12452, 12450, 65343, 12360, 117, 12385, 12362, 65507, 65, 106, 12521, 12488, 33,
            77, 12523, 69, 12419, 12420, 65281, 79, 40, 12541, 12429, 41, 83, 12483, 86, 12522, 121, 12376, 12388, 84,
            67, 80, 65380, 65288, 20154, 12431, 78, 12397, 118, 12513, 66, 12415, 120, 82, 76, 74, 85, 65289, 12479, 71,
            72, 12463, 88, 113, 70, 75, 87, 35211, 12300, 12301, 89, 122, 65295, 65438, 81, 90, 43, 12525, 12491, 8230,
            12510, 24605, 63, 12417, 20316, 20986, 12471, 12379, 65340, 35441, 12489, 9473, 12472, 19968, 12501, 65439,
            12461, 180, 65381, 12400, 12459, 12515, 26085, 96, 35328, 65344, 12467, 65374, 12486, 20170, 20998, 12458,
            27671, 12401, 12503, 12496, 21069, 12490, 8208, 65392, 12494, 12454, 26412, 12423, 12456, 12464, 23376,
            22823, 26368, 20013, 12481, 26178, 20309, 22238, 12378, 12353, 12487, 26041, 12512, 12469, 65417, 12451,
            65312, 38291, 12411, 12511, 65418, 20107, 65310, 33145, 33258, 65306, 19978, 65297, 65298, 24460, 12493,
            12480, 12460, 21205, 26376, 24863, 26469, 9472, 12497, 12502, 20351, 30011, 12499, 21407, 20474, 29983,
            20837, 65437, 126, 20840, 12495, 23450, 12517, 65367, 30340, 21512, 65408, 65383, 25918, 65394, 30446,
            12508, 34892, 32066, 12474, 24180, 32773, 8213, 8704, 22899, 23455, 12372, 12416, 25163, 24847, 26360,
            36949, 12366, 21516, 20108, 1044, 22793, 33391, 12370, 9632, 38754, 12519, 12514, 12449, 12382, 12468,
            22320, 30693, 65296, 26032, 22580, 36865, 8743, 29702, 12466, 24403, 8978, 36890, 12477, 30058, 27700,
            35501, 20197, 30330, 20307, 19979, 12409, 26399, 38306, 21021, 12406, 65356, 37096, 30333, 24230, 22909,
            12542, 12408, 12475, 12455, 12500, 12527, 65309, 12484, 31532, 9675, 38283, 65299, 19981, 21619, 19977,
            36913, 12465, 29289, 12509, 32080, 30000, 21147, 23569, 22768, 12368, 27515, 27096, 20104, 26495, 36796,
            31435, 12505, 65412, 12305, 9633, 65414, 9670, 12304, 12402, 22810, 22806, 26126, 24746, 29992, 12470,
            12403, 9834, 12413, 27491, 25126, 36023, 39640, 23567, 24615, 12516, 20184, 38899, 65316, 23550, 65405,
            29256, 33021, 30452, 12462, 20844, 65399, 21270, 12293, 20808, 25345, 65398, 12412, 20869, 12405, 32771,
            35373, 12445, 21697, 38263, 22770, 12374, 24515, 32654, 42, 21839, 35299, 65404, 12457, 34920, 27425, 65432,
            30906, 32068, 27005, 12359, 65434, 65420, 123, 28431, 29694, 8594, 24819, 21029, 25152, 24453, 33804, 20999,
            38988, 21462, 65400, 12422, 35201, 20182, 36942, 65308, 31070, 32862, 12380, 20027, 32232, 36899, 20250,
            23398, 19990, 25104, 36817, 65391, 125, 26144, 12532, 24773, 12506, 25968, 35486, 35504, 32154, 24859,
            65423, 25991, 28982, 27231, 37329, 26481, 35500, 27969, 12507, 21531, 30495, 23478, 22269, 65372, 21487,
            29305, 26222, 65407, 65300, 31169, 12498, 20195, 24059, 22818, 22900, 27083, 27770, 26395, 24540, 20778,
            33853, 94, 26356, 35352, 9475, 27442, 65313, 24375, 65431, 65334, 12396, 20181, 65421, 30028, 65294, 24517,
            35222, 9679, 20449, 65301, 37, 32117, 23665, 9474, 37326, 22812, 28436, 27578, 31505, 21322, 65433, 20877,
            21521, 65402, 30007, 25945, 31034, 27468, 22577, 22987, 36523, 37682, 65327, 20803, 65377, 33865, 28857,
            38663, 21578, 30528, 65393, 25551, 26410, 36948, 24471, 65293, 30456, 21046, 65424, 37325, 31966, 24029,
            27490, 36215, 24335, 12389, 33394, 21213, 23433, 20687, 39764, 24341, 36275, 26089, 35251, 12504, 27531,
            28779, 36953, 93, 12404, 20418, 28023, 9734, 27861, 23616, 12421, 30435, 65362, 91, 27663, 65395, 23637,
            38480, 28040, 12407, 31354, 9733, 38598, 22312, 30331, 21152, 27841, 39135, 35, 65436, 32884, 24120, 22825,
            29366, 24441, 21435, 12476, 26408, 35242, 30001, 31278, 65422, 23436, 21313, 8834, 38957, 21336, 31038,
            28145, 20043, 25237, 25731, 22303, 24417, 65307, 12518, 21644, 12355, 32622, 35226, 65317, 38996, 12302,
            32032, 65388, 26377, 20855, 23481, 65331, 22985, 23244, 27598, 65303, 23627, 65328, 12303, 30563, 27963,
            20379, 36074, 21453, 24373, 40658, 65302, 24107, 65342, 23384, 26332, 26684, 26143, 38651, 20889, 24907,
            21416, 29579, 20491, 26354, 23389, 21463, 28459, 65419, 65384, 12291, 32218, 65435, 65304, 36947, 31995,
            65411, 21475, 12361, 26397, 36960, 12297, 65305, 23383, 1076, 35469, 65315, 21729, 39131, 22763, 36229,
            31361, 8595, 20301, 22833, 65428, 36861, 21028, 38627, 20253, 39340, 26989, 31243, 20140, 27874, 24444,
            21488, 35542, 20804, 65409, 20385, 39364, 8801, 20057, 65332, 36820, 32020, 22969, 32118, 25351, 12357,
            23449, 27966, 38972, 25244, 65397, 39321, 23431, 23517, 36000, 26657, 36914, 27604, 969, 65401, 20870,
            27507, 25925, 35519, 28608, 38555, 23798, 36578, 20102, 24536, 26524, 31456, 65286, 35379, 38738, 65413,
            29190, 20055, 65353, 36895, 25216, 20284, 30707, 27875, 21106, 21033, 36984, 31561, 20174, 22937, 24418,
            30342, 12296, 20445, 32210, 20117, 22826, 33618, 22730, 39000, 35215, 36794, 28288, 38500, 36884, 24179,
            65314, 21315, 36020, 25913, 35199, 33050, 36933, 20303, 65427, 21629, 38915, 37070, 35413, 32004, 21451,
            34899, 23621, 35937, 35672, 65426, 36870, 65403, 24112, 32681, 36867, 21442, 31227, 38750, 27704, 22827,
            31934, 37197, 26082, 38477, 36617, 25915, 21454, 65326, 35430, 20363, 24535, 24565, 20498, 39658, 20932,
            21628, 8746, 20022, 215, 39729, 65319, 36893, 65396, 38360, 92, 26029, 65369, 12444, 25147, 28858, 29699,
            33510, 12443, 33075, 20462, 65389, 27573, 31105, 40575, 24494, 21271, 24195, 12530, 21476, 20302, 65325, 64,
            22411, 22522, 32076, 26149, 37117, 20083, 21481, 19975, 8744, 21495, 36196, 65416, 27665, 24651, 65379,
            65386, 65390, 26381, 22679, 32207, 20037, 65291, 20966, 22258, 8745, 21360, 25506, 35422, 12520, 27597,
            65378, 24489, 25171, 65292, 21127, 23822, 24184, 26132, 26009, 25973, 35336, 8593, 23019, 8221, 35239,
            25563, 20171, 12410, 20214, 31295, 34276, 35377, 26908, 31216, 36554, 8251, 30772, 25276, 35069, 20809,
            20006, 9678, 32025, 21161, 35696, 33564, 39443, 65410, 20313, 24433, 38538, 12478, 8242, 20596, 36208,
            30053, 24066, 35036, 12446, 8835, 35023, 20001, 24215, 36557, 29238, 21177, 29575, 23064, 35013, 31471,
            20849, 32048, 34880, 23470, 8592, 21066, 38626, 26086, 24046, 22856, 12492, 28187, 36, 26449, 31179, 37327,
            30064, 23432, 29577, 24754, 23475, 24111, 24598, 20105, 8736, 8756, 36939, 23039, 8757, 27880, 24037, 19976,
            26411, 65329, 25943, 32013, 20206, 35468, 26522, 20219, 38609, 22259, 25105, 25201, 20304, 12386, 26152,
            36234, 22120, 30334, 25014, 33509, 20516, 20241, 65337, 36896, 21491, 65323, 29356, 22290, 30427, 26441,
            21335, 23713, 65330, 26063, 27810, 29105, 20024, 33457};

    /**
     * Maps each BMP code point to its position in ilFrequentChars, or to -1 when it is not in the
     * table. Its 65536 entries cover every char value, so any cp below 0x10000 can index it
     * directly.
     */
    static final int[] ilCacheIndex = new int[65536];

    static {
        // Restores what setCheckFontChars saved: "cp" turns on both checks and "c" only the font
        // check. Any other first letter leaves font checking off.
        String s = V2CApp.getUserProperty().get(sCheckCharsKey);
        if (s != null) {
            int l = s.length();
            if (l >= 1) {
                // bCheckFontChars and bCheckPUAChars are declared below without initializers, so
                // these assignments survive. An initializer such as = false would run after this
                // block and discard the stored setting.
                bCheckFontChars = s.charAt(0) == 'c';
            }
            if (l >= 2) {
                bCheckPUAChars = s.charAt(1) == 'p';
            }
        }

        int[] ci = ilCacheIndex;
        // Filling with -1 first means only table members get a non-negative position. If a code
        // point appears twice, the later position wins because the loop runs forward.
        Arrays.fill(ci, -1);
        int[] il = ilFrequentChars;
        int i;
        int l = il.length;
        // nFrequentChars is final and assigned only here. ilFrequentChars is declared above this
        // block, so it is already filled when it is read.
        nFrequentChars = l;
        for (i = 0; i < l; ++i) {
            ci[il[i]] = i;
        }
    }

    /**
     * Shared width caches keyed by face name and integer size, each a byte array parallel to
     * ilFrequentChars. Reads and writes of the map are synchronized on the map itself.
     */
    static HashMap hmWidthCache = new HashMap();
    /**
     * When false and only one font level is used, drawString and getStringBounds take the fast
     * path and never look for fallback fonts.
     */
    static boolean bCheckFontChars;
    /**
     * When false, getAvailableFont returns null for code points 0xE000 to 0xF8FF without
     * searching.
     */
    static boolean bCheckPUAChars;

    /**
     * Persists new checking flags. The second flag can only be true while font checking is on, so
     * (false, true) stores false for both and removes the property. Calling with the current
     * values writes nothing.
     */
    static void setCheckFontChars(boolean checkFont, boolean checkPUA) {
        if (checkFont == bCheckFontChars && checkPUA == bCheckPUAChars) {
            return;
        }
        bCheckFontChars = checkFont;
        bCheckPUAChars = checkFont ? checkPUA : false;

        V2CProperty up = V2CApp.getUserProperty();
        if (checkFont) {
            up.put(sCheckCharsKey, checkPUA ? "cp" : "c");
        } else {
            up.remove(sCheckCharsKey);
        }
    }

    /**
     * Code points below 0x10000 go through Font.canDisplay(char). Higher ones use the helper only
     * on Java 1.5 or later; on older runtimes they are reported as displayable.
     */
    private static boolean canDisplay(Font f, int ch) {
        if (ch < 0x10000) {
            return f.canDisplay((char)ch);
        }
        if (V2CApp.javaVersionEqualOrGreaterThan(1, 5)) { 
            return V2CJ2SE5Util.canDisplay(f, ch);
        }

        return true;
    }

    /**
     * Returns the index of the first char in [idx, idxe) that f cannot display, or -1 when all
     * can. A valid surrogate pair is checked as one code point; if it fails, the index of its high
     * half is returned. Example: with s = {A, high, low} and the pair not displayable, the result
     * is idx + 1.
     */
    private static int canDisplayUpTo(Font f, char[] s, int idx, int idxe) {
        int ch;
        boolean surrogate = false;
        for (int i = idx; i < idxe; ) {
            ch = s[i];
            // Only pairs lying fully inside the range are combined. A high surrogate at idxe - 1,
            // or one followed by a non-low char, is checked as its lone char value.
            if ((ch & 0xFC00) == 0xD800 && (i + 1) < idxe) {
                char lo = s[i+1];
                if ((lo & 0xFC00) == 0xDC00) {
                    surrogate = true;
                    ch = V2CMiscUtil.toCodePoint(ch, lo);
                }
            }

            if (!canDisplay(f, ch)) {
                return i;
            } else if (surrogate) {
                surrogate = false;
                ++i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Same scan as the char[] version, over a String.
     */
    private static int canDisplayUpTo(Font f, String s, int idx, int idxe) {
        int ch;
        boolean surrogate = false;
        for (int i = idx; i < idxe; ) {
            ch = s.charAt(i);
            if ((ch & 0xFC00) == 0xD800 && (i + 1) < idxe) {
                char lo = s.charAt(i+1);
                if ((lo & 0xFC00) == 0xDC00) {
                    surrogate = true;
                    ch = V2CMiscUtil.toCodePoint(ch, lo);
                }
            }

            if (!canDisplay(f, ch)) {
                return i;
            } else if (surrogate) {
                surrogate = false;
                ++i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Finds an installed font that can show code point ch at defFont's size, or returns null.
     * blChar2Font remembers the answer per code point: 0 means unknown, 255 means no font, and any
     * other value is the 1-based slot. The first call builds the candidate lists; later calls
     * search the fonts already used before promoting a new candidate from flFonts0.
     */
    static Font getAvailableFont(Font defFont, int ch) {
        // Out-of-range code points are rejected before they can index blChar2Font, whose size is
        // NMAXFONTCHAR.
        if (ch < 0 || ch >= 0x40000) {
            return null;
        }

        if (!bCheckPUAChars) {
            if (ch >= 0xE000 && ch < 0xF900) {
                return null;
            }
        }

        Font f = null;
        int size = defFont.getSize();

        Font[] fl = flFonts;

        // The mask undoes sign extension. Slot 199 is stored as (byte)200, reads back as -56, and
        // & 0xFF gives 200 again.
        int idx = blChar2Font[ch] & 0xFF;
        if (idx == 255) {
            return null;
        } else if (idx > 0) {
            // Each cached font is kept at one size only. A request at another size re-derives it
            // and overwrites the slot, so alternating sizes derive the font every time. An empty
            // slot falls through to the search below.
            f = flFontCache[idx - 1];
            if (f != null) {
                if (f.getSize() != size) {
                    f = f.deriveFont((float)size);
                    flFontCache[idx - 1] = f;
                }
                return f;
            }
        }

        // Built once: every family is opened at size 1 as a candidate. At most 0x800 families are
        // kept, so an index fits in the low 11 bits of the sort key.
        if (fl == null) {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ArrayList fontL = new ArrayList();
            String[] sl = ge.getAvailableFontFamilyNames();
            for (int i = 0; i < sl.length; i++) {
                fontL.add(new Font(sl[i], Font.PLAIN, 1));
            }

            int length = fontL.size();
            if (length > 0x800) {
                length = 0x800;
            }

            int[] fontL2 = new int[length];

            Font[] fonts = new Font[length];
            Font ff;
            for (int i = 0; i < length; i++) {
                ff = (Font)fontL.get(i);
                fonts[i] = ff;
                // Packs the glyph count above the index so that one int sort orders the fonts by
                // glyph count. For example, 3000 glyphs at index 5 gives 3000 << 11 | 5 = 6144005,
                // and & 0x07ff recovers 5.
                fontL2[i] = ((ff.getNumGlyphs() << 11) | i);
            }

            // sort by glyph count, the index is kept in the low 11 bits
            Arrays.sort(fontL2);

            // At most 254 slots are kept, so slot + 1 stays within 1..254 and never collides with
            // 0 (unknown) or 255 (no font) in blChar2Font.
            int fontL3 = length;
            if (fontL3 > 254) {
                fontL3 = 254;
            }

            Font[] fonts2 = new Font[fontL3];
            for (int i = 0; i < fontL3; i++) {
                // Reads the sorted keys from the end, so fonts2[0] has the most glyphs. Among
                // fonts with equal glyph counts, the higher original index comes first.
                fonts2[i] = fonts[fontL2[length - 1 - i] & 0x07ff];
            }

            // flFonts0 holds the candidates not yet used. flFonts starts all null and receives a
            // font when it first proves useful. flFontCache holds the sized copy for each slot,
            // and all three are indexed by the same slot.
            flFonts0 = fonts2;
            flFonts = fl = new Font[fontL3];
            flFontCache = new Font[fontL3];
        }

        final int length = fl.length;

        // The Arabic ranges are scored only on the first request for them. If the chosen font
        // cannot show ch, or no font qualifies, the generic search below still runs.
        if ((!bArabicChecked) 
                && (((ch >= 0x0600) && (ch < 0x0780) && ((ch < 0x0700) || (ch >= 0x0750)))
                 || ((ch >= 0xFB50) && (ch < 0xFE00)) || ((ch >= 0xFE70) && (ch < 0xFF00)))) {
            bArabicChecked = true;
            // Arabic
            f = checkArabicFont(ch, length, size);
            if (f != null) {
                return f;
            }
        }

        if ((!bHebrewChecked) 
                && (((ch >= 0x0590) && (ch < 0x0600)) || ((ch >= 0xFB1D) && (ch < 0xFB50)))) {
            bHebrewChecked = true;
            // Hebrew
            f = checkHebrewFont(ch, length, size);
            if (f != null) {
                return f;
            }
        }

        // Prefers fonts already promoted, in glyph-count order. A promoted slot with no sized copy
        // in flFontCache is passed over here.
        for (int i = 0; i < length; i++) {
            f = fl[i];
            if (f != null) {
                if (canDisplay(f, ch)) {
                    if ((f = flFontCache[i]) != null) {
                        if (f.getSize() != size) {
                            f = f.deriveFont((float)size);
                            flFontCache[i] = f;
                        }
                        return f;
                    }
                }
            }
        }

        // Promotes the first remaining candidate that can show ch: it moves to flFonts, leaves
        // flFonts0, and ch is mapped to its slot so the next lookup is a direct hit. Only ch
        // itself is recorded, unlike the script checks, which fill whole ranges.
        fl = flFonts0;
        for (int i = 0; i < length; i++) {
            f = fl[i];
            if (f != null) {
                if (canDisplay(f, ch)) {
                    flFonts[i] = f;
                    fl[i] = null;
                    blChar2Font[ch] = (byte)(i + 1);
                    f = f.deriveFont((float)size);
                    flFontCache[i] = f;
                    return f;
                }
            }
        }

        // Remembering the miss makes later calls for this code point return null at once.
        blChar2Font[ch] = (byte)255;
        return null;
    }

    /**
     * Chooses one font for the Arabic ranges. Among the candidates that show the marker character,
     * it takes the one with the largest weighted sum over the samples. Every code point in the
     * ranges that the winner shows is then mapped to its slot in blChar2Font. Returns the sized
     * font if it also shows ch, otherwise null.
     */
    private static Font checkArabicFont(int ch, int length, int size) {
        Font[] fl = flFonts;
        Font[] fl0 = flFonts0;

        int i;
        int j;
        Font f;
        int[] weight = new int[length];

        // chl and wl are parallel: wl[j] is added to a font's score when the font shows chl[j].
        // For example, a font showing only the first two samples scores 11 + 8 = 19.
        char[] chl = {
            (char)0x066B,
            (char)0x0688,
            (char)0x0653,
            (char)0xFDF2,
            (char)0xFC5E,
            (char)0xFB56,
            (char)0xFB52,
            (char)0xFBAA,
            (char)0xFB80
        };

        int[] wl = {
            11,
            8,
            3,
            40,
            11,
            3,
            2,
            1,
            49
        };

        Font f0 = null;
        int w = 0;
        int best = -1;

        // pick the font that covers the most weighted sample characters
        c: {
            // 0x060C ARABIC COMMA
            int ch1 = (char)0x060C;
            for (i = 0; i < length; i++) {
                f = fl[i];
                if (f == null) {
                    f = fl0[i];
                }
                if (f != null) {
                    if (canDisplay(f, ch1)) {
                        int sum = 0;
                        for (j = 0; j < chl.length; j++) {
                            if (canDisplay(f, chl[j])) {
                                sum += wl[j];
                            }
                        }
                        // Because the test is strict, a font that shows the marker but no samples
                        // (sum 0) is never chosen. On equal scores the earlier slot, which has
                        // more glyphs, is kept.
                        if (sum > w) {
                            w = sum;
                            f0 = f;
                            best = i;
                        }
                    }
                }
            }

            if (f0 == null) {
                break c;
            }
            f = f0;

            // A winner taken from the candidate list is promoted into flFonts, so later searches
            // find it in the same slot.
            if (fl[best] == null) {
                fl[best] = f0;
                fl0[best] = null;
            }

            byte[] cf = blChar2Font;

            int i1 = 0x0600;
            int i2 = 0x0780;
            byte idx = (byte)(best + 1);

            for (ch1 = i1; ch1 < i2; ) {
                // Skips 0x0700 to 0x074F, matching the range test in getAvailableFont.
                if ((ch1 < 0x0700) || (ch1 >= 0x0750)) {
                    if (canDisplay(f, ch1)) {
                        cf[ch1] = idx;
                    }
                }
                ++ch1;
            }

            i1 = 0xFB50;
            i2 = 0xFE00;

            for (ch1 = i1; ch1 < i2; ) {
                if (canDisplay(f, ch1)) {
                    cf[ch1] = idx;
                }
                ++ch1;
            }

            i1 = 0xFE70;
            i2 = 0xFF00;

            for (ch1 = i1; ch1 < i2; ) {
                if (canDisplay(f, ch1)) {
                    cf[ch1] = idx;
                }
                ++ch1;
            }

            // The ranges stay marked even when null is returned here. Until flFontCache holds a
            // sized copy for the slot, a lookup for them falls through to the search.
            if (canDisplay(f, ch)) {
                f0 = f.deriveFont((float)size);
                flFontCache[best] = f0;
                return f0;
            }
        }

        return null;
    }


    /**
     * Same scoring and marking as checkArabicFont, for the Hebrew ranges, with its own marker,
     * samples and weights.
     */
    private static Font checkHebrewFont(int ch, int length, int size) {
        Font[] fl = flFonts;
        Font[] fl0 = flFonts0;

        int i;
        int j;
        Font f;
        int[] weight = new int[length];

        char[] chl = {
            (char)0x0591,
            (char)0x05F0,
            (char)0x05BA,
            (char)0xFB2A,
            (char)0xFB1E,
            (char)0xFB1D
        };

        // For example, a font showing only the second and fourth samples scores 10 + 10 = 20.
        int[] wl = {
            7,
            10,
            1,
            10,
            9,
            3
        };

        Font f0 = null;
        int w = 0;
        int best = -1;

        // pick the font that covers the most weighted sample characters
        c: {
            // 0x05D0 HEBREW LETTER ALEF
            int ch1 = (char)0x05D0;
            for (i = 0; i < length; i++) {
                f = fl[i];
                if (f == null) {
                    f = fl0[i];
                }
                if (f != null) {
                    if (canDisplay(f, ch1)) {
                        int sum = 0;
                        for (j = 0; j < chl.length; j++) {
                            if (canDisplay(f, chl[j])) {
                                sum += wl[j];
                            }
                        }
                        if (sum > w) {
                            w = sum;
                            f0 = f;
                            best = i;
                        }
                    }
                }
            }

            if (f0 == null) {
                break c;
            }
            f = f0;

            if (fl[best] == null) {
                fl[best] = f0;
                fl0[best] = null;
            }


            byte[] cf = blChar2Font;

            int i1 = 0x0590;
            int i2 = 0x0600;
            byte idx = (byte)(best + 1);
            for (ch1 = i1; ch1 < i2; ) {
                if (canDisplay(f, ch1)) {
                    cf[ch1] = idx;
                }
                ++ch1;
            }

            i1 = 0xFB1D;
            i2 = 0xFB50;
            for (ch1 = i1; ch1 < i2; ) {
                if (canDisplay(f, ch1)) {
                    cf[ch1] = idx;
                }
                ++ch1;
            }

            if (canDisplay(f, ch)) {
                f0 = f.deriveFont((float)size);
                flFontCache[best] = f0;
                return f0;
            }
        }

        return null;
    }


    /**
     * Upper bound for code points tracked in blChar2Font. getAvailableFont rejects anything at or
     * above it.
     */
    private static final int NMAXFONTCHAR = 0x40000;

    // per character: 0 = unknown, 255 = no font, otherwise font index + 1
    private static byte[] blChar2Font = new byte[NMAXFONTCHAR];

    private static Font[] flFonts0;
    private static Font[] flFonts;
    private static Font[] flFontCache;

    /**
     * Each flag makes its script scan run at most once. Both flags are private and only ever set
     * to true.
     */
    private static boolean bArabicChecked;
    private static boolean bHebrewChecked;

    /**
     * Scratch buffer shared by all instances for measuring one char or one surrogate pair. Its
     * contents are only meaningful until the next measuring call.
     */
    private static char[] clCharWidthBuffer = new char[2];

    /**
     * Draws text[idx+end, idxe+end) at (x, y) with font level `level` and returns the x after it.
     * idx and idxe arrive relative to end, which is why the recursive call subtracts end again.
     * Runs the level cannot show go to the next level; at the last level they go to a fallback
     * font or a hex box.
     */
    static int drawString(Graphics2D g2,
                           V2CSSFont[] font, int level,
                           char[] text, int idx, int idxe, int end,
                           int x, int y) {
        boolean hasNextFont = (level + 1) < font.length;
        V2CSSFont cssf = font[level];

        Font f = cssf.getAwtFont();
        int nidx = idx + end;
        int nidxe = idxe + end;
        idx = nidx;
        idxe = nidxe;
        FontRenderContext frc = g2.getFontRenderContext();

        Font schar = null;

        // Only nested calls add this run's width, because their caller continues drawing from the
        // returned x. A level-0 call on this path returns the x it was given.
        if (!hasNextFont && !bCheckFontChars) {
            g2.setFont(f);
            g2.drawChars(text, idx, idxe - idx, x, y);
            if (level > 0) {
                Rectangle2D r = f.getStringBounds(text, idx, idxe, frc);
                x += (int)r.getWidth();
            }
            return x;
        }

        int i;
        int cp;
        int idx2;
        Rectangle2D r;

        while (idx < idxe) {
            g2.setFont(f);

            // First index this level cannot show. A result of -1 means the rest is drawable, and
            // the method finishes here.
            i = cssf.canDisplayUpTo(text, idx, idxe, true);
            if (i < 0) {
                g2.drawChars(text, idx, idxe - idx, x, y);
                if (level > 0) {
                    r = f.getStringBounds(text, idx, idxe, frc);
                    x += (int)r.getWidth();
                }
                return x;
            } else if (i > idx) {
                // A drawable prefix is measured at every level because the run that follows starts
                // after it.
                g2.drawChars(text, idx, i - idx, x, y);
                r = f.getStringBounds(text, idx, i, frc);
                x += (int)r.getWidth();
                idx = i;
            }

            // Finds where the undisplayable run ends by searching for the next char this level can
            // show, starting one past idx. For example, "ab??c" with ?? missing gives the run [2,
            // 4). If nothing later is displayable, the run extends to idxe.
            idx2 = idx + 1;
            if (idx2 < idxe) {
                i = cssf.canDisplayUpTo(text, idx2, idxe, false);
                if (i < 0) {
                    i = idxe;
                }
            } else {
                 i = idxe;
            }
            idx2 = i;

            if (hasNextFont) {
                // let the next font draw the run this font cannot display
                x = drawString(g2, font, level + 1,
                               text, idx - end, idx2 - end,
                               end, x, y);

                idx = idx2;
                continue;
            }

            // Check java.awt.Font capability
            cp = V2CMiscUtil.toCodePoint(text, idx, idxe);
            // The fallback is looked up only for the first code point of the run, and then as much
            // of the run as that font shows is drawn. The loop comes back for the remainder, which
            // may get another fallback. If the fallback cannot show even the first char, the hex
            // box below is used.
            Font df0 = getAvailableFont(f, cp);
            if (df0 != null) {
                int l = canDisplayUpTo(df0, text, idx, idx2);
                if (l < 0) {
                    l = idx2;
                }
                if (l > idx) {
                    g2.setFont(df0);

                    try {
                       g2.drawChars(text, idx, l - idx, x, y);
                       r = df0.getStringBounds(text, idx, l, frc);
                       x += (int)r.getWidth();
                    } catch (NullPointerException npe) {
                    }

                    idx = l;
                    continue;
                }
            }

            // Decides how many chars the box stands for: 2 for a valid surrogate pair, otherwise
            // 1. cp is taken from those chars to produce the digits.
            char c = text[idx];
            if ((c & 0xFC00) == 0xD800 && idx + 1 < idxe) {
                char c2 = text[idx + 1];
                if ((c2 & 0xFC00) == 0xDC00) {
                    cp = V2CMiscUtil.toCodePoint(c, c2);
                    idx2 = idx + 2;
                } else {
                    // unpaired high surrogate
                    cp = c;
                    idx2 = idx + 1;
                }
            } else {
                cp = c;
                idx2 = idx + 1;
            }

            // no font can display it: draw a box with the hex code inside
            float w;
            // The box is 0.95 of the font size wide for one char and 1.2 for a pair. At size 12
            // that is 11.4 or 14.4 px; the rectangle is drawn 2 px narrower and spans y - 10 to y
            // + 1.
            int ss = f.getSize();
            w = (idx2 == (idx + 1)) ? (ss * 0.95f) : (ss * 1.2f);

            int h = ss - 1;
            g2.drawRect(x, y - h + 1, (int)w - 2, h);
            // The half-size digit font is derived once per call and reused for every box; size 12
            // gives size 7.
            if (schar == null) {
                schar = f.deriveFont((float)(ss / 2 + 1));
            }
            g2.setFont(schar);
            // Digits are drawn in two rows: the low-order row at the baseline and the next row
            // about half a font size above, with the least significant nibble rightmost. For cp
            // 0x1234 the top row reads "12" and the bottom row "34". A pair uses three digits per
            // row, so 0x12345 shows "012" over "345". step is the digit spacing, 3.4 px at size
            // 12.
            float step = (ss - 1) * 0.4f - 1.0f;
            char[] hex = new char[1];
            for (i = 0; i < 2; ++i) {
                int ly = (int)(i == 0 ? y + 1 : y - ss / 2.0f + 2.0f);
                for (int j = (idx2 == (idx + 1)) ? 1 : 2; j >= 0; --j) {
                    int d = cp & 0x000F;
                    cp >>>= 4;
                    // Maps 0 to 9 to '0' to '9', and 10 to 15 to 'A' to 'F'.
                    hex[0] = (char)(d < 10 ? 0x0030 + d : 0x0041 + d - 10);
                    g2.drawChars(hex, 0, 1, (int)(x + j * step + 2.0f), ly);
                }
            }
            g2.setFont(f);

            // The float width is truncated once when advancing, so 11.4 moves x by 11.
            x = (int)(x + w);
            idx = idx2;

        }
        return x;
    }

    /**
     * String variant of drawString. The range is cut into its own substring so all indices restart
     * at 0, and the returned float x gets run widths added without truncation.
     */
    static float drawString(Graphics2D g2,
                            V2CSSFont[] font, int level,
                            String text, int idx, int idxe,
                            float x, float y) {
        boolean hasNextFont = (level + 1) < font.length;
        V2CSSFont cssf = font[level];

        Font f = cssf.getAwtFont();
        // The substring is skipped when the range already covers the whole string.
        if (idx > 0 || idxe < text.length()) {
            text = text.substring(idx, idxe);
            idxe = text.length();
        }
        idx = 0;
        FontRenderContext frc = g2.getFontRenderContext();

        Font schar = null;

        // Same fast path as the char[] version, where only nested levels advance x.
        if (!hasNextFont && !bCheckFontChars) {
            g2.setFont(f);
            g2.drawString(text, x, y);
            if (level > 0) {
                Rectangle2D r = f.getStringBounds(text, 0, text.length(), frc);
                x += r.getWidth();
            }
            return x;
        }

        int i;
        int cp;
        String s;
        int idx2;
        Rectangle2D r;

        while (idx < idxe) {
            g2.setFont(f);

            i = cssf.canDisplayUpTo(text, idx, idxe, true);
            if (i < 0) {
                g2.drawString(text.substring(idx), x, y);
                if (level > 0) {
                    r = f.getStringBounds(text, idx, idxe, frc);
                    x += r.getWidth();
                }
                return x;
            } else if (i > idx) {
                s = text.substring(idx, i);
                g2.drawString(s, x, y);
                r = f.getStringBounds(text, idx, i, frc);
                x += r.getWidth();
                idx = i;
            }

            idx2 = idx + 1;
            if (idx2 < idxe) {
                i = cssf.canDisplayUpTo(text, idx2, idxe, false);
                if (i < 0) {
                    i = idxe;
                }
            } else {
                 i = idxe;
            }
            idx2 = i;

            if (hasNextFont) {
                // let the next font draw the run this font cannot display
                x = drawString(g2, font, level + 1,
                               text, idx, idx2,
                               x, y);

                idx = idx2;
                continue;
            }

            // Check java.awt.Font capability
            cp = V2CMiscUtil.toCodePoint(text, idx, idxe);
            Font df0 = getAvailableFont(f, cp);
            if (df0 != null) {
                int l = canDisplayUpTo(df0, text, idx, idx2);
                if (l < 0) {
                    l = idx2;
                }
                if (l > idx) {
                    g2.setFont(df0);
                    s = text.substring(idx, l);

                    g2.drawString(s, x, y);

                    r = df0.getStringBounds(text, idx, l, frc);
                    x += r.getWidth();

                    idx = l;
                    continue;
                }
            }

            // Decides whether the box stands for one char or for a surrogate pair, which also sets
            // two or three digits per row.
            char c = text.charAt(idx);
            cp = c;
            if ((c & 0xFC00) == 0xD800 && idx + 1 < idxe
                    && (text.charAt(idx + 1) & 0xFC00) == 0xDC00) {
                idx2 = idx + 2;
            } else {
                idx2 = idx + 1;
            }

            // no font can display it: draw a box with the hex code inside
            float w;
            // Same box geometry as the char[] variant. x stays a float here, so fractional box
            // widths accumulate.
            int ss = f.getSize();
            w = (idx2 == (idx + 1)) ? (ss * 0.95f) : (ss * 1.2f);

            int h = ss - 1;
            g2.drawRect((int)x, (int)y - h + 1, (int)w - 2, h);
            if (schar == null) {
                schar = f.deriveFont((float)(ss / 2 + 1));
            }
            g2.setFont(schar);
            float step = (ss - 1) * 0.4f - 1.0f;
            char[] hex = new char[1];
            for (i = 0; i < 2; ++i) {
                int ly = (int)(i == 0 ? y + 1.0f : y - ss / 2.0f + 2.0f);
                for (int j = (idx2 == (idx + 1)) ? 1 : 2; j >= 0; --j) {
                    int d = cp & 0x000F;
                    cp >>>= 4;
                    hex[0] = (char)(d < 10 ? 0x0030 + d : 0x0041 + d - 10);
                    g2.drawChars(hex, 0, 1, (int)(x + j * step + 2.0f), ly);
                }
            }
            g2.setFont(f);

            x += w;
            idx = idx2;

        }
        return x;
    }

    /**
     * Measures what drawString would draw, following the same run splitting, fallback and box
     * widths. Returns a box from (0, -ascent) with the accumulated width. With isRubi set, runs
     * the level can show are measured with cssf.getStringBounds instead of the level's AWT font.
     */
    static Rectangle2D getStringBounds(V2CSSFont[] font, int level,
                                       String text, int idx, int idxe,
                                       FontRenderContext frc, boolean isRubi) {

        boolean hasNextFont = (level + 1) < font.length;
        V2CSSFont cssf = font[level];

        Font f;
        if (isRubi) {
            // The AWT font is fetched only later, if a fallback or a box needs its size.
            f = null;
        } else {
            f = cssf.getAwtFont();
        }

        if (!hasNextFont && !bCheckFontChars) {
            if (isRubi) {
                return cssf.getStringBounds(text, idx, idxe, frc);
            } else {
                return f.getStringBounds(text, idx, idxe, frc);
            }
        }

        int i;
        int cp;
        int idx2;
        float x = 0;
        float w;
        Rectangle2D r;

        while (idx < idxe) {
            i = cssf.canDisplayUpTo(text, idx, idxe, true);
            if (i < 0) {
                if (isRubi) {
                    r = cssf.getStringBounds(text, idx, idxe, frc);
                } else {
                    r = f.getStringBounds(text, idx, idxe, frc);
                }
                // Adds the widths gathered from earlier runs to the final run's bounds and keeps
                // its x, y and height. When nothing came before, the bounds are returned as
                // measured.
                if (x > 0) {
                    r = new Rectangle2D.Float((float)r.getX(),
                                              (float)r.getY(),
                                              x + (float)r.getWidth(),
                                              (float)r.getHeight());
                }
                return r;
            } else if (i > idx) {
                if (isRubi) {
                    r = cssf.getStringBounds(text, idx, i, frc);
                } else {
                    r = f.getStringBounds(text, idx, i, frc);
                }
                // Each run width is truncated to int before it is added, as in the char[]
                // drawString.
                x += (int)r.getWidth();
                idx = i;
            }

            idx2 = idx + 1;
            if (idx2 < idxe) {
                i = cssf.canDisplayUpTo(text, idx2, idxe, false);
                if (i < 0) {
                    i = idxe;
                }
            } else {
                 i = idxe;
            }
            idx2 = i;


            if (hasNextFont) {
                // let the next font measure the run this font cannot display
                Rectangle2D r2 = getStringBounds(font, level + 1,
                                                 text, idx, idx2,
                                                 frc, isRubi);

                x += (int)r2.getWidth();
                idx = idx2;
                continue;
            }

            if (f == null) {
                f = cssf.getAwtFont();
            }

            // Check java.awt.Font capability
            cp = V2CMiscUtil.toCodePoint(text, idx, idxe);
            // Fallback measurement mirrors drawString: as much of the run as the fallback shows is
            // measured in one call, and the loop continues after it.
            Font df0 = getAvailableFont(f, cp);
            if (df0 != null) {
                int l = canDisplayUpTo(df0, text, idx, idx2);
                if (l < 0) {
                    l = idx2;
                }
                if (l > idx) {
                    try {
                       r = df0.getStringBounds(text, idx, l, frc);
                       w = (float)r.getWidth();
                       x += (int)w;
                    } catch (NullPointerException npe) {
                    }

                    idx = l;
                    continue;
                }
            }

            if ((text.charAt(idx) & 0xFC00) == 0xD800 && idx + 1 < idxe
                    && (text.charAt(idx + 1) & 0xFC00) == 0xDC00) {
                idx2 = idx + 2;
            } else {
                idx2 = idx + 1;
            }

            // width of the hex code box
            int ss = f.getSize();
            // Adds the same width that drawString uses for the box, e.g. 11.4 for one char at size
            // 12, without truncation.
            w = (idx2 == (idx + 1)) ? (ss * 0.95f) : (ss * 1.2f);
            x += w;
            idx = idx2;

        }

        // The height comes from the level's ascent and descent, not from the measured runs, so
        // every result for a given level has the same vertical extent.
        return new Rectangle2D.Float(0, -cssf.nAscent, x, cssf.nAscent + cssf.nDescent);
    }

    /**
     * Asks each level in turn and returns the first non-negative width, where a negative result
     * moves on to the next level. If every level answers negative, or the array is empty, the
     * result is 0.
     */
    static int getCharWidth(V2CSSFont[] font,
                             int cp,
                             FontRenderContext frc,
                             boolean useCache) {
        boolean hasNextFont;
        int l = font.length;
        for (int i = 0; i < l; ++i) {
            hasNextFont = (i + 1) < l;
            int w = font[i].getCharWidth(cp, frc,
                                         useCache,
                                         hasNextFont,
                                         bCheckFontChars);
            if (w >= 0) {
                return w;
            }
        }
        return 0;
    }

    static V2CFont getFont(String sName) {
        return (V2CFont)hmFont.get(sName);
    }

    /**
     * Applies a base font change to every registered font, then marks every shared width cache as
     * unmeasured. The clearing is needed because a forced createWidthCache gets the same array
     * back from hmWidthCache when the face name and size are unchanged.
     */
    static void baseFontChanged(V2CBaseFont baseFont) {
        baseFontChanged(baseFont, hmFont);
        clearAllWidthCache();
    }

    /**
     * Overload for any name-to-font map. Each font ignores the change unless it uses this exact
     * base font object.
     */
    static void baseFontChanged(V2CBaseFont baseFont, HashMap fonthm) {
        Collection c = fonthm.values();
        Iterator ic = c.iterator();
        V2CFont f;
        while (ic.hasNext()) {
            f = (V2CFont)ic.next();
            f.checkBaseFontChange(baseFont);
        }
    }

    /**
     * Resets every cached width in place to 0xFF, the unmeasured marker, so fonts that already
     * hold an array see the reset without fetching it again.
     */
    static void clearAllWidthCache() {
        Collection wc;
        byte[] bl;
        synchronized (hmWidthCache) {
            wc = hmWidthCache.values();
            for (Iterator iter = wc.iterator(); iter.hasNext();) {
                bl = (byte[])iter.next();
                Arrays.fill(bl, (byte)-1);
            }
        }
    }

    /**
     * Registry key in hmFont, and the first field of the save string.
     */
    String sName;

    /**
     * Font this one inherits from, null for a root; a child is listed on its parent through
     * addChild.
     */
    V2CFont fParent;

    /**
     * Base font name as read from the definition line. getSaveString writes it back only when the
     * base font is not inherited.
     */
    String sBaseFontName;

    V2CBaseFont baseFont;
    float fSize;

    int iStyle;
    /**
     * Style flags indexed by NBOLD to NBOLDSTRIKE. Of these, only NITALIC affects the AWT font
     * built by createAwtFont.
     */
    boolean[] blStyle = new boolean[6];

    /**
     * Rebuilt by createAwtFont while bRecreateAwtFont is set.
     */
    Font awtFont; // cache

    Color cForeground;
    Color cBackground;

    /**
     * Parallel to blStyle: true while that flag follows the parent on parentChanged, false once it
     * has been set explicitly.
     */
    boolean[] blUseParent = new boolean[6];

    /**
     * Each attribute is copied from fParent in parentChanged only while its flag is true. Setters
     * called with useParent false clear the flag, and getSaveString leaves inherited fields empty.
     */
    boolean bBaseFontUseParent;
    boolean bSizeUseParent;
    boolean bForegroundUseParent;
    boolean bBackgroundUseParent;

    /**
     * Dirty flag set by a change of base font, size or italic. getAwtFont rebuilds the font while
     * it is set.
     */
    boolean bRecreateAwtFont;
    boolean bTemporary;

    /**
     * Shared array from hmWidthCache with one byte per frequent character: 0xFF means unmeasured,
     * and any other value is a width clamped to 254. It stays null until createWidthCache runs,
     * and getStringBounds and the cached path of getCharWidth read it.
     */
    byte[] blWidthCache;

    /**
     * Fonts that have this one as parent, notified in list order by propagateChange.
     */
    ArrayList alChildren = new ArrayList();

    /**
     * nAscent and nDescent give the top and the height of the rectangles returned by
     * getStringBounds.
     */
    int nHeight;
    int nAscent;
    int nDescent;
    int nLeading;
    int nLineHeight;
    int nSPWidth;

    // default
    protected V2CFont() {
    }

    // from user specified line
    public V2CFont(String line) {
        // Parses a definition line in the field order that getSaveString writes: name, parent,
        // base font, size, style, foreground, background. With fewer than two fields the font
        // stays unnamed and unregistered.
        bRecreateAwtFont = true;
        String[] vals = V2CMiscUtil.split(line);

        int l = vals.length;
        if (l < 2) {
            return;
        }

        sName = vals[0];

        String pFontName = vals[1];
        // Without a parent name, the font becomes the default if none exists yet. Otherwise it
        // keeps no parent and copies nothing. Either way, all attributes start marked as
        // inherited.
        if (pFontName == null || pFontName.length() == 0) {
            if (fDefaultFont == null) {
                setDefault();
            }
            setUseParent();
        } else {
            // An unknown parent name falls back to the default font. Only when there is no default
            // does this font become the default itself.
            fParent = getFont(pFontName);
            if (fParent == null) {
                fParent = fDefaultFont;
            }
            if (fParent == null) {
                setDefault();
                setUseParent();
            } else {
                fParent.addChild(this);
                // inherit everything from the parent
                copyParent();
                // copyParent must run before the explicit fields below, which override single
                // attributes and clear their use-parent flags. Marking everything inherited first
                // means unlisted fields keep following the parent.
                setUseParent();
            }
        }

        // setBaseFont ignores null, so a null result from getBaseFont keeps the inherited base
        // font while sBaseFontName still records the given name.
        if (l >= 3) {
            sBaseFontName = vals[2];

            V2CBaseFont bf = V2CBaseFont.getBaseFont(sBaseFontName);
            setBaseFont(bf);
        }
        if (l >= 4) {
            setSize(vals[3]);
        }
        if (l >= 5) {
            setStyle(vals[4]);
        }
        if (l >= 6) {
            setForeground(V2CSwingUtil.parseColorString(vals[5]));
        }
        if (l >= 7) {
            setBackground(V2CSwingUtil.parseColorString(vals[6]));
        }

        // Registered last under sName, replacing any earlier font of the same name.
        add();
    }

    /**
     * Creates an unnamed child that inherits everything from fParent, which must not be null. This
     * constructor does not add the font to hmFont.
     */
    public V2CFont(V2CFont fParent) {
        bRecreateAwtFont = true;
        this.fParent = fParent;
        this.fParent.addChild(this);
        // inherit everything from the parent
        copyParent();
        setUseParent();
    }

    /**
     * Rebuilds sb as the seven-field line that the String constructor parses, leaving inherited
     * attributes empty. For example, explicit size 10.5 with bold set and italic cleared gives
     * size "10" and style "BOLD|!ITALIC".
     */
    void getSaveString(StringBuffer sb) {
        sb.setLength(0);

        sb.append(sName).append(',');
        if (fParent != null) {
            sb.append(fParent.getName());
        }
        sb.append(',');
        if (!bBaseFontUseParent) {
            sb.append(sBaseFontName);
        }
        sb.append(',');
        if (!bSizeUseParent) {
            sb.append(String.valueOf((int)fSize));
        }
        sb.append(',');
        boolean b = false;
        String p = "|";
        for (int i = 0; i < blStyle.length; ++i) {
            if (!blUseParent[i]) {
                b = true;
                if (!blStyle[i]) {
                    sb.append('!');
                }
                sb.append(slStyleValues[i]).append(p);
            }
        }
        if (b) {
            // Drops the '|' after the last style token; this happens only when at least one token
            // was written.
            sb.setLength(sb.length() - 1);
        }
        sb.append(',');
        if (!bForegroundUseParent) {
            if (cForeground != null) {
                sb.append(V2CSwingUtil.colorToString(cForeground));
            }
        }
        sb.append(',');
        if (!bBackgroundUseParent) {
            if (cBackground != null) {
                sb.append(V2CSwingUtil.colorToString(cBackground));
            }
        }
    }

    /**
     * Copies the parent's current attribute values. The use-parent flags are not touched, so
     * callers set them separately.
     */
    void copyParent() {
        baseFont = fParent.baseFont;
        fSize = fParent.fSize;
        iStyle = fParent.iStyle;
        cForeground = fParent.cForeground;
        cBackground = fParent.cBackground;
        System.arraycopy(fParent.blStyle, 0, blStyle, 0, blStyle.length);
    }

    /**
     * Reacts only when the changed object is this font's own base font. It then marks the AWT font
     * for rebuild and fetches the width cache array again.
     */
    void checkBaseFontChange(V2CBaseFont newBaseFont) {
        if (newBaseFont != baseFont) {
            return;
        }
        bRecreateAwtFont = true;
        createWidthCache(true);
    }

    void add() {
        hmFont.put(sName, this);
    }

    /**
     * Builds the AWT font from the base font and fSize, applying only the italic flag, so bold,
     * underline and strike do not change the result. When no base font is set, the default base
     * font is used and stored.
     */
    Font createAwtFont() {
        if (!bRecreateAwtFont) {
            return awtFont;
        }
        bRecreateAwtFont = false;

        int s = 0;
        if (blStyle[NITALIC]) {
            s |= Font.ITALIC;
        }
        if (baseFont == null) {
            baseFont = V2CBaseFont.getDefaultBaseFont();
        }
        Font f = baseFont.deriveFont(s, fSize);

        awtFont = f;
        return f;
    }

    /**
     * Marks every attribute as inherited; used after copying a parent or after becoming the
     * default.
     */
    void setUseParent() {
        Arrays.fill(blUseParent, true);
        bBaseFontUseParent = true;
        bSizeUseParent = true;
        bForegroundUseParent = true;
        bBackgroundUseParent = true;
    }

    /**
     * Marks every attribute as explicit, so parentChanged copies nothing.
     */
    void resetUseParent() {
        Arrays.fill(blUseParent, false);
        bBaseFontUseParent = false;
        bSizeUseParent = false;
        bForegroundUseParent = false;
        bBackgroundUseParent = false;
    }

    void setBaseFont(V2CBaseFont baseFont) {
        setBaseFont(baseFont, false);
    }

    /**
     * A null base font is ignored and the flags stay unchanged. The AWT font is marked for rebuild
     * only when the object actually differs.
     */
    void setBaseFont(V2CBaseFont baseFont, boolean useParent) {
        if (baseFont == null) {
            return;
        }
        if (this.baseFont != baseFont) {
            bRecreateAwtFont = true;
        }
        this.baseFont = baseFont;
        bBaseFontUseParent = useParent;
    }

    /**
     * Unparsable text is ignored; a parsed value goes through the checks of setSize(float).
     */
    void setSize(String fFontSize) {
        try {
            float fs = Float.parseFloat(fFontSize);
            setSize(fs);
        } catch (NumberFormatException nfe) {
        }
    }

    void setSize(float fontSize) {
        setSize(fontSize, false);
    }

    /**
     * Zero or negative sizes are ignored. A rebuild is marked only when the value differs.
     */
    void setSize(float fontSize, boolean useParent) {
        if (fontSize <= 0) {
            return;
        }
        if (this.fSize != fontSize) {
            bRecreateAwtFont = true;
        }
        this.fSize = fontSize;
        bSizeUseParent = useParent;
    }

    /**
     * Applies tokens separated by '|', each an entry of slStyleValues, optionally prefixed by '!'
     * to clear it; unknown and empty tokens are skipped. For example, "BOLD|!ITALIC" sets
     * blStyle[NBOLD] and clears blStyle[NITALIC], and marks both as explicit.
     */
    void setStyle(String fontStyle) {
        if (fontStyle == null || fontStyle.length() == 0) {
            return;
        }
        int i;
        String[] vals = fontStyle.split("\\|");
        String s;
        boolean bInvert;
        for (i = 0; i < vals.length; i++) {
            s = vals[i];
            if (s.length() == 0) {
                continue;
            }
            bInvert = false;
            if (s.charAt(0) == '!') {
                bInvert = true;
                s = s.substring(1);
            }
            for (int j = 0; j < slStyleValues.length; j++) {
                if (s.equals(slStyleValues[j])) {
                    if (bInvert) {
                        resetStyle(1 << j);
                    } else {
                        setStyle(1 << j);
                    }
                }
            }
        }
    }

    void setStyle(int newStyle) {
        setStyle(newStyle, false);
    }

    /**
     * Sets every flag whose bit is in newStyle and leaves the others untouched; bits at or above 1
     * << NSTYLE are ignored. Only turning italic on from off requires a new AWT font.
     */
    void setStyle(int newStyle, boolean useParent) {
        int ts = 1;
        for (int i = 0; i < NSTYLE; ++i) {
            if ((newStyle & ts) != 0) {
                if (i == NITALIC) {
                    if (!blStyle[NITALIC]) {
                        bRecreateAwtFont = true;
                    }
                }
                blUseParent[i] = useParent;
                blStyle[i] = true;
            }
            ts <<= 1;
        }
    }

    void resetStyle(int newStyle) {
        resetStyle(newStyle, false);
    }

    /**
     * Clears every flag whose bit is in newStyle; turning italic off from on marks the AWT font
     * for rebuild.
     */
    void resetStyle(int newStyle, boolean useParent) {
        int ts = 1;
        for (int i = 0; i < NSTYLE; ++i) {
            if ((newStyle & ts) != 0) {
                if (i == NITALIC) {
                    if (blStyle[NITALIC]) {
                        bRecreateAwtFont = true;
                    }
                }
                blUseParent[i] = useParent;
                blStyle[i] = false;
            }
            ts <<= 1;
        }
    }

    void setForeground(Color c) {
        setForeground(c, false);
    }

    /**
     * Null is ignored, so a null from the color parser keeps the inherited color and its
     * use-parent flag.
     */
    void setForeground(Color c, boolean useParent) {
        if (c == null) {
            return;
        }
        this.cForeground = c;
        bForegroundUseParent = useParent;
    }

    void setBackground(Color c) {
        setBackground(c, false);
    }

    void setBackground(Color c, boolean useParent) {
        if (c == null) {
            return;
        }
        this.cBackground = c;
        bBackgroundUseParent = useParent;
    }

    void addChild(V2CFont childFont) {
        alChildren.add(childFont);
    }

    /**
     * For frequent BMP characters it uses the base font's answer at their table position; for
     * everything else it asks the AWT font.
     */
    private boolean canDisplay(int cp) {
        V2CBaseFont bf = baseFont;
        if (bf != null) {
            if (cp < 0x10000) {
                int i = ilCacheIndex[cp];
                if (i >= 0) {
                    return bf.canDisplay(i);
                }
            }
        }

        return canDisplay(getAwtFont(), cp);
    }


    /**
     * Scans [start, limit) and returns the first index whose displayability differs from bIsValid,
     * or -1. With true it finds the first char this font cannot show; with false, the next char it
     * can show, which is how drawString finds where a run ends. Surrogate pairs are checked as one
     * code point.
     */
    protected int canDisplayUpTo(char[] str, int start, int limit, boolean bIsValid) {
        int ch;
        boolean surrogate = false;
        for (int i = start; i < limit; ) {
            ch = str[i];
            if ((ch & 0xFC00) == 0xD800 && (i + 1) < limit) {
                char lo = str[i+1];
                if ((lo & 0xFC00) == 0xDC00) {
                    surrogate = true;
                    ch = V2CMiscUtil.toCodePoint(ch, lo);
                }
            }

            if (canDisplay(ch) != bIsValid) {
                return i;
            } else if (surrogate) {
                surrogate = false;
                ++i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * String form of the same scan.
     */
    protected int canDisplayUpTo(String str, int start, int limit, boolean bIsValid) {
        int ch;
        boolean surrogate = false;
        for (int i = start; i < limit; ) {
            ch = str.charAt(i);
            if ((ch & 0xFC00) == 0xD800 && (i + 1) < limit) {
                char lo = str.charAt(i+1);
                if ((lo & 0xFC00) == 0xDC00) {
                    surrogate = true;
                    ch = V2CMiscUtil.toCodePoint(ch, lo);
                }
            }

            if (canDisplay(ch) != bIsValid) {
                return i;
            } else if (surrogate) {
                surrogate = false;
                ++i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Measures cp with the width cache, without handing it to another level and without a fallback
     * lookup.
     */
    int getCharWidth(int cp, FontRenderContext frc) {
        return getCharWidth(cp, frc, true, false, false);
    }

    /**
     * Returns -1 when cp cannot be shown and a later level exists, so the caller tries that level.
     * At the last level with bCheckFont set, a fallback font measures cp. Otherwise this font
     * measures it, through the width cache when that is allowed and cp is in the frequent table.
     */
    int getCharWidth(int cp,
                      FontRenderContext frc,
                      boolean useCache,
                      boolean hasNextFont,
                      boolean bCheckFont) {
        boolean check = false;

        if (!canDisplay(cp)) {
            if (hasNextFont) {
                return -1;
            } else if (bCheckFont) {
                check = true;
            }
        }

        // A null render context skips the fallback, and cp is measured with this font.
        if (check && frc != null) {
            // look for another font that can display it
            Font f2 = getAvailableFont(getAwtFont(), cp);
            if (f2 != null) {
                int l;
                char[] ch2 = clCharWidthBuffer;

                // Encodes cp as UTF-16. For example, 0x10437 becomes 0x0437 after subtracting
                // 0x10000, giving high half 0xD800 | 1 = 0xD801 and low half 0xDC00 | 0x037 =
                // 0xDC37. Shift binds tighter than &, so the mask applies to the shifted value.
                if (cp >= 0x10000) { // Surrogate Pair
                    cp -= 0x10000;
                    ch2[0] = (char)((cp >>> 10 & 0x03FF) | 0xD800);
                    ch2[1] = (char)((cp & 0x03FF) | 0xDC00);
                    l = 2;
                } else {
                    ch2[0] = (char)cp;
                    l = 1;
                }

                Rectangle2D r = f2.getStringBounds(ch2, 0, l, frc);
                return (int)(r.getWidth());
            }
        }

        // Code points above the BMP bypass the cache, because ilCacheIndex only covers char
        // values.
        if (!useCache || cp >= 0x10000) {
            int l;
            char[] ch2 = clCharWidthBuffer;
            if (cp >= 0x10000) { // Surrogate Pair
                cp -= 0x10000;
                ch2[0] = (char)((cp >>> 10 & 0x03FF) | 0xD800);
                ch2[1] = (char)((cp & 0x03FF) | 0xDC00);
                l = 2;
            } else {
                ch2[0] = (char)cp;
                l = 1;
            }

            Rectangle2D r = getAwtFont().getStringBounds(ch2, 0, l, frc);
            return (int)(r.getWidth());
        } else {
            int index = ilCacheIndex[cp];
            if (index < 0) { 
                // not a cached character
                char[] ch2 = clCharWidthBuffer;
                ch2[0] = (char)cp;
                Rectangle2D r = getAwtFont().getStringBounds(ch2, 0, 1, frc);
                return (int)(r.getWidth());
            } else {
                // 0xFF marks an unmeasured entry, and real widths are clamped to 254 so they never
                // look unmeasured; a 300 px glyph is stored and returned as 254. blWidthCache must
                // have been set by createWidthCache before this branch runs.
                byte b = blWidthCache[index];
                int w = (int)(b & 0xFF);
                if (w == 0x00FF) {
                    char[] ch2 = clCharWidthBuffer;
                    ch2[0] = (char)cp;
                    Rectangle2D r
                        = getAwtFont().getStringBounds(ch2, 0, 1, frc);
                    w = (int)(r.getWidth());
                    if (w >= 255) {
                        w = 254;
                    }
                    b = (byte)w;
                    blWidthCache[index] = b;
                }
                return w;
            }
        }
    }

    /**
     * Sums the integer widths of each code point in cs[start, limit), using the shared cache for
     * frequent characters and the AWT font for the rest. It neither checks displayability nor uses
     * fallback fonts. The result spans 0 to the sum horizontally and -nAscent to nDescent
     * vertically.
     */
    Rectangle2D getStringBounds(CharSequence cs,
                                 int start, int limit, FontRenderContext frc) {
        int cp;
        char c, c2;
        int i;
        int index;
        int w;
        int l;
        char[] ch2;
        byte b;

        int x = 0;
        for (i = start; i < limit; ++i) {
            c = cs.charAt(i);
            // A valid pair advances i past the low half so the pair is measured once. A lone high
            // surrogate is measured as itself.
            if ((c & 0xFC00) == 0xD800 && i + 1 < limit) {
                c2 = cs.charAt(i + 1);
                if ((c2 & 0xFC00) == 0xDC00) {
                    ++i;
                    cp = V2CMiscUtil.toCodePoint(c, c2);
                } else {
                    cp = c;
                }
            } else {
                cp = c;
            }

            index = cp < 0x10000 ? ilCacheIndex[cp] : -1;
            if (index >= 0) {
                b = blWidthCache[index];
                w = (int)(b & 0xFF);
                if (w == 0x00FF) {
                    ch2 = clCharWidthBuffer;
                    ch2[0] = (char)cp;
                    Rectangle2D r = getAwtFont().getStringBounds(ch2, 0, 1, frc);
                    w = (int)(r.getWidth());
                    if (w >= 255) {
                        w = 254;
                    }
                    b = (byte)w;
                    blWidthCache[index] = b;
                }
                x += w;
            } else {
                // not a cached character
                l = 1;
                int cpc = cp;
                ch2 = clCharWidthBuffer;
                if (cp >= 0x10000) { // Surrogate Pair
                    l = 2;
                    cpc -= 0x10000;
                    ch2[0] = (char)((cpc >>> 10 & 0x03FF) | 0xD800);
                    ch2[1] = (char)((cpc & 0x03FF) | 0xDC00);
                } else {
                    ch2[0] = (char)cp;
                }

                Rectangle2D r = getAwtFont().getStringBounds(ch2, 0, l, frc);
                w = (int)(r.getWidth());
                x += w;
            }
        }
        return new Rectangle2D.Float(0, -nAscent, x, nAscent + nDescent);
    }

    void createWidthCache() {
        createWidthCache(false);
    }

    /**
     * Without force, an existing array is kept. With force, the array is fetched again from
     * hmWidthCache, which picks up a new face name or size.
     */
    void createWidthCache(boolean force) {
        if (!force) {
            if (blWidthCache != null) {
                return;
            }
        }
        blWidthCache = getWidthCache();
    }

    /**
     * Returns the array shared by all fonts with the same face name and integer size, creating it
     * filled with 0xFF on first use. Sizes 12.0 and 12.5 of one face therefore share the key
     * ending in ":12". baseFont must be non-null here.
     */
    byte[] getWidthCache() {
        String s = baseFont.getFaceName()
            + ":" + (int)fSize;

        synchronized (hmWidthCache) {
            Object cache = hmWidthCache.get(s);
            if (cache != null) {
                return (byte[])cache;
            }

            int l = nFrequentChars;
            byte[] widths = new byte[l];
            Arrays.fill(widths, (byte)0x00FF);
            hmWidthCache.put(s, widths);

            return widths;
        }
    }
    // ==========================================================
    //
    //             Get functions
    //
    // ==========================================================
    float getSize() {
        return fSize;
    }

    String getName() {
        return sName;
    }

    // ==========================================================
    //    Basic functions
    // ==========================================================
    V2CBaseFont getBaseFont() {
        return baseFont;
    }

    /**
     * Rebuilds lazily when the font is marked dirty or was never built; reading awtFont directly
     * can give a stale or null font.
     */
    Font getAwtFont() {
        Font f = awtFont;
        if (bRecreateAwtFont || f == null) {
            f = createAwtFont();
        }
        return f;
    }

    boolean getStyleValue(int nType) {
        return blStyle[nType];
    }

    Color getForeground() {
        return cForeground;
    }

    Color getBackground() {
        return cBackground;
    }

    /**
     * Makes this font the default: it gets the default base font, size 12 and black text, and is
     * registered under DEFAULTNAME, replacing any previous default.
     */
    void setDefault() {
        setBaseFont(V2CBaseFont.getDefaultBaseFont());
        fSize = 12;
        cForeground = Color.black;

        fDefaultFont = this;
        hmFont.put(DEFAULTNAME, this);
    }

    /**
     * Applies the AWT font and, if one is set, the foreground; a null foreground leaves the
     * Graphics color unchanged.
     */
    void setFontParameters(Graphics g) {

        g.setFont(getAwtFont());
        if (cForeground != null) {
            g.setColor(cForeground);
        }
    }

    void propagateChange() {
        propagateChange(false);
    }

    /**
     * With force, this font fetches its width cache again before notifying its children. Each
     * child copies its inherited attributes and recurses, so one call updates the whole subtree
     * depth-first.
     */
    void propagateChange(boolean force) {
        if (force) {
            createWidthCache(true);
        }
        int l = alChildren.size();
        for (int i = 0; i < l; ++i) {
            V2CFont f = (V2CFont)alChildren.get(i);
            f.parentChanged(force);
        }
    }

    // use when updating parent
    void parentChanged(boolean force) {
        // Each attribute still marked inherited takes the parent's value through its setter with
        // useParent true, so the flag stays set. The setters ignore null colors from the parent.
        if (fParent == null) {
            return;
        }
        if (bBaseFontUseParent) {
            setBaseFont(fParent.baseFont, true);
        }
        if (bSizeUseParent) {
            setSize(fParent.fSize, true);
        }
        for (int i = 0; i < blStyle.length; ++i) {
            if (blUseParent[i]) {
                // Only a change in italic needs a new AWT font; the other style flags are copied
                // directly.
                if (i == NITALIC) {
                    if (fParent.blStyle[NITALIC] != blStyle[NITALIC]) {
                        bRecreateAwtFont = true;
                    }
                }
                blStyle[i] = fParent.blStyle[i];
            }
        }
        if (bForegroundUseParent) {
            setForeground(fParent.cForeground, true);
        }
        if (bBackgroundUseParent) {
            setBackground(fParent.cBackground, true);
        }

        // A size copied above reaches the width cache only when force is set; an unforced call
        // keeps the old array.
        if (force) {
            createWidthCache(true);
        }

        propagateChange(force);
    }

    /**
     * Returns the registry name, which is null for fonts created from a parent.
     */
    public String toString() {
        return sName;
    }

}
