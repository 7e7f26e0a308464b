package com.lorvato.plantuml;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 表信息
 **/
public class TableInfo {

    /**
     * 所属库
     */
    private final String tableSchema;
    /**
     * 表名
     */
    private final String tableName;
    /**
     * 表注释
     */
    private final String tableComment;
    /**
     * 表字段
     */
    private List<ColumnInfo> columnInfos = new ArrayList<>();

    /**
     * @param tableSchema  所属库
     * @param tableName    表名
     * @param tableComment 表注释
     */
    public TableInfo(String tableSchema, String tableName, String tableComment) {
        this.tableSchema = tableSchema;
        this.tableName = tableName;
        this.tableComment = tableComment;
    }

    /**
     * @return 所属库
     */
    public String getTableSchema() {
        return tableSchema;
    }

    /**
     * @return 表名
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return 表注释
     */
    public String getTableComment() {
        return tableComment;
    }

    /**
     * @return 表字段
     */
    public List<ColumnInfo> getColumnInfos() {
        return columnInfos;
    }

    /**
     * @param columnInfos 表字段
     */
    public void setColumnInfos(List<ColumnInfo> columnInfos) {
        this.columnInfos = columnInfos;
    }
}
