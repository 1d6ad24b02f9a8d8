package com.jaltatia.sonic;

/**
 * The result of a native Sonic request: 0 is success, any other code a failure.
 */
public enum SonicResult
{
    SUCCESS,
    FAILURE;

    public static SonicResult fromInt(int value)
    {
        return value == 0 ? SUCCESS : FAILURE;
    }
}
