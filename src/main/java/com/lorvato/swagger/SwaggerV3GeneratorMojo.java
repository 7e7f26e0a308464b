/*
 * Maven goal that edits Java sources under the project base directory in place, turning Javadoc
 * descriptions into Swagger v3 annotations. execute runs an API pass and then a model pass; each
 * pass scans the directory tree for files by name suffix and parses them with JavaParser. The API
 * pass adds @Tag to the class and @Operation to methods, and the model pass adds @Schema to
 * fields. Each parsed unit is printed before and after its edits and written back only if the text
 * differs. descriptionSet persists across the model pass so repeated class descriptions can be
 * reported.
 */
package com.lorvato.swagger;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithName;
import com.github.javaparser.javadoc.Javadoc;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Exposed as the goal "swagger-v3"; it declares no default phase, so a build must bind or invoke
 * it explicitly.
 */
@Mojo(name = "swagger-v3")
public class SwaggerV3GeneratorMojo extends AbstractMojo {

    private static final List<String> API_DEFAULT_IMPORTS = Lists.newArrayList("io.swagger.v3.oas.annotations.tags.Tag", "io.swagger.v3.oas.annotations.Operation");

    private static final List<String> MODEL_FIELD_DEFAULT_IMPORTS = Lists.newArrayList("io.swagger.v3.oas.annotations.media.Schema");

    /**
     * Project base directory, which is the root of the recursive file scan, so sources anywhere
     * below it are candidates.
     */
    @Parameter(defaultValue = "${basedir}")
    private String basedir;

    /**
     * Matched case-insensitively against the end of the file's main name, so with the default both
     * UserApi.java and userAPI.java are picked up.
     */
    @Parameter(name = "apiClassSuffix", defaultValue = "api")
    private String apiClassSuffix;

    @Parameter(name = "requestClassSuffix", defaultValue = "request")
    private String requestClassSuffix;

    @Parameter(name = "responseClassSuffix", defaultValue = "response")
    private String responseClassSuffix;


    private List<CompilationUnit> loadClassBySuffix(String basePath, String... suffixes) {
        // Walks every file below basePath recursively and keeps those whose extension is java and
        // whose main name ends with any suffix; for example, OrderRequest.java matches the suffix
        // request.
        return FileUtil.loopFiles(basePath, pathname ->
                StrUtil.endWithAnyIgnoreCase(FileUtil.mainName(pathname), suffixes)
                        && StrUtil.equalsIgnoreCase(FileUtil.extName(pathname), "java")).
                stream().map(file -> {
                    try {
                        return StaticJavaParser.parse(file);
                    } catch (FileNotFoundException e) {
                        // A failed parse yields a null list entry rather than an exception, so
                        // callers must skip nulls.
                        return null;//塞入空，等会过滤掉
                    } catch (Exception e) {
                        // Any other parse error is logged with the file path and that file is left
                        // untouched, while the rest of the run continues.
                        getLog().error("生成失败:" + file.getAbsolutePath(), e);
                        return null;
                    }
                }).collect(Collectors.toList());
    }

    private static void addDefaultImport(CompilationUnit compilationUnit, List<String> defaultImports) {
        NodeList<ImportDeclaration> imports = compilationUnit.getImports();
        // Existing imports are compared as exact name strings, so only an identical single-type
        // import suppresses adding a default one.
        List<String> importsByCode = imports.stream().map(NodeWithName::getNameAsString).collect(Collectors.toList());
        for (String defaultImport : defaultImports) {
            if (!CollUtil.contains(importsByCode, defaultImport)) {
                compilationUnit.addImport(defaultImport);
            }
        }
    }

    private static NormalAnnotationExpr createAnnotation(String annotationName
            , String paramName, String paramValue) {
        return new NormalAnnotationExpr(
                new Name(annotationName),
                new NodeList<>(
                        new MemberValuePair(
                                paramName,
                                new StringLiteralExpr().setString(paramValue)
                        )
                )
        );
    }

