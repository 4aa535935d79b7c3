/*
 * MyBatis mapper that looks up one email template row by its code.
 */
package com.crm.daily.confirmation.dao.mapper;

import com.crm.rely.backend.core.pojo.table.SysEmailTemplateTable;

import org.springframework.stereotype.Component;

@Component
public interface SysEmailTemplateDao {

    SysEmailTemplateTable findByCode(String code);

}
