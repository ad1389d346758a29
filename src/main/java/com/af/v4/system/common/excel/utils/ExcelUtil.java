/*
 * ExcelUtil reads spreadsheets with EasyExcel and writes map-based rows to an HTTP response, to a
 * file beside a classpath resource, or into a classpath template. Each export first calls
 * getExcelType, which picks XLS or XLSX from the row and column counts and stores a per-thread
 * page size. When there are more rows than that page size, branchSheet spreads them over several
 * sheets. Every writer is built through write(), which sets the shared converters, column width
 * and row height, and optionally a header style and a cell-colour handler. assembleHead and
 * assembleData turn map keys and values into EasyExcel's list-of-lists form, so header cells and
 * data cells line up only by map iteration order.
 */
package com.af.v4.system.common.excel.utils;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.resource.ClassPathResource;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.URLUtil;

import com.af.v4.system.common.excel.constant.ExcelConstant;
import com.af.v4.system.common.excel.convert.BaseDateConverter;
import com.af.v4.system.common.excel.convert.CustomStringStringConverter;
import com.af.v4.system.common.excel.convert.ExcelBigNumberConvert;
import com.af.v4.system.common.excel.core.CellColorSheetWriteHandler;
import com.af.v4.system.common.excel.core.DefautExcelListener;
import com.af.v4.system.common.excel.core.ExcelListener;
import com.af.v4.system.common.excel.core.ExcelResult;
import com.af.v4.system.common.excel.template.ExcelTemplate_Grey;
import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.exception.ExcelGenerateException;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.alibaba.excel.write.style.row.SimpleRowHeightStyleStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.json.JSONObject;

public class ExcelUtil {

    /**
     * This is set as a side effect of getExcelType, for the calling thread alone. Every export calls
     * getExcelType before reading it.
     */
    private static final ThreadLocal<Integer> pageMaxSize = new ThreadLocal<>();

    /**
     * XLS is chosen only when there are fewer than 65530 rows and fewer than 256 columns. For
     * example, 70000 rows with 10 columns gives XLSX and a page size of 1048570. The thread-local
     * must be set here before any pageMaxSize.get() call; otherwise get() returns null and
     * unboxing it throws.
     */
    private static String getExcelType(int dataSize, int headSize) {
        String type;
        if (dataSize < 65530 && headSize < 256) {
            type = "XLS";
            pageMaxSize.set(65530);
        } else {
            type = "XLSX";
            pageMaxSize.set(1048570);
        }
        return type;
    }

    /**
     * Writes the rows in slices of pageMaxSize, one slice per sheet, each with sheet index pageNo
     * and the name sheetName followed by pageNo. When writeData is null, the row count comes from
     * fillData.
     */
    private static void branchSheet(String sheetName, ExcelWriter writer, List<List<String>> head,
                                    List<List<Object>> writeData, List<Object> fillData) {
        //循环页数的起始坐标
        int start = 0;
        //数据总量
        int dataSize = writeData == null ? fillData.size() : writeData.size();
        //分页数量计算
        int sheetCount;
        // This is ceiling division. For 70000 rows and a page size of 65530: 70000 / 65530 = 1
        // with a remainder, so there are 2 sheets. The slices are 0..65530 and 65530..70000,
        // because end is clamped to dataSize.
        if (dataSize % pageMaxSize.get() == 0) {
            sheetCount = dataSize / pageMaxSize.get();
        } else {
            sheetCount = dataSize / pageMaxSize.get() + 1;
        }
        //写入数据
        try {
            for (int pageNo = 0; pageNo < sheetCount; pageNo++) {
                //部分数据截取
                int end = (pageNo + 1) * pageMaxSize.get();
                if (end > dataSize) {
                    end = dataSize;
                }
                // A non-null head selects write mode with a header row. A null head selects
                // template fill mode.
                if (head != null) {//带表头写入
                    WriteSheet writeSheet = EasyExcel.writerSheet(pageNo, sheetName + pageNo).head(head).build();
                    if (writeData != null) {
                        writer.write(writeData.subList(start, end), writeSheet);
                    }
                } else {//模板填充没有固定的导出格式
                    // Fill mode addresses sheet index pageNo, so the template itself must already
                    // contain that many sheets.
                    WriteSheet writeSheet = EasyExcel.writerSheet(pageNo, sheetName + pageNo).build();
                    //多列表填充
                    writer.fill(fillData.subList(start, end), writeSheet);
                }
                //循环坐标起始位置更新
                start = end;
            }
        } catch (Exception e) {
            // Any failure inside the loop is replaced by this fixed message, which asks the caller
            // to check the template's sheet count.
            throw new ExcelGenerateException("分页导出错误！如是模板填充导出请确定是否根据文件限制大小提前设置模板页数！");
        }
    }