    public void execute()
            throws MojoExecutionException, MojoFailureException {
        // The API pass runs first, then the model pass; each reloads and reparses its own files
        // from disk.
        generateSwaggerAnnotation(true);
        generateSwaggerAnnotation(false);
    }

    private void generateSwaggerAnnotation(boolean isApi) {
        // The trailing separator is appended before the path is handed to the scan.
        final String basePath = basedir + File.separator;
        //加载文件
        List<CompilationUnit> compilationUnitList;
        if (isApi) {
            compilationUnitList = loadClassBySuffix(basePath, apiClassSuffix);
        } else {
            // Request and response classes share the model pass, so both get @Schema handling.
            compilationUnitList = loadClassBySuffix(basePath, requestClassSuffix, responseClassSuffix);
        }
        //生成处理
        if (!CollUtil.isEmpty(compilationUnitList)) {
            for (CompilationUnit compilationUnit : compilationUnitList) {
                // Skips entries whose parse failed in loadClassBySuffix.
                if (Objects.nonNull(compilationUnit)) {
                    // Snapshot of the printed source before edits, compared afterwards to decide
                    // whether to write the file.
                    String oldCode = compilationUnit.toString();
                    // Only the type whose name matches the file name is edited; if no primary type
                    // name is known, the empty name finds nothing and the unit is left as is.
                    compilationUnit.getClassByName(compilationUnit.getPrimaryTypeName().orElse("")).ifPresent(classOrInterfaceDeclaration -> {
                        if (isApi) {
                            generatorApiSwagger(compilationUnit, classOrInterfaceDeclaration);
                        } else {
                            generatorModelSwagger(compilationUnit, classOrInterfaceDeclaration);
                        }
                    });
                    // The comparison ignores case, and save writes back through the storage the
                    // unit was parsed from.
                    if (!StrUtil.equalsIgnoreCase(compilationUnit.toString(), oldCode)) {
                        //只有在代码真的有变化的情况下才会执行保存
                        compilationUnit.getStorage().ifPresent(CompilationUnit.Storage::save);
                    }
                }
            }
        }
    }

    /**
     * class级别的 {@literal @}Tag 注解 + 方法级别的@Operation注解生成
     */
    private void generatorApiSwagger(CompilationUnit compilationUnit, ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
        //生成处理类注解
        apiClassHandler(classOrInterfaceDeclaration);
        //遍历所有方法，生成@Operation
        methodHandler(classOrInterfaceDeclaration);
        //添加固定的import
        addDefaultImport(compilationUnit, API_DEFAULT_IMPORTS);

    }

    /**
     * 处理{@literal @}Tag注解
     */
    public void apiClassHandler(ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
        Optional<JavadocComment> javadocCommentOpt = classOrInterfaceDeclaration.getJavadocComment();
        if (javadocCommentOpt.isPresent()) {
            JavadocComment javadocComment = javadocCommentOpt.get();
            // The parsed description excludes block tags such as @param, so only the leading prose
            // becomes the annotation value.
            Javadoc javadoc = javadocComment.parse();
            String description = javadoc.getDescription().toText();
            // A blank description or an existing annotation named Tag causes a skip with an info
            // log; a class without any Javadoc is skipped silently.
            if (!StrUtil.isNotBlank(description) || classOrInterfaceDeclaration.getAnnotationByName("Tag").isPresent()) {
                //没有模块描述注释或者已经有注解，跳过生成
                getLog().info(classOrInterfaceDeclaration.getNameAsString() + " -> 没有模块描述注释或已经有注解，跳过生成");
            } else {
                // The Tag name comes directly from the class Javadoc text.
                classOrInterfaceDeclaration.addAnnotation(createAnnotation("Tag", "name", description));
            }
        }
    }

    /**
     * Kept by this mojo instance, so it holds the descriptions of one run. Only the model pass
     * reads or fills it.
     */
    private Set<String> descriptionSet = new HashSet<>();

