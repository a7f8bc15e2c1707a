package com.ixdalio.rx.network;

/**
 * Every answer carries status (0 = success) and message.
 */
public class BaseModel
{
    private int status;
    private String message;

    public int getStatus()
    {
        return status;
    }

    public String getMessage()
    {
        return message == null ? "" : message;
    }
}