    /**
     * Builds a unique download name and passes it to FileUtil.setAttachmentResponseHeader. "XLS"
     * gets the legacy spreadsheet MIME type, and any other type gets the OOXML one.
     */
    private static void resetResponse(String sheetName, String type, HttpServletResponse response) {
        String filename = encodingFilename(sheetName,type);
        FileUtil.setAttachmentResponseHeader(response, filename);
        response.setContentType(("XLS".equals(type) ? "application/vnd.ms-excel"
            : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") + ";charset=UTF-8");
    }

    /**
     * Appends "_", a random UUID string and an extension, for example "report" with XLS becomes
     * "report_<uuid>.xls". Any type other than XLSX or XLS gets ".csv".
     */
    private static String encodingFilename(String filename,String type){
        if(type.equals("XLSX")){
            return filename + "_" + IdUtil.fastSimpleUUID()+".xlsx";
        }else if(type.equals("XLS")){
            return filename + "_" + IdUtil.fastSimpleUUID()+".xls";
        }else{
            return filename + "_" + IdUtil.fastSimpleUUID()+".csv";
        }
    }

    // region 导入Excel

    /**
     * 导入Excel
     *
     * @param is   输入流
     * @param headMap 表头映射
     * @param <T>  泛型
     * @return 数据
     */
    public static <T> List<T> importExcel(InputStream is, Map<String,Object> headMap) {
        // Header names come from the keys of headMap only; the values of headMap play no part
        // here. autoCloseStream(false) leaves the input stream open for the caller to close.
        return EasyExcel.read(is).head(assembleHead(headMap)).autoCloseStream(false).sheet().doReadSync();
    }

    /**
     * 导入Excel（使用默认监听器）
     *
     * @param is         输入流
     * @param headMap   表头映射
     * @param isValidate 是否校验数据长度
     * @param <T>        泛型
     * @return 数据
     */
    public static <T> ExcelResult<T> importExcel(InputStream is, Map<String,Object> headMap, boolean isValidate) {
        // The listener rejects any header cell that is not a key of headMap. It re-keys each row
        // by the headMap values and records errors in the result before throwing to stop the read.
        DefautExcelListener<T> listener = new DefautExcelListener<T>(isValidate,headMap);
        // Three date and time converters are registered here, while the custom-listener overload
        // registers only the LocalDateTime one.
        EasyExcel.read(is, listener).sheet()
            .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
            .registerConverter(new BaseDateConverter.LocalDateConverter())
            .registerConverter(new BaseDateConverter.LocalTimeConverter()).doRead();
        return listener.getExcelResult();
    }

    /**
     * 导入Excel（使用自定义监听器）
     *
     * @param is        输入流
     * @param listener  模型读取监听器
     * @param <T>       泛型
     * @return 数据
     */
    public static <T> ExcelResult<T> importExcel(InputStream is, ExcelListener<T> listener) {
        // The returned result is whatever the given listener collected; only the LocalDateTime
        // converter is added.
        EasyExcel.read(is, listener).sheet()
            .registerConverter(new BaseDateConverter.LocalDateTimeConverter()).doRead();
        return listener.getExcelResult();
    }

    //endregion 导入Excel

    // region 导出Excel

    private static ExcelWriterBuilder write(String type, OutputStream os,
                                            ExcelConstant constants, boolean hasStyle, List<Object> style,
                                            boolean hasAppoint, List<Object> appointCell) {
        // autoCloseStream(false) leaves the response or file stream to its owner, so callers
        // finish or close it themselves. ExcelTypeEnum.valueOf needs "XLS" or "XLSX" exactly.
        // Column widths follow the longest content, and header and content rows are given a height
        // of 20.
        ExcelWriterBuilder builder = EasyExcel.write(os)
                .autoCloseStream(false)
                .registerConverter(new ExcelBigNumberConvert())
                .registerConverter(new CustomStringStringConverter())
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .excelType(ExcelTypeEnum.valueOf(type))
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                .registerWriteHandler(new SimpleRowHeightStyleStrategy((short) 20, (short) 20));
        //写入样式
        if (hasStyle) {
            // exportStyle may overwrite fields of the passed constants object before it builds the
            // header style.
            HorizontalCellStyleStrategy horizontalCellStyleStrategy = exportStyle(style, constants);
            builder.registerWriteHandler(horizontalCellStyleStrategy);
        }
        //特定单元格样式
        if (hasAppoint) {
            // The first element of appointCell must be a HashMap<Integer, List<Integer>>; anything
            // else fails the cast. That map is given to CellColorSheetWriteHandler together with
            // the red and yellow colour indexes.
            HashMap<Integer, List<Integer>> map = (HashMap<Integer, List<Integer>>) appointCell.get(0);
            CellColorSheetWriteHandler writeHandler = new CellColorSheetWriteHandler(map, IndexedColors.RED.index, IndexedColors.YELLOW.index);
            builder.registerWriteHandler(writeHandler);
        }
        return builder;
    }

    /**
     * When styleList is non-null, its first element must be a map holding the four EXCEL_HEAD_*
     * keys. The values are upper-cased and parsed into POI enums, for example "center" becomes
     * HorizontalAlignment.CENTER and "red" becomes the index of IndexedColors.RED. They are
     * written into the passed constants object, so it stays changed after this call. Any failure,
     * such as a missing key, a bad name or null constants, becomes this RuntimeException.
     */
    private static HorizontalCellStyleStrategy exportStyle(List<Object> styleList, ExcelConstant constants) {
        try {
            if (styleList != null) {
                Map<String, Object> styleMap = (Map<String, Object>) styleList.get(0);
                short head_font_size = Short.parseShort(styleMap.get("EXCEL_HEAD_FONT_SIZE").toString());
                String head_align = styleMap.get("EXCEL_HEAD_ALIGN").toString().toUpperCase();
                String head_font_color = styleMap.get("EXCEL_HEAD_FONT_COLOR").toString().toUpperCase();
                String head_full_color = styleMap.get("EXCEL_HEAD_FULL_COLOR").toString().toUpperCase();
                constants.EXCEL_HEAD_FONT_SIZE = head_font_size;
                constants.EXCEL_HEAD_ALIGN = HorizontalAlignment.valueOf(head_align);
                constants.EXCEL_HEAD_FONT_COLOR = IndexedColors.valueOf(head_font_color).getIndex();
                constants.EXCEL_HEAD_FULL_COLOR = IndexedColors.valueOf(head_full_color).getIndex();
            }
            // 头的策略
            WriteCellStyle headWriteCellStyle = new WriteCellStyle();
            // 字体策略
            WriteFont headFont = new WriteFont();
            headFont.setColor(constants.EXCEL_HEAD_FONT_COLOR);
            headFont.setFontName(constants.EXCEL_HEAD_FONT_NAME);
            headFont.setFontHeightInPoints(constants.EXCEL_HEAD_FONT_SIZE);
            headWriteCellStyle.setWriteFont(headFont);
            // 对齐方式
            headWriteCellStyle.setHorizontalAlignment(constants.EXCEL_HEAD_ALIGN);
            // 背景色
            headWriteCellStyle.setFillForegroundColor(constants.EXCEL_HEAD_FULL_COLOR);
            // Header text shrinks to fit its cell instead of overflowing.
            headWriteCellStyle.setShrinkToFit(true);
            //内容策略
            List<WriteCellStyle> cellStyleList = new ArrayList<>();
            // An empty content style list is passed, so only the header row gets a style from this
            // strategy.
            return new HorizontalCellStyleStrategy(headWriteCellStyle, cellStyleList);
        } catch (Exception e) {
            throw new RuntimeException("Excel样式设定异常");
        }
    }

    /**
     * 简单导出excel
     *
     * @param dataList  数据列表
     * @param headMap  表头映射
     * @param sheetName 导出文件名称
     * @param response  响应体
     */
    public static void exportExcel(List<Object> dataList, Map<String,Object> headMap, String sheetName, HttpServletResponse response) {
        // A plain export uses the ExcelTemplate_Grey header defaults, with no style overrides and
        // no appointed cells.
        exportExcel(dataList, headMap, sheetName, null, true, new ExcelTemplate_Grey(), false, null, response);
    }

    public static void exportExcel(List<Object> dataList, Map<String,Object> headMap, String sheetName,
                                   List<Object> style, boolean hasStyle, ExcelConstant constant,
                                   boolean hasAppoint, List<Object> appointCell, HttpServletResponse response) {
        try {
            // getExcelType must run before pageMaxSize is read below. The response headers are set
            // before the output stream is taken and written to.
            String type = getExcelType(dataList.size(), headMap.size());
            resetResponse(sheetName, type, response);
            ServletOutputStream os = response.getOutputStream();
            List<List<String>> head = assembleHead(headMap);
            List<List<Object>> data = assembleData(dataList);
            //分页筛选
            int dataSize = dataList.size();
            // Above one sheet's limit, an explicit writer splits the rows across sheets and
            // finish() completes the file. Otherwise doWrite writes a single sheet and finishes
            // it. Only IOException is wrapped here; other exceptions propagate unchanged.
            if (dataSize > pageMaxSize.get()) {
                ExcelWriter writer = write(type, os, constant, hasStyle, style, hasAppoint, appointCell).build();
                branchSheet(sheetName, writer, head, data, null);
                writer.finish();
            } else {
                ExcelWriterBuilder builder = write(type, os, constant, hasStyle, style, hasAppoint, appointCell);
                //sheet-表格，head-列表头，doWrite-数据load
                builder.sheet(sheetName).head(head).doWrite(data);
            }
        } catch (IOException e) {
            throw new RuntimeException("导出Excel异常！");
        }
    }

    /**
     * 导出Excel并保存到服务器
     *
     * @param dataList  数据列表
     * @param headMap  表头映射
     * @param sheetName 文件名称
     * @return 成功保存到服务器上的文件路径
     */
    public static String exportExcelToServer(List<Object> dataList, Map<String,Object> headMap, String sheetName,
                                             List<Object> style, boolean hasStyle, ExcelConstant constant, boolean hasAppoint, List<Object> appointCell) {
        try {
            String type = getExcelType(dataList.size(), headMap.size());
            // sheetName is replaced by the unique file name, so the sheets carry that name too.
            // For example, "report" with XLS becomes "report_<uuid>.xls", and in the paged case
            // the sheets are "report_<uuid>.xls0", "report_<uuid>.xls1", and so on.
            sheetName = encodingFilename(sheetName,type);
            String filepath = getFilePath(sheetName);
            List<List<String>> head = assembleHead(headMap);
            List<List<Object>> data = assembleData(dataList);
            // The file stream is closed by try-with-resources, because write() disables automatic
            // closing.
            try (FileOutputStream fos = new FileOutputStream(filepath)) {
                //分页筛选
                int dataSize = dataList.size();
                if (dataSize > pageMaxSize.get()) {
                    ExcelWriter writer = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell).build();
                    branchSheet(sheetName, writer, head, data, null);
                    writer.finish();
                } else {
                    ExcelWriterBuilder builder = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell);
                    builder.sheet(sheetName).head(head).doWrite(data);
                }
            }
            return filepath;
        } catch (Exception e) {
            // Every failure, including style and path errors, surfaces as this one message.
            throw new RuntimeException("创建Excel异常！");
        }
    }

