/*
 * User's course list answer: BaseModel status plus CourseEntity summaries, null when absent.
 */
package com.ixdalio.rx.network.user;

import com.ixdalio.rx.network.BaseModel;
import com.ixdalio.rx.network.course.CourseEntity;

import java.util.List;

public class MineCourseModel extends BaseModel
{
    private List<CourseEntity> list;

    public List<CourseEntity> getList()
    {
        return list;
    }
}
