package com.velvefen.courier.model;

import java.io.Serializable;

/** An order, passed between screens. Positions are "longitude,latitude" strings. */
public class Order implements Serializable {
    // other fields come with the order lists
    private String order_id;
    private String business_type;
    private String get_tag;
    private String customer_tag;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getBusiness_type() {
        return business_type;
    }

    public void setBusiness_type(String business_type) {
        this.business_type = business_type;
    }

    public String getGet_tag() {
        return get_tag;
    }

    public void setGet_tag(String get_tag) {
        this.get_tag = get_tag;
    }

    public String getCustomer_tag() {
        return customer_tag;
    }

    public void setCustomer_tag(String customer_tag) {
        this.customer_tag = customer_tag;
    }
}
