/*
 * Action strings that a MessageEvent carries to tell its listeners what to do.
 */
package com.velvefen.courier.global;

public class EventAction {
    public static final String REFRESH_ORDERS = "refresh_orders";
    public static final String GET_ORDER_DETAIL = "get_order_detail";
}
