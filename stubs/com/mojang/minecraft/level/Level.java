/*
 * Stand-in for the level class of the game's server jar, which is not served. It holds only the
 * fields that OmenMap writes and reads, so that .dat levels can be saved and opened without that
 * jar.
 */
package com.mojang.minecraft.level;

import java.io.Serializable;

public class Level implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String creator;
    public long createTime;
    public int width;
    public int height;
    public int depth;
    public int xSpawn;
    public int ySpawn;
    public int zSpawn;
    public float rotSpawn;
    public byte[] blocks;

    // The stand-in keeps no transient state, so there is nothing to rebuild after reading.
    public void initTransient() {
    }
}
