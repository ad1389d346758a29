/*
 * Colours chosen cells once they are written. For each cell it looks up the row index in the map.
 * If that row's list holds the column, the cell's style gets a copied font in the set font colour
 * and a solid fill in the set background colour.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;

import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.FillPatternType;

/**
 * 指定单元格着色的写处理器
 */
public class CellColorSheetWriteHandler implements CellWriteHandler {

    /**
     * 行下标（0为表头行） -> 需要着色的列下标集合
     */
    private final HashMap<Integer, List<Integer>> map;

    /**
     * 字体颜色
     */
    private final short fontColor;

    /**
     * 背景色
     */
    private final short fillColor;

    public CellColorSheetWriteHandler(HashMap<Integer, List<Integer>> map, short fontColor, short fillColor) {
        this.map = map;
        this.fontColor = fontColor;
        this.fillColor = fillColor;
    }

    @Override
    public void afterCellDispose(CellWriteHandlerContext context) {
        // Rows missing from the map, and columns not in a row's list, keep their style untouched.
        List<Integer> columns = map.get(context.getRowIndex());
        if (columns == null || !columns.contains(context.getColumnIndex())) {
            return;
        }
        WriteCellStyle style = context.getFirstCellData().getOrCreateStyle();
        // 表头样式的字体对象为共用对象，复制后再修改颜色
        WriteFont font = new WriteFont();
        // The merge carries the existing font settings into the copy, so only the colour changes.
        WriteFont.merge(style.getWriteFont(), font);
        font.setColor(fontColor);
        style.setWriteFont(font);
        style.setFillPatternType(FillPatternType.SOLID_FOREGROUND);
        style.setFillForegroundColor(fillColor);
    }
}
