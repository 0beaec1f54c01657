/*
 * Converts keyword weights and expiration periods between their integer values and the Japanese
 * text shown in table combo-box editors. Weights run from -9 to 9 in the NG variant and from 0 to
 * 9 otherwise, and text is clamped back into -9..9 when parsed. Expirations are counted in
 * minutes: 0 means the default, -1 means no limit, -2 is the parse-failure result, and positive
 * values are built from month, day, hour and minute parts.
 */
package org.welrazo.v2c;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

public class V2CKeywordUtil
{
    /*-----------------------------------------------------------------
        static
    -----------------------------------------------------------------*/
    private static final String[] slNGWeightLabel = {
        "9", "8", "7", "6", "5", "4", "3", "2", "1", "0",
        "-1", "-2", "-3", "-4", "-5", "-6", "-7", "-8", "-9",
    };

    private static final String[] slWeightLabel = {
        "9", "8", "7", "6", "5", "4", "3", "2", "1", "0"
    };

    /**
     * The NG variant offers 19 choices including negative weights; the other offers only 0 to 9.
     */
    static JComboBox createWeightComboBox(boolean bNG)
    {
        return V2CSwingUtil.createComboBox(bNG ? slNGWeightLabel : slWeightLabel);
    }

    static DefaultCellEditor createWeightCellEditor(boolean bNG)
    {
        JComboBox jComboBox = createWeightComboBox(bNG);
        // Twenty rows is more than the 19 NG labels, so the whole list opens without a scrollbar.
        jComboBox.setMaximumRowCount(20);

        return new DefaultCellEditor(jComboBox);
    }

    static String getWeightString(int nWeight)
    {
        if (nWeight <= 9 && nWeight >= -9) {
            // For example, weight 9 maps to index 0 ("9") and weight -9 to index 18 ("-9").
            return slNGWeightLabel[9 - nWeight];
        }
        return String.valueOf(nWeight);
    }

    static int toWeight(String s)
    {
        // Text parsed to 15 becomes 9 and -20 becomes -9, so the result always fits the label
        // table.
        return V2CMiscUtil.restrictRange(-9, V2CMiscUtil.parseInt(s), 9);
    }

    /*-----------------------------------------------------------------
        有効／停止期限
    -----------------------------------------------------------------*/
    static int parseExpiration(String s)
    {
        // The two fixed labels map to the sentinels that formatExpiration writes back: 0 for the
        // default and -1 for no limit.
        if (s.equals("デフォルト")) {
            return 0;
        }

        if (s.equals("無期限")) {
            return -1;
        }

        // Slots hold month, day, hour and minute digits in the same order as the multipliers in
        // nTime; a null slot counts as zero.
        String[] sNumber = new String[4];

        // The first pattern accepts months and a day count whose suffix may be left off, so a bare
        // "10" means ten days.
        Matcher mm = Pattern.compile(
            "\\s*(?:([\\d０-９]+)(?:ヶ?月))?\\s*(?:([\\d０-９]+)日?)?\\s*"
        ).matcher(s);

        if (!mm.matches()) {
            // The second pattern is tried only when the first fails and requires explicit day,
            // hour and minute suffixes; for example, "1日2時間" gives day 1 and hour 2.
            mm = Pattern.compile(
                "\\s*(?:([\\d０-９]+)(?:ヶ?月))?\\s*(?:([\\d０-９]+)日)?\\s*(?:([\\d０-９]+)時間)?\\s*(?:([\\d０-９]+)分)?\\s*"
            ).matcher(s);

            if (!mm.matches()) {
                return -2;
            }

            sNumber[2] = mm.group(3);
            sNumber[3] = mm.group(4);
        }

        sNumber[0] = mm.group(1);
        sNumber[1] = mm.group(2);

        // Minutes per month (taken as 30 days), day, hour and minute; "1日2時間" gives 1440 + 120 =
        // 1560.
        int[] nTime = {43200, 1440, 60, 1};
        int nMinutes = 0;

        for (int i = 0; i < 4; ++i) {
            String sHalf = V2CMiscUtil.fullWidthNumberToHalfWidth(sNumber[i]);
            if (sHalf != null) {
                int nCount = V2CMiscUtil.parseInt(sHalf, -1);
                if (nCount < 0) {
                    return -2;
                }
                nMinutes += nTime[i] * nCount;
            }
        }

        // An empty or all-zero input totals 0 and is rejected with -2, so it never collides with
        // the default sentinel.
        return (nMinutes > 0) ? nMinutes : -2;
    }

    static String formatExpiration(int nMinutes)
    {
        if (nMinutes == 0) {
            return "デフォルト";
        }
        if (nMinutes < 0) {
            return "無期限";
        }

        String s = "";

        // Months are not rebuilt: 86400 becomes "60日", and 1560 becomes "1日2時間" with the
        // zero-minute part left out.
        int nDays = nMinutes / 1440;
        if (nDays > 0) {
            s = new StringBuffer().append(nDays).append('日').toString();
        }

        nMinutes %= 1440;
        if (nMinutes > 0) {
            int nHour = nMinutes / 60;
            if (nHour > 0) {
                s = new StringBuffer().append(s).append(nHour).append('時').append('間').toString();
            }

            nMinutes %= 60;
            if (nMinutes > 0) {
                s = new StringBuffer().append(s).append(nMinutes).append('分').toString();
            }
        }

        return s;
    }

    static String[] getExpirationSelections()
    {
        return new String[] {
            "デフォルト", "30分", "1時間", "2時間", "4時間", "8時間",
            "1日", "3日", "10日", "30日", "90日", "無期限"
        };
    }

    static DefaultCellEditor createExpirationEditor()
    {
        JComboBox jComboBox = V2CSwingUtil.createComboBox(getExpirationSelections());
        // The combo box is editable, so a user can type a period other than the twelve presets.
        jComboBox.setEditable(true);
        jComboBox.setMaximumRowCount(15);

        return new DefaultCellEditor(jComboBox);
    }
}
