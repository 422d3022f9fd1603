/*
 * Builds an Excel workbook from a list of books and writes it to a file, with a small standalone
 * check that reopens a saved workbook. The export always runs in the same order: a "Books" summary
 * sheet with one row per book, then one sheet per book, then an "Images" sheet with cover art, and
 * finally the file is saved and the workbook closed. Every cell goes through setCell, which turns
 * each book field into a typed value, adds links and applies one of a few shared styles. Progress
 * text is reported through the task passed in, and one instance serves one export only, since
 * export closes its workbook.
 */
package org.jallavex.audible.importExport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.util.shop.HtmlToStyle;
import org.jallavex.progress.IProgressTask;

public class ExportToXSLT {
    private final static Log log = LogFactory.getLog(ExportToXSLT.class);
    /**
     * Column and row layout source: the books in order, the element columns, the file type columns
     * and the header texts.
     */
    final ExportData data;
    final boolean debug = false;
    final XSSFWorkbook workbook = new XSSFWorkbook();
    final IProgressTask task;
    final CreationHelper helper;
    /**
     * When false, createPicture returns null and exportBookSheets adds no image row.
     */
    boolean enableImages = true;
    int sheetIndex = 0;
    final String dateFormat = "yyyy-MM-dd";
    /**
     * These styles are created once and shared by many cells, so any change to one of them changes
     * every cell that uses it.
     */
    final CellStyle dateCellStyle = workbook.createCellStyle();
    final CellStyle defaultStyle = workbook.createCellStyle();

    final CellStyle hlink_style;
    final CellStyle wrapStyle = workbook.createCellStyle();

    public ExportToXSLT(List<Book> bookList, IProgressTask task) {
        // Outside production builds, POI logging is raised to debug before any workbook work
        // happens.
        if (!Version.isProd) {
            System.setProperty("poi.log.level", "DEBUG");
        }

        this.data = new ExportData(bookList);
        this.task = task;

        helper = workbook.getCreationHelper();

        task.setTask("Exporting to Excel");

        // Links are shown in blue and underlined; like the other three styles, it is top-aligned
        // so tall wrapped cells line up at the top.
        hlink_style = workbook.createCellStyle();
        hlink_style.setVerticalAlignment(VerticalAlignment.TOP);
        Font hlink_font = workbook.createFont();
        hlink_font.setUnderline(Font.U_SINGLE);
        hlink_font.setColor(IndexedColors.BLUE.getIndex());
        hlink_style.setFont(hlink_font);

        dateCellStyle.setDataFormat(helper.createDataFormat().getFormat(dateFormat));
        dateCellStyle.setVerticalAlignment(VerticalAlignment.TOP);

        wrapStyle.setWrapText(true);
        wrapStyle.setVerticalAlignment(VerticalAlignment.TOP);

        defaultStyle.setVerticalAlignment(VerticalAlignment.TOP);
    }

    /**
     * Converts POI column width units to an approximate pixel count with one of two formulas. For
     * example, 512 units gives 512*9/256 = 18 pixels, and 256 units gives 256/28 ≈ 9.14, which
     * rounds to 9.
     */
    public int poiWidthToPixels(double widthUnits) {
        if (widthUnits <= 256) {
            return (int) Math.round(widthUnits / 28.0);
        } else {
            return (int) Math.round(widthUnits * 9.0 / 256.0);
        }
    }


    /**
     * Font cache keyed by style letters, so each combination of bold, italic and link underline is
     * created only once per workbook.
     */
    Map<String, XSSFFont> fontMap = new HashMap<>();

    // Relax zip limits so larger workbooks can be written and read.
    static {
        // ZipSecureFile's setters are static, so these limits apply to every POI zip read or write
        // in the process once this class is loaded.
        ZipSecureFile.setMaxFileCount(10000L);
        ZipSecureFile.setMaxTextSize(209715200L);
        ZipSecureFile.setMinInflateRatio(0.001);
    }

