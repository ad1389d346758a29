package com.af.v4.system.common.excel.core;

import cn.hutool.core.lang.Console;
import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.exception.ExcelCommonException;
import com.alibaba.excel.exception.ExcelDataConvertException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Excel导入的监听器
 */
public class DefautExcelListener<T> extends AnalysisEventListener<T> implements ExcelListener<T> {

    private final ExcelResult<T> excelResult = new DefautExcelResult<>();

    private final Boolean isValidate;

    private final Map<String,Object> columMap;
    /**
     * 表头集合
     */
    private Map<Integer,String> headMap;

    /**
     * isValidate turns on the row-length check in invoke. columMap maps header text to output key.
     */
    public DefautExcelListener(boolean isValidate, Map<String,Object> columMap){
        this.isValidate = isValidate;
        this.columMap = columMap;
    }

    @Override
    public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext context) {
        this.headMap = headMap;
        Set<String> headList = columMap.keySet();
        for (String value : headMap.values()) {
            // The read stops on any header cell whose text is not a columMap key. columMap keys
            // that never appear in the sheet are allowed.
            if (!headList.contains(value)) throw new ExcelCommonException("表头数据无法匹配");
        }
        Console.log("解析到一条表头数据: {}", headMap.toString());
    }

    @Override
    public void onException(Exception exception, AnalysisContext context) {
        String errMsg = exception.getMessage();
        if(exception instanceof ExcelDataConvertException) {
            ExcelDataConvertException excelDataConvertException = (ExcelDataConvertException) exception;
            Integer rowIndex = excelDataConvertException.getRowIndex();
            Integer columnIndex = excelDataConvertException.getColumnIndex();
            // EasyExcel indexes are zero-based. Adding 1 gives the position a user sees, so
            // rowIndex 4 and columnIndex 2 read as row 5, column 3.
            errMsg = StrUtil.format("第{}行-第{}列-表头{}: 解析异常<br/>", rowIndex+1, columnIndex+1, headMap.get(columnIndex));
        }
        // For any other exception type, such as the ExcelCommonException of invokeHeadMap and
        // invoke, errMsg is that exception's own message. The exception is passed on as the cause.
        excelResult.getErrorList().add(errMsg);
        // 需要抛出异常停止读取，否则会继续执行invoke方法
        throw new ExcelAnalysisException(errMsg, exception);
    }

    /**
     * 重写invoke方法，目的是对其中数据做一些操作
     */
    @Override
    public void invoke(T data, AnalysisContext context) {
        // This cast assumes the reader is built without a head class, so each row arrives as a map
        // from column index to value.
        Map<Integer,Object> map = (Map<Integer,Object>)data;
        // Validation compares cell count with the sheet's header size. The exception goes through
        // onException, which adds its message to the error list.
        if(isValidate && map.size() > headMap.size()){
            throw new ExcelCommonException("表格内容数据长度超出表头长度!");
        }
        Map<String,Object> dataMap = new HashMap<>(map.size());
        // Each cell is keyed by column index. headMap turns the index into header text, and
        // columMap turns that text into the output key. For example, index 0 → "姓名" → "name".
        // A cell in a column without a mapped header has no key and is left out.
        map.forEach((k,v)->{
            Object key = columMap.get(headMap.get(k));
            if (key != null) dataMap.put(key.toString(),v);
        });
        Console.log("解析到一条内容数据: {}", dataMap.toString());
        excelResult.getList().add((T) dataMap);
    }

    /**
     * 所有数据解析完成调用此方法
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        Console.log("所有数据解析完成！");
    }

    /**
     * 获取头节点
     */
    public Map<Integer, String> getHeadMap() {
        return headMap;
    }

    /**
     * 返回处理结果
     */
    @Override
    public ExcelResult<T> getExcelResult() {
        return excelResult;
    }
}
