package com.lorvato.plantuml;

/**
 * @description 表字段信息
 **/
public class ColumnInfo {

    /**
     * 字段名
     */
    private final String columnName;
    /**
     * 字段注释
     */
    private final String columnComment;

    /**
     * @param columnName    字段名
     * @param columnComment 字段注释
     */
    public ColumnInfo(String columnName, String columnComment) {
        this.columnName = columnName;
        this.columnComment = columnComment;
    }

    /**
     * @return 字段名
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * @return 字段注释
     */
    public String getColumnComment() {
        return columnComment;
    }
}
