/*
 * The constructor sets the inherited header-style fields to one preset: 12-point, centred, black
 * 宋体 text on a 25 percent grey fill, given as POI indexed colour numbers.
 */
package com.af.v4.system.common.excel.template;

import com.af.v4.system.common.excel.constant.ExcelConstant;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * 灰色表头样式模板
 */
public class ExcelTemplate_Grey extends ExcelConstant {

    public ExcelTemplate_Grey() {
        EXCEL_HEAD_FONT_SIZE = 12;
        EXCEL_HEAD_ALIGN = HorizontalAlignment.CENTER;
        EXCEL_HEAD_FONT_COLOR = IndexedColors.BLACK.getIndex();
        EXCEL_HEAD_FULL_COLOR = IndexedColors.GREY_25_PERCENT.getIndex();
        EXCEL_HEAD_FONT_NAME = "宋体";
    }
}
