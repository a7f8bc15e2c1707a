/*
 * Order list answer: BaseModel status plus one ListModel per order, with ids, course name, price
 * and creation time as strings.
 */
package com.ixdalio.rx.network.order;

import com.ixdalio.rx.network.BaseModel;

import java.util.List;

public class OrderListModel extends BaseModel
{
    private List<ListModel> list;

    public List<ListModel> getList()
    {
        return list;
    }

    public static class ListModel
    {
        private String orderId;
        private String courseId;
        private String courseName;
        private String price;
        /**
         * An int, so a missing key leaves 0 and a non-integer value fails the whole parse.
         */
        private int orderStatus;
        private String createTime;

        public String getOrderId() { return orderId; }
        public String getCourseId() { return courseId; }
        public String getCourseName() { return courseName; }
        public String getPrice() { return price; }
        public int getOrderStatus() { return orderStatus; }
        public String getCreateTime() { return createTime; }
    }
}
