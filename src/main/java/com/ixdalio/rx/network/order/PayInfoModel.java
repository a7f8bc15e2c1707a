/*
 * BaseModel status plus a single payInfo string, null when absent.
 */
package com.ixdalio.rx.network.order;

import com.ixdalio.rx.network.BaseModel;

public class PayInfoModel extends BaseModel
{
    private String payInfo;

    public String getPayInfo()
    {
        return payInfo;
    }
}
