/*
 * Converts java.time values to and from text cells. Each subclass fixes a target type, a pattern
 * and a query. Writing formats the value with one shared formatter, and reading parses the same
 * text with that formatter and query, so a written cell reads back unchanged.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ReadConverterContext;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.WriteCellData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQuery;

/**
 * 日期时间转换器：按固定格式写为文本，读取时按同一格式解析
 */
public abstract class BaseDateConverter<T extends TemporalAccessor> implements Converter<T> {

    private final Class<T> type;

    private final DateTimeFormatter formatter;

    /**
     * Picks the concrete type out of the parsed fields; if the pattern lacks a field that type
     * needs, parsing fails.
     */
    private final TemporalQuery<T> query;

    protected BaseDateConverter(Class<T> type, String pattern, TemporalQuery<T> query) {
        this.type = type;
        // Built once per converter, so a bad pattern fails here with IllegalArgumentException, not
        // at the first cell.
        this.formatter = DateTimeFormatter.ofPattern(pattern);
        this.query = query;
    }

    @Override
    public Class<?> supportJavaTypeKey() {
        return type;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        // Cells are declared as text, not as numeric Excel dates.
        return CellDataTypeEnum.STRING;
    }

    @Override
    public T convertToJavaData(ReadConverterContext<?> context) {
        // Cell text that does not match the pattern exactly raises DateTimeParseException.
        return formatter.parse(context.getReadCellData().getStringValue(), query);
    }

    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<T> context) {
        return new WriteCellData<>(formatter.format(context.getValue()));
    }

    /**
     * LocalDateTime转换器（yyyy-MM-dd HH:mm:ss）
     */
    public static class LocalDateTimeConverter extends BaseDateConverter<LocalDateTime> {
        public LocalDateTimeConverter() {
            super(LocalDateTime.class, "yyyy-MM-dd HH:mm:ss", LocalDateTime::from);
        }
    }

    /**
     * LocalDate转换器（yyyy-MM-dd）
     */
    public static class LocalDateConverter extends BaseDateConverter<LocalDate> {
        public LocalDateConverter() {
            super(LocalDate.class, "yyyy-MM-dd", LocalDate::from);
        }
    }

    /**
     * LocalTime转换器（HH:mm:ss）
     */
    public static class LocalTimeConverter extends BaseDateConverter<LocalTime> {
        public LocalTimeConverter() {
            super(LocalTime.class, "HH:mm:ss", LocalTime::from);
        }
    }
}
