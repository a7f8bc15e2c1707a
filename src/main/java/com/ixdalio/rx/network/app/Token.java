package com.ixdalio.rx.network.app;

import java.io.Serializable;

/**
 * Stored serialized by PreferenceUtils; savetime is when it was saved (ms).
 */
public class Token implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;
    private long savetime;

    public String getId()
    {
        return id;
    }

    public void setSavetime(long savetime)
    {
        this.savetime = savetime;
    }
}
