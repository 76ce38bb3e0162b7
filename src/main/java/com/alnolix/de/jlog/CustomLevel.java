package com.alnolix.de.jlog;

import java.util.logging.Level;

/**
 * <p>
 * The <code>CustomLevel</code> class defines additional levels that can be rendered through logging facilities.
 * </p>
 */
public class CustomLevel extends Level
{
    protected CustomLevel(String name, int level)
    {
        super(name, level);
    }


    public static final Level PROGRESS = new CustomLevel("PROGRESS", INFO.intValue() + (WARNING.intValue() - INFO.intValue()) / 2);
}
