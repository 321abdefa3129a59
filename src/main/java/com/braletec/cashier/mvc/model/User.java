package com.braletec.cashier.mvc.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 操作员
 */
@Table(name = "T_USER", onCreated = "")
public class User {

    @Column(name = "ID", property = "NOT NULL", isId = true, autoGen = true)
    private Long id;

    @Column(name = "USER_NO")
    private String userNo;

    @Column(name = "PASSWORD")
    private String password;

    @Column(name = "USER_TYPE")
    private Integer userType;

    public User() {
    }

    public User(String userNo, String password, Integer userType) {
        this.userNo = userNo;
        this.password = password;
        this.userType = userType;
    }
}
