/*
 * Maven goal "plantuml" reads table and column metadata from INFORMATION_SCHEMA through a Hutool
 * JDBC session. It renders that metadata with template/plantuml.ftl from the classpath and puts
 * the text on the system clipboard. Only tables whose name starts with tablePrefix are kept, and
 * each one then gets its columns through a separate query. Finally it prints to standard output
 * every column whose name ends in _id, together with its table.
 */
package com.lorvato.plantuml;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.swing.clipboard.ClipboardUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Entity;
import cn.hutool.db.Session;
import cn.hutool.db.ds.simple.SimpleDataSource;
import cn.hutool.extra.template.Template;
import cn.hutool.extra.template.TemplateConfig;
import cn.hutool.extra.template.TemplateEngine;
import cn.hutool.extra.template.TemplateUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * @description 生成 plantuml 代码
 **/
@Mojo(name = "plantuml")
public class PlantUmlMojo extends AbstractMojo {

    /**
     * 数据库链接
     */
    @Parameter(name = "dbUrl", required = true)
    private String dbUrl;
    /**
     * 数据库用户名
     */
    @Parameter(name = "dbUserName", required = true)
    private String dbUserName;
    /**
     * 数据库密码
     */
    @Parameter(name = "dbPassword", required = true)
    private String dbPassword;
    /**
     * 表名前缀
     */
    @Parameter(name = "tablePrefix", defaultValue = "")
    private String tablePrefix = StrUtil.EMPTY;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        DataSource dataSource = new SimpleDataSource(dbUrl, dbUserName, dbPassword);
        Session session = Session.create(dataSource);
        List<Entity> tableEntityList;
        try {
            // findAll with only a table name has no conditions, so it returns tables of every
            // schema the account can see. If this query fails, the error is logged and the goal
            // ends without producing anything.
            tableEntityList = session.findAll("INFORMATION_SCHEMA.TABLES");
        } catch (SQLException e) {
            this.getLog().error("查询表数据失败", e);
            return;
        }
        // Rows become TableInfo values before filtering, so with prefix t_ the table t_user is
        // kept and user is dropped.
        List<TableInfo> tableInfoList = tableEntityList.stream()
                .map(it -> new TableInfo(it.getStr("TABLE_SCHEMA"), it.getStr("TABLE_NAME"), it.getStr("TABLE_COMMENT")))
                .filter(table -> StrUtil.startWith(table.getTableName(), tablePrefix))
                .collect(Collectors.toList());
        for (TableInfo tableInfo : tableInfoList) {
            try {
                // Columns are looked up by schema and table name; a failure is logged and the loop
                // moves on to the next table.
                tableInfo.setColumnInfos(session.findAll(Entity.create("INFORMATION_SCHEMA.COLUMNS")
                                .set("table_schema", tableInfo.getTableSchema()).set("table_name", tableInfo.getTableName()))
                        .stream()
                        .map(it -> new ColumnInfo(it.getStr("COLUMN_NAME"), it.getStr("COLUMN_COMMENT")))
                        .collect(Collectors.toList()));
            } catch (SQLException e) {
                this.getLog().error("查询表字段失败", e);
            }
        }
        // Templates are resolved on the classpath under the template folder, so plantuml.ftl must
        // be packaged with the plugin.
        TemplateEngine engine = TemplateUtil.createEngine(new TemplateConfig("template", TemplateConfig.ResourceMode
                .CLASSPATH));
        Template template = engine.getTemplate("plantuml.ftl");
        // The template sees the filtered table list, with columns attached, under the key tables.
        Map<String, List<TableInfo>> tables = MapUtil.builder("tables", tableInfoList).build();
        // The output goes to the clipboard rather than a file, so the goal needs an environment
        // where the AWT system clipboard is available.
        ClipboardUtil.setStr(template.render(tables));
        // Table name and comment are joined with no separator: table order_item with comment Items
        // and column order_id prints order_itemItems::order_id.
        tableInfoList.forEach(it -> it.getColumnInfos().stream()
                .filter(columnInfo -> StrUtil.endWith(columnInfo.getColumnName(), "_id"))
                .forEach(columnInfo -> System.out.println(it.getTableName() + it.getTableComment() + "::" + columnInfo.getColumnName())));
    }
}
