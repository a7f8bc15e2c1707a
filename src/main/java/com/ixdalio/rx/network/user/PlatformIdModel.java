/*
 * BaseModel status plus a list of UserModel.PlatformIdsModel id and name pairs.
 */
package com.ixdalio.rx.network.user;

import com.ixdalio.rx.network.BaseModel;

import java.util.List;

public class PlatformIdModel extends BaseModel
{
    private List<UserModel.PlatformIdsModel> list;

    public List<UserModel.PlatformIdsModel> getList()
    {
        return list;
    }
}
