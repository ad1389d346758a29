/*
 * Sets a Content-Disposition attachment header whose filename and filename* parameters carry the
 * same percent-encoded name, so non-ASCII names survive in the header.
 */
package com.af.v4.system.common.excel.utils;

import cn.hutool.core.util.URLUtil;

import javax.servlet.http.HttpServletResponse;

/**
 * 文件处理工具
 */
public class FileUtil {

    /**
     * 设置附件下载的响应头，文件名按UTF-8百分号编码，中文名称不乱码
     *
     * @param response 响应体
     * @param fileName 文件名称
     */
    public static void setAttachmentResponseHeader(HttpServletResponse response, String fileName) {
        String encoded = URLUtil.encodeAll(fileName);
        response.setHeader("Content-Disposition", "attachment; filename=" + encoded + ";filename*=utf-8''" + encoded);
    }
}
