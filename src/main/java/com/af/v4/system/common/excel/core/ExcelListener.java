package com.af.v4.system.common.excel.core;

import com.alibaba.excel.read.listener.ReadListener;

/**
 * Excel导入的监听器接口
 */
public interface ExcelListener<T> extends ReadListener<T> {

    /**
     * 返回处理结果
     */
    ExcelResult<T> getExcelResult();
}
