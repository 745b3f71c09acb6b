// Stand-in for the host platform's decimal list column (kd.bos): a number column with its display format.
package kd.bos.list;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DecimalListColumn extends ListColumn {
    private String displayFormatString;
    private boolean zeroShow;

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setTextAlign(String textAlign) {
        // the stand-in prints cells without alignment
    }

    /** The text shown for a value: blank for zero unless zero is shown, else in the display format. */
    public Object format(Object value) {
        if (!(value instanceof BigDecimal || value instanceof Number)) {
            return value;
        }
        BigDecimal d = new BigDecimal(value.toString());
        if (d.signum() == 0 && !zeroShow) {
            return "";
        }
        return displayFormatString == null || displayFormatString.isEmpty() ? d.toPlainString()
                : new DecimalFormat(displayFormatString).format(d);
    }
}
