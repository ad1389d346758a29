/*
 * Exercises the Excel utilities the way a web request would. Each export writes into a
 * MockHttpServletResponse, and the bytes are reopened with POI's HSSFWorkbook to check cell values
 * and styles; imports read the same bytes back. Shared helpers build ordered header maps and a
 * two-row data set whose long id, null name and fixed timestamp reach different conversion paths.
 * The tests cover plain and styled exports, three import forms, saving to a server folder, and
 * template filling with sheet paging, including a concurrent export in the middle of one.
 */
package com.af.v4.system.common.excel.utils;

import com.af.v4.system.common.excel.constant.ExcelConstant;
import com.af.v4.system.common.excel.core.DefautExcelListener;
import com.af.v4.system.common.excel.core.ExcelResult;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ExcelUtil 各项功能测试，按 Web 应用的调用方式进行
 */
class ExcelUtilTest {

    /**
     * Takes alternating title and key arguments, so head("a", "x") maps a to x; an odd count fails
     * with ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> head(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i].toString(), pairs[i + 1]);
        }
        return map;
    }

    /**
     * Keys are c0, c1 and so on rather than the head map's keys. The export assertions still find
     * each value in its column, so row values are placed by order.
     */
    private static Map<String, Object> row(Object... values) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            map.put("c" + i, values[i]);
        }
        return map;
    }

    /**
     * Shared by several tests; its order fixes the column index each title lands in.
     */
    private static final Map<String, Object> HEAD = head("姓名", "name", "编号", "id", "时间", "time");

    /**
     * Row one carries a nineteen-digit id, and row two carries a JSONObject.NULL name and the
     * small id 42.
     */
    private static List<Object> rows() {
        return Arrays.asList(row("张三", 1234567890123456789L, LocalDateTime.of(2024, 1, 2, 3, 4, 5)),
                row(JSONObject.NULL, 42L, LocalDateTime.of(2024, 6, 7, 8, 9, 10)));
    }

    /**
     * Returns the raw workbook bytes written to the response, ready to feed to an import.
     */
    private static byte[] export(List<Object> data, Map<String, Object> headMap) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ExcelUtil.exportExcel(data, headMap, "用户", response);
        return response.getContentAsByteArray();
    }

    private static InputStream in(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    @Test
    void exportExcelWritesAttachmentWithConvertedValues() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ExcelUtil.exportExcel(rows(), HEAD, "用户", response);
        String disposition = response.getHeader("Content-Disposition");
        // The header holds the percent-encoded file name, then an underscore and further text,
        // ending in .xls.
        assertTrue(disposition.startsWith("attachment; filename=%E7%94%A8%E6%88%B7_"), disposition);
        assertTrue(disposition.endsWith(".xls"), disposition);

        Sheet sheet = new HSSFWorkbook(in(response.getContentAsByteArray())).getSheetAt(0);
        assertEquals("姓名", sheet.getRow(0).getCell(0).getStringCellValue());
        // With no style arguments, the header still gets the grey fill.
        assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(), sheet.getRow(0).getCell(0).getCellStyle().getFillForegroundColor());
        Cell bigLong = sheet.getRow(1).getCell(1);
        // The nineteen-digit id comes back as a string cell holding every digit, while 42 on the
        // next row is numeric.
        assertEquals(CellType.STRING, bigLong.getCellType());
        assertEquals("1234567890123456789", bigLong.getStringCellValue());
        assertEquals("2024-01-02 03:04:05", sheet.getRow(1).getCell(2).getStringCellValue());
        assertEquals("--", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals(42, sheet.getRow(2).getCell(1).getNumericCellValue());
    }

    @Test
    void importExcelReadsRowsByColumnIndex() throws Exception {
        // This form returns each row as a map from column index to cell text; the header row is
        // left out, which gives two entries.
        List<Map<Integer, String>> list = ExcelUtil.importExcel(in(export(rows(), HEAD)), HEAD);
        assertEquals(2, list.size());
        assertEquals("张三", list.get(0).get(0));
        assertEquals("1234567890123456789", list.get(0).get(1));
    }

    @Test
    void importExcelWithDefaultListenerKeysRowsAndStopsOnErrors() throws Exception {
        byte[] bytes = export(rows(), HEAD);
        // Rows come back keyed by the mapped names, and the date-time comes back as its formatted
        // text.
        ExcelResult<Map<String, Object>> result = ExcelUtil.importExcel(in(bytes), HEAD, true);
        assertEquals("张三", result.getList().get(0).get("name"));
        assertEquals("2024-06-07 08:09:10", result.getList().get(1).get("time"));

        Map<String, Object> missing = head("姓名", "name", "编号", "id");
        // Reading the three-column file with only two titles fails on the header match, even with
        // the flag false.
        Exception e = assertThrows(RuntimeException.class, () -> ExcelUtil.importExcel(in(bytes), missing, false));
        assertTrue(e.getMessage().contains("表头数据无法匹配"), e.getMessage());

        // Three-value rows exported under two titles give a sheet with an unheaded third data
        // column.
        byte[] wide = export(rows(), missing);
        // With the flag true, that extra column raises the length error.
        e = assertThrows(RuntimeException.class, () -> ExcelUtil.importExcel(in(wide), missing, true));
        assertTrue(e.getMessage().contains("表格内容数据长度超出表头长度!"), e.getMessage());
        // 不校验时，没有表头的单元格不取
        assertEquals(head("name", "张三", "id", "1234567890123456789"), ExcelUtil.importExcel(in(wide), missing, false).getList().get(0));
    }

    @Test
    void importExcelWithCallersListener() throws Exception {
        DefautExcelListener<Map<String, Object>> listener = new DefautExcelListener<>(false, HEAD);
        ExcelResult<Map<String, Object>> result = ExcelUtil.importExcel(in(export(rows(), HEAD)), listener);
        // The caller built the listener, so the result must be that listener's own object.
        assertSame(listener.getExcelResult(), result);
        assertEquals("1234567890123456789", result.getList().get(0).get("id"));
    }

    @Test
    void exportExcelWithStyleAndMarkedCells() throws Exception {
        Map<String, Object> style = new HashMap<>();
        style.put("EXCEL_HEAD_FONT_SIZE", 16);
        style.put("EXCEL_HEAD_ALIGN", "left");
        style.put("EXCEL_HEAD_FONT_COLOR", "blue");
        style.put("EXCEL_HEAD_FULL_COLOR", "light_green");
        HashMap<Integer, List<Integer>> marked = new HashMap<>();
        // Marks row 1, column 0, the first data cell. The call passes no mark colours, yet that
        // cell turns red on yellow, so the utility supplies them.
        marked.put(1, Collections.singletonList(0));
        MockHttpServletResponse response = new MockHttpServletResponse();
        ExcelUtil.exportExcel(rows(), HEAD, "用户", Collections.singletonList(style), true, new ExcelConstant(),
                true, Collections.singletonList(marked), response);

        HSSFWorkbook wb = new HSSFWorkbook(in(response.getContentAsByteArray()));
        Sheet sheet = wb.getSheetAt(0);
        CellStyle headStyle = sheet.getRow(0).getCell(0).getCellStyle();
        // Font settings live in the workbook's font table, so they are read through the style's
        // font index.
        assertEquals(16, wb.getFontAt(headStyle.getFontIndexAsInt()).getFontHeightInPoints());
        assertEquals(HorizontalAlignment.LEFT, headStyle.getAlignment());
        assertEquals(IndexedColors.BLUE.getIndex(), wb.getFontAt(headStyle.getFontIndexAsInt()).getColor());
        assertEquals(IndexedColors.LIGHT_GREEN.getIndex(), headStyle.getFillForegroundColor());
        CellStyle markedStyle = sheet.getRow(1).getCell(0).getCellStyle();
        assertEquals(IndexedColors.RED.getIndex(), wb.getFontAt(markedStyle.getFontIndexAsInt()).getColor());
        assertEquals(IndexedColors.YELLOW.getIndex(), markedStyle.getFillForegroundColor());
        // Only the listed cell changes; its neighbour in the same row has a fill other than
        // yellow.
        assertNotEquals(IndexedColors.YELLOW.getIndex(), sheet.getRow(1).getCell(1).getCellStyle().getFillForegroundColor());

        // An unknown colour name makes the whole export fail with a fixed message.
        style.put("EXCEL_HEAD_FULL_COLOR", "no_such_colour");
        Exception e = assertThrows(RuntimeException.class, () -> ExcelUtil.exportExcel(rows(), HEAD, "用户",
                Collections.singletonList(style), true, new ExcelConstant(), false, null, new MockHttpServletResponse()));
        assertEquals("Excel样式设定异常", e.getMessage());
    }

    @Test
    void exportExcelToServerSavesFileUnderExportFolder() throws Exception {
        // The returned path contains the export folder and the file name plus an underscore; the
        // file stays on disk and is read back by the plain import.
        String path = ExcelUtil.exportExcelToServer(rows(), HEAD, "用户");
        assertTrue(path.contains("/excel/exportfiles/用户_"), path);
        try (InputStream is = new FileInputStream(path)) {
            List<Map<Integer, String>> list = ExcelUtil.importExcel(is, HEAD);
            assertEquals("张三", list.get(0).get(0));
        }
    }

    @Test
    void exportTemplateFillsTemplateAndPagesOverSheets() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ExcelUtil.exportTemplate(Collections.singletonList(head("name", "李四", "age", 30)), "名单", "template.xls", response);
        Sheet sheet = new HSSFWorkbook(in(response.getContentAsByteArray())).getSheetAt(0);
        // Template values land in row 1, below the template's header row, and the number stays
        // numeric.
        assertEquals("李四", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals(30, sheet.getRow(1).getCell(1).getNumericCellValue());

        // An empty list is refused with IllegalArgumentException.
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> ExcelUtil.exportTemplate(new ArrayList<>(), "名单", "template.xls", new MockHttpServletResponse()));
        assertEquals("数据为空", e.getMessage());

        List<Object> many = new ArrayList<>();
        // Worked numbers: 65531 items fill rows 1 to 65530 of sheet 0 with items 0 to 65529, and
        // item 65530 starts at row 1 of sheet 1.
        for (int i = 0; i < 65531; i++) {
            many.add(head("name", "n" + i, "age", i));
        }
        response = new MockHttpServletResponse();
        ExcelUtil.exportTemplate(many, "名单", "template.xls", response);
        HSSFWorkbook wb = new HSSFWorkbook(in(response.getContentAsByteArray()));
        assertEquals("n65529", wb.getSheetAt(0).getRow(65530).getCell(0).getStringCellValue());
        assertEquals("n65530", wb.getSheetAt(1).getRow(1).getCell(0).getStringCellValue());

        // 另一线程同时做一次 .xlsx 导出，不改变本次的分页
        Map<String, Object> wideHead = new LinkedHashMap<>();
        for (int i = 0; i < 256; i++) {
            wideHead.put("h" + i, "f" + i);
        }
        // This response runs a second export on another thread and waits for it at the moment the
        // template export asks for its output stream, so the two runs overlap.
        MockHttpServletResponse racing = new MockHttpServletResponse() {
            @Override
            public ServletOutputStream getOutputStream() {
                CompletableFuture.runAsync(() -> ExcelUtil.exportExcel(rows(), wideHead, "用户", new MockHttpServletResponse())).join();
                return super.getOutputStream();
            }
        };
        ExcelUtil.exportTemplate(many, "名单", "template.xls", racing);
        wb = new HSSFWorkbook(in(racing.getContentAsByteArray()));
        // The paging must match the single-threaded run: item n65530 still opens sheet 1.
        assertEquals("n65530", wb.getSheetAt(1).getRow(1).getCell(0).getStringCellValue());
    }
}
