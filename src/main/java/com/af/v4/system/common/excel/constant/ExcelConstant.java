package com.af.v4.system.common.excel.constant;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * Excel表头样式参数
 */
public class ExcelConstant {

    /**
     * 表头字体大小
     */
    public short EXCEL_HEAD_FONT_SIZE;

    /**
     * 表头对齐方式
     */
    public HorizontalAlignment EXCEL_HEAD_ALIGN;

    /**
     * 表头字体颜色
     */
    public short EXCEL_HEAD_FONT_COLOR;

    /**
     * 表头背景色
     */
    public short EXCEL_HEAD_FULL_COLOR;

    /**
     * 表头字体名称
     */
    public String EXCEL_HEAD_FONT_NAME;
}