    /**
     * 生成model字段级别的注解：@Schema
     */
    public void generatorModelSwagger(CompilationUnit compilationUnit, ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
        Optional<JavadocComment> javadocCommentOpt = classOrInterfaceDeclaration.getJavadocComment();
        if (javadocCommentOpt.isPresent()) {
            JavadocComment javadocComment = javadocCommentOpt.get();
            Javadoc javadoc = javadocComment.parse();
            String description = javadoc.getDescription().toText();

            boolean descriptionNotBlank = StrUtil.isNotBlank(description);
            // A repeated non-blank class description is only logged as an error; the class is
            // still processed. For example, if UserRequest and UserResponse both say "User info",
            // whichever is scanned second triggers the log.
            if (descriptionNotBlank && descriptionSet.contains(description)) {
                getLog().error(classOrInterfaceDeclaration.getNameAsString() + " -> model 描述注释的注释内容重复，请立即处理！");
            }
            if (descriptionNotBlank) {
                descriptionSet.add(description);
            }
            //遍历所有字段，生成@Schema
            List<FieldDeclaration> fields = classOrInterfaceDeclaration.getFields();
            for (FieldDeclaration field : fields) {
                // Fields without Javadoc are passed over with no log.
                field.getJavadocComment().ifPresent(fieldJavadocComment -> {
                    Javadoc fieldJavadoc = fieldJavadocComment.parse();
                    String fieldDescription = fieldJavadoc.getDescription().toText();
                    boolean fieldDescriptionNotBlank = StrUtil.isNotBlank(fieldDescription);
                    // An existing Schema annotation wins, so rerunning the goal does not add a
                    // second one.
                    if (fieldDescriptionNotBlank && !field.getAnnotationByName("Schema").isPresent()) {
                        //有属性描述注释且没有注解才生成，否则跳过
                        field.addAnnotation(createAnnotation("Schema", "title", fieldDescription));
                    } else if (!fieldDescriptionNotBlank) {
                        // Only the first variable of a declaration is named, so for a declaration
                        // such as int a, b the log mentions only a.
                        getLog().info(classOrInterfaceDeclaration.getNameAsString() + "#" + field.getVariables().get(0).getNameAsString() + " -> 没有属性描述注释或已经有注解，跳过生成");
                    }
                });
            }

            // The Schema import is added whenever the class has fields, even if none were
            // annotated, which alone can change the text and cause a save.
            if (CollUtil.isNotEmpty(fields)) {
                //添加固定的import
                addDefaultImport(compilationUnit, MODEL_FIELD_DEFAULT_IMPORTS);
            }
        }
    }

    /**
     * 生成 方法注解@Operation
     */
    public void methodHandler(ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
        // Only methods declared directly in this class are visited; constructors are not included.
        List<MethodDeclaration> methods = classOrInterfaceDeclaration.getMethods();
        for (MethodDeclaration method : methods) {
            Optional<JavadocComment> methodJavadocCommentOpt = method.getJavadocComment();
            if (methodJavadocCommentOpt.isPresent()) {
                JavadocComment javadocComment = methodJavadocCommentOpt.get();
                Javadoc methodJavadoc = javadocComment.parse();
                String methodDescription = methodJavadoc.getDescription().toText();
                boolean methodDescriptionNotBlank = StrUtil.isNotBlank(methodDescription);
                // Requires a non-blank description and no annotation named Operation, so repeated
                // runs leave annotated methods unchanged.
                if (methodDescriptionNotBlank && !method.getAnnotationByName("Operation").isPresent()) {
                    //有方法描述注释且没有注解才生成，否则跳过
                    method.addAnnotation(createAnnotation("Operation", "summary", methodDescription));
                } else if (!methodDescriptionNotBlank) {
                    // Logs only the blank-description case; methods that already carry Operation
                    // are skipped without a message.
                    getLog().info(classOrInterfaceDeclaration.getNameAsString() + "#" + method.getNameAsString() + " -> 没有方法描述注释，跳过生成");
                }
            }
        }
    }
}
