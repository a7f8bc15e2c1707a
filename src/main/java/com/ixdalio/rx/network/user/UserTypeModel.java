/*
 * Extends BaseModel with a data list of UserType entries, read through getData.
 */
package com.ixdalio.rx.network.user;

import com.ixdalio.rx.network.BaseModel;

import java.util.List;

public class UserTypeModel extends BaseModel
{
    private List<UserType> data;

    public List<UserType> getData()
    {
        return data;
    }
}
