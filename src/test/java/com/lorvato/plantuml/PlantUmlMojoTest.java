/*
 * Runs the plantuml mojo against a real database and reads its output back from the system
 * clipboard, so it needs a display as well as YMBL_TEST_DB_URL. createTables builds two tables in
 * the connection's own schema and a second uml_user in ymbl_test2. render sets the connection and
 * an optional prefix by reflection. The tests check the clipboard text and what was printed to
 * System.out.
 */
package com.lorvato.plantuml;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.swing.clipboard.ClipboardUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.db.Db;
import cn.hutool.db.ds.simple.SimpleDataSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * @description plantuml 目标：读取 MariaDB 中测试建的表，结果从剪贴板读回（需要 X 显示）
 **/
class PlantUmlMojoTest {

    /**
     * 测试库的 JDBC 链接，由 README 的测试命令设置
     */
    private static final String DB_URL = System.getenv("YMBL_TEST_DB_URL");

    @BeforeAll
    static void createTables() throws Exception {
        // When no URL is set, every test in the class is skipped.
        Assumptions.assumeTrue(DB_URL != null, "YMBL_TEST_DB_URL is not set");
        Db db = Db.use(new SimpleDataSource(DB_URL, "ymbl", "ymbl"));
        db.execute("DROP TABLE IF EXISTS uml_user, uml_order");
        db.execute("CREATE TABLE uml_user (id BIGINT PRIMARY KEY COMMENT '主键', name VARCHAR(20) COMMENT '姓名')"
                + " COMMENT '用户'");
        db.execute("CREATE TABLE uml_order (id BIGINT PRIMARY KEY, user_id BIGINT COMMENT '用户') COMMENT '订单'");
        // This table has the same name as uml_user in the default schema, so the output is
        // expected to hold two uml_user entities. The database user must be able to write to
        // ymbl_test2.
        db.execute("DROP TABLE IF EXISTS ymbl_test2.uml_user");
        db.execute("CREATE TABLE ymbl_test2.uml_user (id BIGINT PRIMARY KEY, org_id BIGINT COMMENT '机构') COMMENT '用户'");
    }

    /**
     * 按 Maven 的配置方式运行 mojo，返回剪贴板内容
     *
     * @param tablePrefix 表名前缀，null 表示未配置
     * @return 剪贴板内容
     */
    private static String render(String tablePrefix) throws Exception {
        PlantUmlMojo mojo = new PlantUmlMojo();
        ReflectUtil.setFieldValue(mojo, "dbUrl", DB_URL);
        ReflectUtil.setFieldValue(mojo, "dbUserName", "ymbl");
        ReflectUtil.setFieldValue(mojo, "dbPassword", "ymbl");
        if (tablePrefix != null) {
            ReflectUtil.setFieldValue(mojo, "tablePrefix", tablePrefix);
        }
        // execute leaves its PlantUML text on the clipboard, and ClipboardUtil.getStr reads it
        // back.
        mojo.execute();
        return ClipboardUtil.getStr();
    }

    @Test
    void copiesEntitiesAndPrintsIdReferences() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        String uml;
        try {
            uml = render("uml_");
        } finally {
            System.setOut(out);
        }
        assertTrue(uml.startsWith("@startuml\n") && uml.endsWith("@enduml\n"), uml);
        // Each column is written as "name : comment", and the entity title is the table name
        // followed by its comment.
        assertTrue(uml.contains("entity \"uml_user用户\" {\n    id : 主键\n    name : 姓名\n}\n"), uml);
        // uml_order's id has no comment, so nothing follows its colon.
        assertTrue(uml.contains("entity \"uml_order订单\" {\n    id : \n    user_id : 用户\n}\n"), uml);
        assertTrue(uml.contains("entity \"uml_user用户\" {\n    id : \n    org_id : 机构\n}\n"), uml);
        // user_id is printed to stdout as the table title, "::", and the column name, while the id
        // columns are not expected there.
        assertTrue(printed.toString("UTF-8").contains("uml_order订单::user_id\n"), printed.toString("UTF-8"));
    }

    @Test
    void tablePrefixSelectsTables() throws Exception {
        // Prefix "uml_o" keeps uml_order and drops both uml_user tables, so the prefix filters
        // tables by name start.
        String uml = render("uml_o");
        assertTrue(uml.contains("entity \"uml_order订单\""), uml);
        assertFalse(uml.contains("uml_user"), uml);
        // With null, no filter applies and both tables appear.
        uml = render(null);
        assertTrue(uml.contains("entity \"uml_order订单\"") && uml.contains("entity \"uml_user用户\""), uml);
    }
}
