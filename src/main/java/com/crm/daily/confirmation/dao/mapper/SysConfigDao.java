/*
 * MyBatis mapper interface, found by the application's scan of the dao package, that loads a
 * single system configuration row by its code.
 */
package com.crm.daily.confirmation.dao.mapper;

import com.crm.rely.backend.core.pojo.table.SysConfigTable;

import org.springframework.stereotype.Component;

@Component
public interface SysConfigDao {

    /**
     * 根据代码查询配置
     *
     * @param code
     * @return
     */
    SysConfigTable findByCode(String code);

}
