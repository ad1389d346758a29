/*
 * Runs the export and import utilities end to end against in-memory servlet responses. It writes
 * two rows to a workbook, saves the response bytes to a file and reads that file back in three
 * ways. It then exports again with custom header styles and one marked cell, saves a copy on the
 * server side and fills a template. The head map ties each header title to a row key.
 */
package com.af.v4.system.common.excel.example;

import com.af.v4.system.common.excel.core.DefautExcelListener;
import com.af.v4.system.common.excel.template.ExcelTemplate_Grey;
import com.af.v4.system.common.excel.utils.ExcelUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 示例：按Web应用的方式调用ExcelUtil，MockHttpServletResponse代替Servlet容器的响应
 */
public class ExcelExample {

    public static void main(String[] args) throws Exception {
        // A LinkedHashMap keeps the title-to-key pairs in insertion order.
        Map<String, Object> headMap = new LinkedHashMap<>();
        headMap.put("姓名", "name");
        headMap.put("编号", "id");
        headMap.put("时间", "time");
        List<Object> dataList = new ArrayList<>();
        // The nineteen-digit id is too long for an exact numeric cell; 42 on the next row is not.
        dataList.add(row("张三", 1234567890123456789L, LocalDateTime.now()));
        // A JSONObject.NULL name checks how empty values are written; the tests expect "--" in
        // that cell.
        dataList.add(row(JSONObject.NULL, 42L, LocalDateTime.now()));

        // 导出到响应并保存为文件
        MockHttpServletResponse response = new MockHttpServletResponse();
        ExcelUtil.exportExcel(dataList, headMap, "用户", response);
        System.out.println("exportExcel: " + response.getHeader("Content-Disposition"));
        // The path is relative to the working directory, and Files.write needs the target folder
        // to exist already.
        Path file = Paths.get("target", "example.xls");
        Files.write(file, response.getContentAsByteArray());

        // 三种导入方式读回
        try (InputStream is = new FileInputStream(file.toFile())) {
            System.out.println("importExcel(is, headMap): " + ExcelUtil.importExcel(is, headMap));
        }
        try (InputStream is = new FileInputStream(file.toFile())) {
            System.out.println("importExcel(is, headMap, true): " + ExcelUtil.importExcel(is, headMap, true).getList());
        }
        try (InputStream is = new FileInputStream(file.toFile())) {
            System.out.println("importExcel(is, listener): "
                    + ExcelUtil.importExcel(is, new DefautExcelListener<>(false, headMap)).getList());
        }

        // 自定义表头样式并标记单元格（第1行第0列红字黄底）
        Map<String, Object> style = new HashMap<>();
        // Style values are given as plain names rather than POI enums; the tests show that an
        // unknown colour name makes the export throw.
        style.put("EXCEL_HEAD_FONT_SIZE", 14);
        style.put("EXCEL_HEAD_ALIGN", "left");
        style.put("EXCEL_HEAD_FONT_COLOR", "white");
        style.put("EXCEL_HEAD_FULL_COLOR", "blue");
        HashMap<Integer, List<Integer>> marked = new HashMap<>();
        marked.put(1, Collections.singletonList(0));
        response = new MockHttpServletResponse();
        ExcelUtil.exportExcel(dataList, headMap, "样式", Collections.singletonList(style), true,
                new ExcelTemplate_Grey(), true, Collections.singletonList(marked), response);
        System.out.println("exportExcel(styled): " + response.getHeader("Content-Disposition")
                + ", " + response.getContentAsByteArray().length + " bytes");

        // Prints the path of the saved copy; the tests expect it under an excel/exportfiles
        // folder.
        System.out.println("exportExcelToServer: " + ExcelUtil.exportExcelToServer(dataList, headMap, "用户"));

        // 模板填充
        Map<String, Object> person = new HashMap<>();
        person.put("name", "李四");
        person.put("age", 30);
        response = new MockHttpServletResponse();
        ExcelUtil.exportTemplate(Collections.singletonList(person), "名单", "template.xls", response);
        System.out.println("exportTemplate: " + response.getHeader("Content-Disposition")
                + ", " + response.getContentAsByteArray().length + " bytes");
    }

    /**
     * Builds one row, keyed by the same keys the head map points to, in column order.
     */
    private static Map<String, Object> row(Object name, Long id, LocalDateTime time) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("id", id);
        row.put("time", time);
        return row;
    }
}