    /**
     * Builds the key from the SWT style bits in a fixed order (B, then I, then L), so bold plus
     * italic always maps to "BI" and reuses the same font.
     */
    XSSFFont getFont(int fontStyle) {
        String key = "";
        if ((fontStyle & SWT.BOLD) == SWT.BOLD) key += "B";
        if ((fontStyle & SWT.ITALIC) == SWT.ITALIC) key += "I";
        if ((fontStyle & SWT.UNDERLINE_LINK) == SWT.UNDERLINE_LINK) key += "L";
        XSSFFont f = fontMap.get(key);
        if (f == null) {
            f = workbook.createFont();
            if (key.contains("B")) f.setBold(true);
            if (key.contains("I")) f.setItalic(true);
            if (key.contains("L")) f.setUnderline(FontUnderline.SINGLE);
            fontMap.put(key, f);
        }
        return f;
    }

    /**
     * Walks the style ranges in order and appends each range's text with the font that matches its
     * SWT style bits, giving one run per range.
     */
    XSSFRichTextString toRichText(HtmlToStyle style) {
        XSSFRichTextString richText = new XSSFRichTextString();
        style.getText();
        for (StyleRange r : style.styles) {
            String part = style.getText(r);
            assert (!part.isEmpty());
            XSSFFont f = getFont(r.fontStyle);

            assert (f != null);
            richText.append(part, f);
        }
        return richText;
    }

    public String sanitizeExcelString(String input) {
        if (input == null) {
            return "";
        }
        String out = input
                .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "")
                .replaceAll("[\uFFFE\uFFFF]", "")
                .replaceAll("[\\p{Cntrl}&&[^\\t\\n\\r]]", "").trim(); // Trim whitespace

