/*
 * Maven goal "mp" generates MyBatis-Plus data-access code for tables typed at the console and
 * writes it into a sibling module of the current project. execute derives that module's path from
 * basedir, prompts for the table names and logs the settings with the password masked. It then
 * drives FastAutoGenerator through data-source, global, package, strategy and template
 * configuration before calling execute. Column types pass through YmblMySqlTypeConvert, entity
 * files come from a classpath Freemarker template, and controllers are not generated.
 */
package com.lorvato.mybatisplus;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.generator.FastAutoGenerator;
import com.baomidou.mybatisplus.generator.config.DataSourceConfig;
import com.baomidou.mybatisplus.generator.config.OutputFile;
import com.baomidou.mybatisplus.generator.config.TemplateType;
import com.baomidou.mybatisplus.generator.config.rules.DateType;
import com.baomidou.mybatisplus.generator.engine.FreemarkerTemplateEngine;
import com.lorvato.common.ConsoleUtil;

import java.io.File;
import java.util.Collections;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * @description mybatis plus generator mojo
 **/
@Mojo(name = "mp")
public class MpGeneratorMojo extends AbstractMojo {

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
     * 作者
     */
    @Parameter(name = "author", defaultValue = "ymbl_maven_plugin")
    private String author;
    /**
     * 父模块基础路径
     */
    @Parameter(defaultValue = "${basedir}")
    private String basedir;
    /**
     * dao 父包名
     */
    @Parameter(name = "daoPackageName", required = true)
    private String daoPackageName;
    /**
     * dao 模块名称
     */
    @Parameter(name = "daoModuleName", required = true)
    private String daoModuleName;
    /**
     * 表名前缀
     */
    @Parameter(name = "tablePrefix", defaultValue = "")
    private String tablePrefix = StrUtil.EMPTY;
    /**
     * 是否覆盖代码文件
     */
    @Parameter(name = "isFileOverride", defaultValue = "false")
    private String isFileOverride;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        String fileSeparator = File.separator;
        // getParent(basedir, 1) goes one directory up, so with basedir /work/app/web and
        // daoModuleName app-dao the output goes to /work/app/app-dao; the dao module must sit
        // beside the current module.
        String daoModulePath = FileUtil.getParent(basedir, 1) + fileSeparator + daoModuleName;
        // The pattern ".*" accepts any token, so the prompt never repeats. The answer is later
        // split on ';', so user;order names two tables.
        String tables = ConsoleUtil.getInput("请输入要生成的表名（多个以 ; 号分隔）", ".*");
        // Every parameter is printed as given except the password, which is replaced by a fixed
        // mask.
        getLog().info(StrUtil.format("参数信息： dbUrl={}, dbUserName={}, dbPassword={}, author={}, basedir = {}, daoPackageName={}, daoModulePath={}",
                dbUrl, dbUserName, "******", author, basedir, daoPackageName, daoModulePath));
        // The custom converter makes tinyint(1) columns Integer properties, while other column
        // types keep the MySqlTypeConvert rules.
        FastAutoGenerator.create(new DataSourceConfig.Builder(dbUrl, dbUserName, dbPassword)
                .typeConvert(new YmblMySqlTypeConvert())
        ).globalConfig(builder -> {
            // Java sources go to <daoModulePath>/src/main/java. ONLY_DATE maps date columns to
            // java.util.Date, and the output folder is not opened afterwards.
            builder.author(author)
                    .dateType(DateType.ONLY_DATE)
                    .disableOpenDir()
                    .outputDir(daoModulePath + fileSeparator + "src" + fileSeparator + "main" + fileSeparator + "java");
            // isFileOverride is a String, so existing files are overwritten only when it parses as
            // true (any case of "true"). Any other value, such as "yes", leaves existing files
            // untouched.
            if (Boolean.parseBoolean(isFileOverride)) {
                builder.fileOverride();
            }
        }).packageConfig(builder -> builder
                .parent(daoPackageName)
                .moduleName("dao")
                .service("repository")
                .serviceImpl("repository.impl")
                .pathInfo(Collections.singletonMap(OutputFile.mapperXml, daoModulePath
                        + fileSeparator + "src" + fileSeparator + "main" + fileSeparator + "resources"
                        + fileSeparator + "mapper"))
        ).strategyConfig(builder -> builder
                .addInclude(StrUtil.split(tables, ";"))
                .addTablePrefix(tablePrefix)
                .entityBuilder()
                .enableLombok()
                .logicDeleteColumnName("is_del")
                .logicDeletePropertyName("isDel")
                .enableTableFieldAnnotation()
                .formatFileName("%sDO")
                .enableColumnConstant()
                .serviceBuilder()
                .formatServiceFileName("%sDAO")
                .formatServiceImplFileName("%sDAOImpl")
        ).templateEngine(new FreemarkerTemplateEngine())
                .templateConfig(builder -> builder.disable(TemplateType.CONTROLLER)
                        .entity("/template/entity.java"))
                .execute();
    }
}
