/*
 * Shows daily reports as a scrollable table. setReports turns the non-null SaveData entries into a
 * date label plus count and amount strings, and measures their widths to place right-aligned
 * columns. paint draws each report as a blue header line followed by one line per button label,
 * starting at scrollRow. handleKey shifts the table sideways by 10 pixels or scrolls it by one
 * line.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ReportView extends Widget {
    String[] rowLabels;
    /** Rows of table, 10 columns per row */
    String[][] cells;
    /**
     * Number of filled entries in rowLabels and cells. Null reports are skipped, so rows have no
     * gaps.
     */
    int rowCount;
    /**
     * setReports replaces this with the width of "00", which is then used as the gap between
     * columns.
     */
    private int labelWidth = 3;
    private int lineHeight;
    private Font font = Theme.smallFont;
    /**
     * labelX, countX and amountX are right edges, because the columns are drawn with RIGHT
     * anchors.
     */
    int labelX;
    int countX;
    int amountX;
    int fillWidth;
    int headerX;
    String countTitle;
    String amountTitle;
    /**
     * Set by paint from the clip height. It stays 0 until the first paint, and handleKey depends
     * on it.
     */
    int visibleRows;
    int scrollX;
    /**
     * Index of the first visible line: report number × 6 plus the line within that report.
     */
    int scrollRow;

    public ReportView() {
        lineHeight = font.getHeight();
    }

    public void setReports(SaveData[] reports) {
        Font g = Theme.smallFont;
        int len = reports.length;
        cells = new String[len][10];
        rowLabels = new String[len];
        countTitle = Strings.getString(52);
        amountTitle = Strings.getString(51);
        // Column widths start at the title widths so that the headers always fit.
        int countWidth = g.stringWidth(countTitle);
        int amountWidth = g.stringWidth(amountTitle);
        rowCount = 0;
        for (int i = 0; i < len; i++) {
            SaveData report = reports[i];
            if (report != null) {
                rowLabels[rowCount] = report.state.formatDate();
                // Index j holds the count for state j and index j + 5 holds the amount for state
                // j.
                for (int j = 0; j < 4; j++) {
                    int s = g.stringWidth(cells[rowCount][j] = String
                            .valueOf(report.levels[j]));
                    if (countWidth < s) {
                        countWidth = s;
                    }
                    cells[rowCount][j + 5] = FixedDecimal.format(report.times[j]);
                    s = g.stringWidth(cells[rowCount][j + 5]);
                    if (amountWidth < s) {
                        amountWidth = s;
                    }
                }
                rowCount++;
            }
        }
        labelWidth = g.stringWidth("00");
        labelX = 2
                + g.stringWidth(Strings.getString(154)
                        + ' ');
        // For example, labelX 40, a gap of 12 and a widest count of 20 give countX 72.
        countX = labelX + labelWidth + countWidth;
        amountX = countX + labelWidth + amountWidth;
        // The header background reaches 2 pixels past the amount column.
        fillWidth = amountX + 2;
        headerX = countX + 2;
    }

    public void paint(Graphics g) {
        visibleRows = g.getClipHeight() / lineHeight;
        g.setColor(0x000000);
        g.setFont(font);
        int y = host.contentY;
        if (rowCount == 0) {
            g.drawString(Strings.getString(17), 2, y,
                    Graphics.TOP | Graphics.LEFT);
            return;
        }
        // A negative scrollX moves the content left. The shift is undone after drawing.
        if (scrollX != 0) {
            g.translate(scrollX, 0);
        }

        // six lines per report: a header line (-1) followed by the labels
        int i = scrollRow / 6;
        // j is -1 for a report's header line. For example, scrollRow 8 gives report 1 with j = 1,
        // so drawing starts on its second label line and its header is skipped.
        int j = scrollRow % 6 - 1;
		while (i < rowCount && y < host.bottomY) {
			if (j == -1) {
				g.setColor(0x000099);
				g.fillRect(0, y, fillWidth, lineHeight);
				g.setColor(0xFFFFFF);
                g.drawString(rowLabels[i], 2, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(countTitle, countX, y, Graphics.TOP | Graphics.RIGHT);
                g.drawString(amountTitle, amountX, y, Graphics.TOP | Graphics.RIGHT);
                g.setColor(0x000000);
				y += lineHeight;
				j++;
			}
            for (; j < Strings.buttonLabels.length; j++) {
				g.drawString(Strings.buttonLabels[j], labelX, y, Graphics.TOP | Graphics.RIGHT);
				g.drawString(cells[i][j], countX, y, Graphics.TOP | Graphics.RIGHT);
				g.drawString(cells[i][j + 5], amountX, y, Graphics.TOP | Graphics.RIGHT);
                y += lineHeight;
            }
            i++;
            j = -1;
        }

		if (scrollX != 0) {
            g.translate(-scrollX, 0);
        }
    }

    public void handleKey(int action) {
        int rows = rowCount;
        int viewRows = rows * 6;
        switch (action) {
        case -4:
            scrollX -= 10;
            onShow();
            break;
        case -3:
            if (scrollX < 0) {
                scrollX += 10;
                onShow();
            }
            break;
        case -2:
            // Only moves down while lines remain below the view. With 2 reports (12 lines) and 10
            // visible rows, scrollRow stops at 2.
            if (scrollRow + visibleRows < viewRows) {
                scrollRow++;
                onShow();
            }
            break;
        case -1:
            if (viewRows > visibleRows && scrollRow > 0) {
                scrollRow--;
                onShow();
            }
            break;
        default:
            // Soft keys and every other action go to Widget for navigation.
            super.handleKey(action);
        }
    }

    public int getContentHeight() {
        return lineHeight * (rowCount * (Strings.buttonLabels.length + 1));
    }

    public int getScrollOffset() {
		return scrollRow * lineHeight;
	}
}
