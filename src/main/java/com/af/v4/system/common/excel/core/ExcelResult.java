package com.af.v4.system.common.excel.core;

import java.util.List;

/**
 * Excel导入结果
 */
public interface ExcelResult<T> {

    /**
     * 导入的数据集合
     */
    List<T> getList();

    /**
     * 导入过程中的错误信息
     */
    List<String> getErrorList();
}