        if (out.length() > 32764) {
            return out.substring(0, 32764);
        }
        return out;

    }


    /**
     * Writes one book field into a cell: first by the Java type of the value, then with
     * per-element overrides in the switch, and last by forcing top alignment. A null value returns
     * early with the default style, so none of the switch overrides or links run for it.
     */
    public void setCell(Book b, BookElement e, Cell cell) {
        Object o = b.getObject(e);
        cell.setCellStyle(defaultStyle);

        if (o == null) {
            return;
        } else if (o instanceof String) {
            String v = o.toString();
            String sanitized = sanitizeExcelString(v);
            if (!v.equals(sanitized)) {
                v = sanitized;
            }

            // A string that is empty only after sanitizing is also left blank rather than written
            // as "".
            if (v.isEmpty()) {
                cell.setBlank();
                return;     // empty string or sanitized weirdness.
            }

            if (v.startsWith("http://") || v.startsWith("https:")) {
                addHyperLink(cell, v);
            }
            // Description and summary hold HTML, so they become rich text runs with bold, italic
            // or link fonts, and the cell wraps.
            if (e == BookElement.description || e == BookElement.summary) {
                HtmlToStyle html = new HtmlToStyle(v);
                XSSFRichTextString richText = toRichText(html);
                cell.setCellValue(richText);
                cell.setCellStyle(wrapStyle);
            } else {
                cell.setCellValue(v);
                if (v.contains("\n")) cell.setCellStyle(wrapStyle);
            }
        } else if (o instanceof Integer) {
            cell.setCellValue(((Integer) o).intValue());
        } else if (o instanceof Float) {
            // Float is widened to double because cells store numbers as doubles.
            Float f = ((Float) o).floatValue();
            double d = f;
            cell.setCellValue(d);
        } else if (o instanceof Date) {
            cell.setCellValue((Date) o);
            cell.setCellStyle(dateCellStyle);
        } else if (o instanceof Boolean) {
            cell.setCellValue(((Boolean) o).booleanValue());
        } else if (o instanceof Long) {
            Long l = (Long) o;
            cell.setCellValue(l.longValue());
        } else if (o instanceof JSONArray || o instanceof JSONObject) {
            // don't care
        } else {
            log.warn("skip " + e + " unknown type:" + o.getClass() + " " + o);
        }


        // These overrides run after the generic value above, so a link or a replaced value here
        // wins over what was just written.
        switch (e) {
            case series_name: {
                addHyperLink(cell, b.get(BookElement.series_link));
            }

            break;
            case product_id: {
                // When the book has no product id, the file name stands in as the visible text;
                // either way the cell links to the book's own sheet, e.g. "'2'!A1" for the first
                // book.
                if (!b.has(e))
                    cell.setCellValue(b.getFilename());

                // link to the book's own sheet
                String addr = "'" + sheetName(b) + "'!A1";
                addHyperLink(cell, HyperlinkType.DOCUMENT, addr);
            }
            break;
            case author: {
                addHyperLink(cell, b.get(BookElement.author_link));
            }
            break;
            case title: {
                addHyperLink(cell, b.get(BookElement.info_link));
            }
            break;

            case key: {
                String key = b.getKey();
                cell.setCellValue(key);
            }
            break;
            // A numeric sequence such as "1.5" is stored as the number 1.5; text that does not
            // parse keeps the string value written above.
            case series_sequence:
                if (b.has(e)) {
                    try {
                        Double d = Double.parseDouble(b.get(e));
                        cell.setCellValue(d);
                    } catch (Exception ee) {
                    }
                }
                break;
            case rating_average:
                cell.setCellValue(b.getRatingAverage());
                break;
        }
        // The style may be one of the shared styles, so setting top alignment here affects every
        // cell using it.
        CellStyle sty = cell.getCellStyle();
        if (sty == null) {
            cell.setCellStyle(defaultStyle);
        } else {
            VerticalAlignment test = sty.getVerticalAlignment();
            if (test != VerticalAlignment.TOP) {
                sty.setVerticalAlignment(VerticalAlignment.TOP);

            }
        }

    }

    /**
     * Sheet names are the book's list position plus 2, so the first book gets "2". indexOf finds
     * the first match, so a book listed twice gets a name that is already taken.
     */
    private String sheetName(Book b) {
        return "" + (1 + 1 + data.list.indexOf(b));
    }

    /**
     * Only trimmed values starting with "http" become URL links; anything else leaves the cell
     * without a link.
     */
    private void addHyperLink(Cell cell, String s) {
        s = s.trim();
        if (!s.isEmpty() && s.startsWith("http")) {
            addHyperLink(cell, HyperlinkType.URL, s);

        }

    }

    /**
     * The hyperlink style replaces the cell's current style. If creating or setting the link
     * throws, the failure is logged and the cell keeps its value and style.
     */
    private void addHyperLink(Cell cell, HyperlinkType typ, String s) {
        if (!s.isEmpty()) {
            try {
                Hyperlink link = helper.createHyperlink(typ);
                link.setAddress(s);
                cell.setHyperlink(link);
                cell.setCellStyle(hlink_style);

            } catch (Exception e) {
                log.warn("Unable to set hyperlink " + s);
            }
        }

    }


    /**
     * Entry point: creates a fresh exporter each call, because export closes the workbook and an
     * instance cannot be reused.
     */
    public static void exportToXLS(File dst, List<Book> bookList, IProgressTask task) throws Exception {
        ExportToXSLT exporter = new ExportToXSLT(bookList, task);
        exporter.export(dst);
    }

    /**
     * Sheet order follows the call order: "Books" first, then the per-book sheets named from "2"
     * up, then "Images".
     */
    void export(File dst) throws Exception {
        task.setTask("Exporting to Excel");
        exportBookList();
        exportBookSheets();
        exportImages();
        task.setSubTask("Saving worksheet:\n" + dst.getAbsolutePath());
        try (FileOutputStream outputStream = new FileOutputStream(dst)) {
            workbook.write(outputStream);
        }
        task.setSubTask("Save worksheet:\n" + dst.getAbsolutePath());
        workbook.close();
    }

    /**
     * Row 0 is the header, and each book then gets one row. Element columns come first, followed
     * by one column per file type, so a file type's column index is elems.size() plus its position
     * in fileTypes.
     */
    public void exportBookList() throws Exception {
        task.setSubTask("Creating workbook");
        XSSFSheet sheet = workbook.createSheet("Books");

        // Create row object
        int rowCount = 0;

        CellStyle headerstyle = workbook.createCellStyle();
        headerstyle.setFillForegroundColor(IndexedColors.BLUE1.getIndex());
        headerstyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerstyle.setVerticalAlignment(VerticalAlignment.TOP);

        int columnCount = 0;


        Row header = sheet.createRow(rowCount++);
        for (String h : data.header) {
            if (h == null || h.isEmpty()) {
                log.info("header name empty:" + columnCount);
                assert (false);
            }
            Cell cell = header.createCell(columnCount++);
            cell.setCellValue(h);
            cell.setCellStyle(headerstyle);
        }

        // needUpdate limits how often the progress text is refreshed, so not every book is shown.
        for (Book b : data.list) {
            if (task.needUpdate()) {
                task.setSubTask(b.toString());
            }

            Row row = sheet.createRow(rowCount++);
            columnCount = 0;

            for (BookElement e : data.elems) {
                Cell cell = row.createCell(columnCount++);
                setCell(b, e, cell);
            }

            for (FileType f : data.fileTypes) {
                Cell cell = row.createCell(columnCount++);
                addMediaFile(b, f, cell);

            }

        }

        // Auto-sizing runs over the header count, which is expected to match the element and file
        // type columns together.
        for (int x = 0; x < data.header.size(); x++) {
            sheet.autoSizeColumn(x);
        }

        Object hidden[] = {
                BookElement.series_link, BookElement.info_link, BookElement.language, BookElement.pdf_url,
                BookElement.author_link, BookElement.abridged, BookElement.description, BookElement.region, BookElement.image_url,
                FileType.AAX
        };

        // Converts each hidden item to its column index. With 20 elements and AAX first among the
        // file types, AAX maps to column 20. Items missing from the lists get -1 and are skipped.
        for (Object e : hidden) {
            int i = -1;
            if (e instanceof BookElement) {
                i = data.elems.indexOf(e);
            } else if (e instanceof FileType) {
                int fi = data.fileTypes.indexOf(e);
                if (fi >= 0) i = data.elems.size() + fi;

            }
            if (i >= 0)
                sheet.setColumnHidden(i, true);
        }

    }

    /**
     * Fills the cell only when the media file exists: the file name is shown, with a file URI link
     * to it. Returns whether a file was found.
     */
    private boolean addMediaFile(Book b, FileType f, Cell cell) {
        File file = Audible.instance.getMediaFile(f, b);
        if (file != null && file.exists()) {
            String name = file.getName();
            cell.setCellValue(name);
            addHyperLink(cell, HyperlinkType.FILE, file.toURI().toString());
            // The name is written again after the link is added, so the visible text stays the
            // file name and not the URI.
            cell.setCellValue(name);
            return true;
        }
        return false;
    }

    // Image
    void exportImages() throws Exception {
        double scale = 1.0;
        int rowCount = 0;
        XSSFSheet imageSheet = workbook.createSheet("Images");
        Drawing drawing = imageSheet.createDrawingPatriarch();


        short w = 2000;
        short h = 2000;

        for (Book b : data.list) {
            if (task.needUpdate()) {
                task.setSubTask("Image: " + b.toString());
            }

            if (b.isIgnored()) continue;
            if (Audible.instance.bookFiles.hasFile(FileType.ART, b)) {
                ClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, 0, 5, 10, 15);
                Picture pict = createPicture(b, imageSheet, anchor, scale);

                rowCount++;
            }

        }


    }

    /**
     * Returns null when images are disabled, the book has no art entry, or no image file is found.
     * Otherwise it embeds the bytes in the workbook and draws them at the anchor.
     */
    Picture createPicture(Book b, Sheet sheet, ClientAnchor anchor, double scale) throws Exception {

        if (!enableImages) return null;

        if (!Audible.instance.bookFiles.hasFile(FileType.ART, b)) return null;


        File f = Audible.instance.getImageFileOrNull(b);

        if (f == null) return null;


        if (task.needUpdate()) task.setSubTask("Adding image: " + b.toString());

        byte[] bytes = FileUtils.readFileToByteArray(f);

        // The picture type comes from the file name only: a name ending in ".png" in any case,
        // such as "cover.PNG", is treated as PNG, and every other name as JPEG.
        int picKind = Workbook.PICTURE_TYPE_JPEG;
        if (f.getName().toLowerCase().endsWith(".png")) {
            picKind = Workbook.PICTURE_TYPE_PNG;
        }

        int pictureIdx = workbook.addPicture(bytes, picKind);


        Drawing drawing = sheet.createDrawingPatriarch();
        Picture pict = drawing.createPicture(anchor, pictureIdx);
        // resize() sets the picture to its native size; a second resize shrinks it only when scale
        // is below 1.0, and the callers here pass 1.0.
        pict.resize();

        if (scale < 1.0) {
            pict.resize(scale);
        }
        return pict;
    }

    /**
     * Creates one two-column sheet per book, with element labels in column 0 and values in column
     * 1; the product id links on "Books" point to these sheets. A name that is already taken is
     * logged and that book gets no sheet.
     */
    public void exportBookSheets() throws Exception {
        double scale = 1.0;
        HashMap<String, Book> names = new HashMap<>();
        for (Book b : data.list) {
            String name = sheetName(b);

            if (names.containsKey(name)) {
                Book foo = names.get(name);
                sheetName(foo);
                log.error("duplicate sheet name:" + name);
                continue;
            }
            names.put(name, b);

            XSSFSheet sheet = workbook.createSheet(name);
            // Create row object
            int rowCount = 0;

            for (BookElement e : data.elems) {
                Row row = sheet.createRow(rowCount++);
                Cell cell = row.createCell(0);
                cell.setCellValue(e.displayName());

                cell = row.createCell(1);
                setCell(b, e, cell);
            }
            sheet.autoSizeColumn(0);
            sheet.autoSizeColumn(1);
            // After the element rows comes one blank row, and the picture is anchored from the row
            // after it. With 20 elements, rows 0–19 hold data, row 20 is blank, and the anchor
            // spans rows 21 to 22 in columns 0 to 1.
            if (enableImages) {
                sheet.createRow(rowCount++);
                ClientAnchor anchor = helper.createClientAnchor();
                anchor.setCol1(0);
                anchor.setRow1(rowCount);
                anchor.setCol2(1);
                anchor.setRow2(rowCount + 1);
                createPicture(b, sheet, anchor, scale);
            }
        }
    }


    /**
     * Reopens a saved workbook and touches each sheet's last row number to check that it can be
     * read. The outcome goes to stdout, and errors go to stderr with a stack trace instead of
     * being thrown.
     */
    public static void validateExcelFile(String filePath) {
        try (
                FileInputStream fis = new FileInputStream(filePath);
                OPCPackage pkg = OPCPackage.open(fis)
        ) {
            XSSFWorkbook workbook = new XSSFWorkbook(pkg);
            // Try to access basic workbook properties
            int sheetCount = workbook.getNumberOfSheets();

            // Try to iterate through sheets
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                org.apache.poi.xssf.usermodel.XSSFSheet sheet = workbook.getSheetAt(i);
                sheet.getLastRowNum();
            }

            workbook.close();
            System.out.println("File validation successful");

        } catch (OpenXML4JException e) {
            System.err.println("OpenXML4J Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("Validation Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

   /**
    * Manual check: turns on POI debug logging, then validates books.xlsx from the user's Downloads
    * folder, or a fixed alternative path if that file is missing; it does nothing if neither
    * exists.
    */
   public static void main(String args[]) {
        System.setProperty("org.apache.poi.util.POILogger", "org.apache.poi.util.SystemOutLogger");
        System.setProperty("poi.log.level", "DEBUG");


        String targetFolder = System.getProperty("user.home");
        File userDir = new File(System.getProperty("user.home"));
        File downloads = new File(userDir, "Downloads");
        File test = new File(downloads, "books.xlsx");
        File searchList[] = downloads.listFiles();

        if (!test.exists()) {
            log.info(test.getAbsolutePath());

             test = new File("C:\\Users\\sampleuser\\Downloads\\books.xlsx");
             log.info(test.getAbsolutePath());
        }

       if (test.exists())
            validateExcelFile(test.getAbsolutePath());

    }
}
