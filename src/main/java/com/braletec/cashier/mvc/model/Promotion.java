/*
 * Maps a promotion row to the T_PROMOTION table through xUtils annotations, with user number,
 * password and user type as plain columns.
 */
package com.braletec.cashier.mvc.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 营销
 *
 */

/**
 * 标记表名：某一类数据表
 * 标注onCreated表示为建表时要执行的sql表达式
 */
@Table(name = "T_PROMOTION",onCreated = "")

public class Promotion {

    /**
     * isId with autoGen lets the database assign ID on insert, so the three-argument constructor
     * leaves it null.
     */
    @Column(name = "ID", property = "NOT NULL",isId = true, autoGen = true)
    private Long id;

    @Column(name = "USER_NO")
    private String userNo;

    @Column(name = "PASSWORD")
    private String password;

    @Column(name = "USER_TYPE")
    private Integer userType;

    public Promotion (){}

    public Promotion (String userNo, String password, Integer userType){
        this.userNo = userNo;
        this.password = password;
        this.userType = userType;
    }
}
