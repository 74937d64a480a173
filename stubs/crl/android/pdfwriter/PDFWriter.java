/*
 * Stand-in for the Android PDF Writer library's PDFWriter (crl.android.pdfwriter), which no registry
 * serves: a small writer of PDF 1.4. Pages of a fixed size in points, y upwards from the bottom left;
 * text in the PDF standard fonts, lines, rectangles and images drawn on the current page; asString()
 * is the whole document, one character a byte (ISO-8859-1).
 */
package crl.android.pdfwriter;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PDFWriter {

    private final int width;
    private final int height;
    private final List<StringBuilder> pages = new ArrayList<StringBuilder>();
    private final Map<String, String> fonts = new LinkedHashMap<String, String>();
    private final List<String> images = new ArrayList<String>();
    private String baseFont = "Helvetica";

    public PDFWriter(int width, int height) {
        this.width = width;
        this.height = height;
        newPage();
    }

    public void newPage() {
        pages.add(new StringBuilder());
    }

    /** The text added after this is set in the standard font baseFont; standard fonts are all of subtype Type1. */
    public void setFont(String subType, String baseFont) {
        // subType is ignored here, and asString always writes /Subtype /Type1 for every font,
        // while the library's setFont puts the given subType into the font it adds.
        this.baseFont = baseFont;
    }

    public void addText(int x, int y, int size, String text) {
        String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                .replace("\r", "").replace("\n", " ");
        if (!fonts.containsKey(baseFont)) {
            fonts.put(baseFont, "F" + (fonts.size() + 1));
        }
        page().append("BT /").append(fonts.get(baseFont)).append(' ').append(size).append(" Tf ").append(x).append(' ').append(y)
                .append(" Td (").append(escaped).append(") Tj ET\n");
    }

    public void addLine(int fromX, int fromY, int toX, int toY) {
        page().append(fromX).append(' ').append(fromY).append(" m ").append(toX).append(' ').append(toY).append(" l S\n");
    }

    public void addRectangle(int x, int y, int width, int height) {
        page().append(x).append(' ').append(y).append(' ').append(width).append(' ').append(height).append(" re S\n");
    }

    /** Draws the bitmap at its pixel size, its bottom left corner at (x, y); transparency is laid on white. */
    public void addImage(int x, int y, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        StringBuilder data = new StringBuilder();
        for (int pixel : pixels) {
            int a = Color.alpha(pixel);
            for (int c : new int[]{Color.red(pixel), Color.green(pixel), Color.blue(pixel)}) {
                data.append(String.format("%02x", (c * a + 255 * (255 - a)) / 255));
            }
        }
        data.append('>');
        images.add("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /ASCIIHexDecode /Length " + data.length()
                + " >>\nstream\n" + data + "\nendstream");
        page().append("q ").append(w).append(" 0 0 ").append(h).append(' ').append(x).append(' ').append(y)
                .append(" cm /Im").append(images.size()).append(" Do Q\n");
    }

    public String asString() {
        List<String> objects = new ArrayList<String>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        StringBuilder resources = new StringBuilder("<< /Font <<");
        for (Map.Entry<String, String> entry : fonts.entrySet()) {
            objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /" + entry.getKey() + " /Encoding /WinAnsiEncoding >>");
            resources.append(" /").append(entry.getValue()).append(' ').append(objects.size()).append(" 0 R");
        }
        resources.append(" >> /XObject <<");
        for (int i = 0; i < images.size(); i++) {
            objects.add(images.get(i));
            resources.append(" /Im").append(i + 1).append(' ').append(objects.size()).append(" 0 R");
        }
        resources.append(" >> >>");
        StringBuilder kids = new StringBuilder();
        for (StringBuilder content : pages) {
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources "
                    + resources + " /Contents " + (objects.size()) + " 0 R >>");
            kids.append(objects.size()).append(" 0 R ");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }

    private StringBuilder page() {
        return pages.get(pages.size() - 1);
    }
}