    /**
     * 导出Excel并保存到服务器
     *
     * @param dataList  数据列表
     * @param headMap  表头映射
     * @param sheetName 文件名称
     * @return 成功保存到服务器上的文件路径
     */
    public static String exportExcelToServer(List<Object> dataList, Map<String,Object> headMap, String sheetName) {
        // The null constants are never read here, because hasStyle is false and exportStyle is
        // skipped.
        return exportExcelToServer(dataList, headMap, sheetName, null, false, null, false, null);
    }
    //endregion 导出Excel

    //region 导出Excel模板

    /**
     * 导出Excel模板
     *
     * @param data     数据集合
     * @param fileName 文件名称
     * @param templatePath 模板地址（相对resources的相对路径）
     * @param response 响应体
     */
    public static void exportTemplate(List<Object> data, String fileName, String templatePath, HttpServletResponse response) {
        try {
            // CollUtil.isEmpty is also true for null. This IllegalArgumentException is not caught
            // below, since only IOException is wrapped.
            if (CollUtil.isEmpty(data)) {
                throw new IllegalArgumentException("数据为空");
            }
            // The fixed arguments always select XLS with a page size of 65530, whatever the size
            // of the data.
            String type = getExcelType(1, 1);
            resetResponse(fileName,type,response);
            ServletOutputStream os = response.getOutputStream();
            // 获取模板全路径
            ClassPathResource templateResource = new ClassPathResource(templatePath);
            ExcelWriter writer;
            // The writer reads the whole template while it is built, so the stream is closed here.
            try (InputStream template = templateResource.getStream()) {
                // Template writers get no header style and no cell colouring, so constants can be
                // null.
                writer = write(type, os, null,false,null,false,null)
                    .withTemplate(template).build();
            }
            //循环、分页
            int dataSize = data.size();
            // More than 65530 items are filled across sheets named fileName followed by the page
            // number. The template must already contain enough sheets for this.
            if (dataSize > pageMaxSize.get()) {
                branchSheet(fileName, writer, null, null, data);
            } else {
                // A writer sheet with no index or name set is used for a single-page fill.
                WriteSheet writeSheet = EasyExcel.writerSheet().build();
                writer.fill(data, writeSheet);
            }
            writer.finish();
        } catch (IOException e) {
            throw new RuntimeException("导出Excel异常");
        }
    }
    //endregion 导出Excel模板

