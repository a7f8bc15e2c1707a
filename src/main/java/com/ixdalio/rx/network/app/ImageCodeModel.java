package com.ixdalio.rx.network.app;

import com.ixdalio.rx.network.BaseModel;

public class ImageCodeModel extends BaseModel
{
    private VCode data;

    public VCode getData()
    {
        return data;
    }

    /**
     * code: Base64 of the image, with the request's token inserted into it.
     */
    public static class VCode
    {
        private String code;

        public String getCode()
        {
            return code;
        }
    }
}
