package com.ixdalio.rx.entity;

import java.io.Serializable;

/**
 * App info kept serialized in preferences (PreferenceUtils.setKeyRxInfo / getRxInfo).
 */
public class RxInfo implements Serializable
{
    private static final long serialVersionUID = 1L;
}
