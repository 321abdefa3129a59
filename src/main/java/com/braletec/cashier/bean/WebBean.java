package com.braletec.cashier.bean;

import java.io.Serializable;

/**
 * 网页界面参数（标题、地址），通过 "WEBBEAN" 传给 MainWebViewActivity
 */
public class WebBean implements Serializable {
    private String title;
    private String url;

    public WebBean(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
