// Stands in for the host server's util helpers.
package com.visualware.util;

import java.util.Random;

public class U
{
    public static byte[] makeRandom(int n)
    {
        byte[] data = new byte[n];
        new Random().nextBytes(data);
        return data;
    }

    public static void wait(Thread t, long ms)
    {
        try
        {
            if(t != null)
                t.join(ms);
        }
        catch(InterruptedException e)
        {
        }
    }
}
