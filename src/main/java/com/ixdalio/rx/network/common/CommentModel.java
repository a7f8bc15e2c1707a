/*
 * Comment list answer: BaseModel status plus the page's comments, null when the body has none.
 */
package com.ixdalio.rx.network.common;

import com.ixdalio.rx.network.BaseModel;

import java.util.List;

public class CommentModel extends BaseModel
{
    private List<Comment> list;

    public List<Comment> getList()
    {
        return list;
    }
}
