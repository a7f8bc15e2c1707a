/*
 * Course order answer: BaseModel status plus order, which carries the new orderId and is null when
 * absent.
 */
package com.ixdalio.rx.network.order;

import com.ixdalio.rx.network.BaseModel;

public class AddCourseOrderModel extends BaseModel
{
    private OrderModel order;

    public OrderModel getOrder()
    {
        return order;
    }

    public static class OrderModel
    {
        private String orderId;

        public String getOrderId()
        {
            return orderId;
        }
    }
}