    //region 辅助方法

    private static List<List<String>> assembleHead(Map<String,Object> headMap) {
        // Each key becomes a one-cell header column, in the key iteration order of headMap. For
        // example, a LinkedHashMap {"姓名":"name","年龄":"age"} gives [["姓名"],["年龄"]].
        List<List<String>> list = new ArrayList<>();
        headMap.keySet().forEach(key -> {
            List<String> heads = new ArrayList<>();
            heads.add(key);
            list.add(heads);
        });
        return list;
    }

    /**
     * Each item must be a Map, and its values in iteration order become one row. Cells match the
     * header only by position, so each row map must iterate in the same order as the headMap keys;
     * a row with an extra or missing key shifts its later cells.
     */
    private static List<List<Object>> assembleData(List<Object> dataList) {
        List<List<Object>> lists = new ArrayList<>(dataList.size());
        dataList.forEach(item -> {
            Map<String, Object> map = (Map<String, Object>) item;
            Collection<Object> values = map.values();
            List<Object> data = new ArrayList<>();
            values.forEach(v -> {
                // JSONObject.NULL is written as "--". A plain Java null is left as it is.
                if(JSONObject.NULL == v) v = "--";
                data.add(v);
            });
            lists.add(data);
        });
        return lists;
    }

    /**
     * A null name falls back to a random UUID with ".xlsx". The target folder is
     * excel/exportfiles/ inside the decoded directory that holds the classpath resource
     * systemConfig.json. For example, "/app/classes/systemConfig.json" gives
     * "/app/classes/excel/exportfiles/report_<uuid>.xls", and any missing parent folders are
     * created.
     */
    private static String getFilePath(String name) {
        String excelFileName = name == null ? UUID.randomUUID() + ".xlsx" : name;
        //规划excel文件的路径
        String path = URLUtil.getDecodedPath(ExcelUtil.class.getClassLoader().getResource("systemConfig.json"));
        String rootPath = path.split("systemConfig.json")[0];
        String filePath = rootPath + "excel/exportfiles/" + excelFileName;

        File file = new File(filePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return filePath;
    }

    //endregion 辅助方法

}
