// Stand-in for the Umeng share SDK (not served by any registry): a platform cell of the share board.
package com.umeng.socialize.shareboard;

public class SnsPlatform {
    public final String name;

    public SnsPlatform(String name) {
        this.name = name;
    }
}
