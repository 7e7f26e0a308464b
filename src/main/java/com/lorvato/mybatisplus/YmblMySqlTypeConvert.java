/*
 * Column type converter for the code generator: it maps MySQL tinyint(1) columns to Integer and
 * hands every other column type to the standard MySqlTypeConvert rules.
 */
package com.lorvato.mybatisplus;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.generator.config.GlobalConfig;
import com.baomidou.mybatisplus.generator.config.ITypeConvert;
import com.baomidou.mybatisplus.generator.config.converts.MySqlTypeConvert;
import com.baomidou.mybatisplus.generator.config.rules.DbColumnType;
import com.baomidou.mybatisplus.generator.config.rules.IColumnType;

/**
 * @description 字段类型转换
 **/
public class YmblMySqlTypeConvert extends MySqlTypeConvert implements ITypeConvert {

    public static final String TINY_INT_1 = "tinyint(1)";

    @Override
    public IColumnType processTypeConvert(GlobalConfig globalConfig, String fieldType) {
        // The whole type text must be tinyint(1), ignoring case, so tinyint(4) or "tinyint(1)
        // unsigned" fall through to the default conversion.
        if (StrUtil.equalsIgnoreCase(TINY_INT_1, fieldType.toLowerCase())) {
            return DbColumnType.INTEGER;
        }
        // 其他字段采用默认转换
        return super.processTypeConvert(globalConfig, fieldType);
    }
}
