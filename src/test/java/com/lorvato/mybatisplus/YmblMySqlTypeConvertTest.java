/*
 * Compares the stock MySqlTypeConvert with YmblMySqlTypeConvert. For "tinyint(1)" the stock one
 * gives BOOLEAN and the subclass gives INTEGER, while "tinyint(1) unsigned" still gives BOOLEAN
 * from the subclass.
 */
package com.lorvato.mybatisplus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.baomidou.mybatisplus.generator.config.GlobalConfig;
import com.baomidou.mybatisplus.generator.config.converts.MySqlTypeConvert;
import com.baomidou.mybatisplus.generator.config.rules.DbColumnType;

import org.junit.jupiter.api.Test;

/**
 * @description tinyint(1) 映射为 Integer，其他类型采用默认转换
 **/
class YmblMySqlTypeConvertTest {

    @Test
    void onlyTinyintOneBecomesInteger() {
        GlobalConfig globalConfig = new GlobalConfig.Builder().build();
        // This baseline shows the default that the subclass overrides.
        assertEquals(DbColumnType.BOOLEAN, MySqlTypeConvert.INSTANCE.processTypeConvert(globalConfig, "tinyint(1)"));
        assertEquals(DbColumnType.INTEGER, new YmblMySqlTypeConvert().processTypeConvert(globalConfig, "tinyint(1)"));
        // The unsigned variant is not caught by the override.
        assertEquals(DbColumnType.BOOLEAN,
                new YmblMySqlTypeConvert().processTypeConvert(globalConfig, "tinyint(1) unsigned"));
    }
}
