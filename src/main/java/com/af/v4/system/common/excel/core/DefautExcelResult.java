/*
 * Holds imported rows and error messages in two lists. The getters return the same list objects,
 * so anything added through them becomes part of the result.
 */
package com.af.v4.system.common.excel.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认的Excel导入结果
 */
public class DefautExcelResult<T> implements ExcelResult<T> {

    /**
     * 数据集合
     */
    private final List<T> list = new ArrayList<>();

    /**
     * 错误信息集合
     */
    private final List<String> errorList = new ArrayList<>();

    @Override
    public List<T> getList() {
        return list;
    }

    @Override
    public List<String> getErrorList() {
        return errorList;
    }
}
