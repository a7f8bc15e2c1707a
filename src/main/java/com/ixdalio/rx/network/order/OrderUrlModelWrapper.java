/*
 * Gson model for the pay-URL response: BaseModel fields plus a "data" object holding the payment
 * "url".
 */
package com.ixdalio.rx.network.order;

import com.ixdalio.rx.network.BaseModel;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderUrlModelWrapper extends BaseModel {

    @SerializedName("data")
    public OrderUrlModel orderUrlModel;

    public static class OrderUrlModel implements Serializable {
        @SerializedName("url")
        public String orderUrl = "";
    }
}
