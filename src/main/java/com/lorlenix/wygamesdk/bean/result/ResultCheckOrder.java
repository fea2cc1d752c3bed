/*
 * Holds the answer to an order check: ResultCheckOrderBody carries status, errmsg and the order
 * with its pay_status. The fields have only getters and are named after the answer's JSON keys, so
 * renaming one breaks that match.
 */
package com.lorlenix.wygamesdk.bean.result;

/**
 * Description :订单查询结果中的订单
 * PackageName : com.lorlenix.wygamesdk.bean.result
 */
public class ResultCheckOrder {

    //"1" 已支付，"0" 未支付
    private String pay_status;

    public String getPay_status() {
        return pay_status;
    }

    /**
     * 订单查询的返回
     */
    public static class ResultCheckOrderBody {

        private String status;
        private String errmsg;
        private ResultCheckOrder order;

        public String getStatus() {
            return status;
        }

        public String getErrmsg() {
            return errmsg;
        }

        public ResultCheckOrder getOrder() {
            return order;
        }
    }
}
