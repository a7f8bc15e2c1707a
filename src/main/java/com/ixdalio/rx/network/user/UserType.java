/*
 * Holds one user type's id and name, readable only through getters.
 */
package com.ixdalio.rx.network.user;

public class UserType
{
    private String id;
    private String name;

    public String getId() { return id; }
    public String getName() { return name; }
}
