/*
 * Writes Long values without losing digits: values of up to fifteen digits become numeric cells,
 * and longer ones become text.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.metadata.data.WriteCellData;

import java.math.BigDecimal;

/**
 * 长整型转换器：Excel只保留15位有效数字，超过15位的写为文本
 */
public class ExcelBigNumberConvert implements Converter<Long> {

    /**
     * Excel能完整保存的最大15位数
     */
    private static final long MAX_NUMBER = 999_999_999_999_999L;

    @Override
    public Class<?> supportJavaTypeKey() {
        return Long.class;
    }

    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<Long> context) {
        Long value = context.getValue();
        // Example: 1234567890123456789 has nineteen digits and exceeds the bound, so it is written
        // as that digit string; 42 stays a number. The bound is checked on both sides, so
        // negatives go by magnitude.
        if (value > MAX_NUMBER || value < -MAX_NUMBER) {
            return new WriteCellData<>(value.toString());
        }
        return new WriteCellData<>(BigDecimal.valueOf(value));
    }
}
