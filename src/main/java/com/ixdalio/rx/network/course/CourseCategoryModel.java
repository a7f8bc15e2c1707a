/*
 * Category list answer: BaseModel status plus id and name pairs in list, which is null when the
 * body has none.
 */
package com.ixdalio.rx.network.course;

import com.ixdalio.rx.network.BaseModel;

import java.util.List;

public class CourseCategoryModel extends BaseModel
{
    private List<ListModel> list;

    public List<ListModel> getList()
    {
        return list;
    }

    public static class ListModel
    {
        private String id;
        private String name;

        public String getId() { return id; }
        public String getName() { return name; }
    }
}
