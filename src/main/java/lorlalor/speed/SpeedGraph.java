/*
 * Turns a stored test's cumulative sample times and per-sample byte counts into a GIF line chart
 * and returns the encoded bytes, or null. The constructor only keeps the two arrays.
 * drawSpeedGraph first derives each sample's delay and speed and their maxima, then lays out the
 * margins, frame and tick labels. It then draws the speed line in blue and, when the right axis is
 * on, the delay line in red, and finally encodes the image. Only the first min(ms.length,
 * bytes.length) samples are used.
 */
package lorlalor.speed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Draws a stored test's transfer speed against time as a GIF. Sample i covers ms[i-1]..ms[i]
 * (from 0 for the first); the left axis is the speed in Kbps, the right one the delay before
 * each sample in ms.
 */
public class SpeedGraph
{
    private static final int TICKS = 4;
    private int[] m_ms;
    private int[] m_bytes;

    public SpeedGraph(int[] ms, int[] bytes)
    {
        m_ms = ms;
        m_bytes = bytes;
    }

    public byte[] drawSpeedGraph(int width, int height, boolean drawLeft, boolean drawRight)
    {
        int n = Math.min(m_ms.length, m_bytes.length);
        // Null when there are no samples or either side is under 10 pixels.
        if(n == 0 || width < 10 || height < 10)
            return null;

        int[] kbps = new int[n];
        int[] delay = new int[n];
        // Both maxima start at 1, so the scaling divisions below never divide by zero, even when
        // every sample is 0.
        int maxKbps = 1;
        int maxDelay = 1;
        for(int i = 0; i < n; i++)
        {
            // Times are cumulative, so each sample's delay is the gap from the sample before. With
            // ms 100,250,400 the delays are 100,150,150.
            delay[i] = m_ms[i] - (i == 0 ? 0 : m_ms[i-1]);
            // Bytes times 8 over milliseconds gives bits per ms, which equals kilobits per second:
            // 2000 bytes in 150 ms gives 106 Kbps. The 8L keeps the product in long, and max(1,
            // ...) avoids dividing by a zero gap.
            kbps[i] = (int)(m_bytes[i] * 8L / Math.max(1, delay[i]));
            maxKbps = Math.max(maxKbps, kbps[i]);
            maxDelay = Math.max(maxDelay, delay[i]);
        }
        int maxMs = Math.max(1, m_ms[n-1]);

        int left = (drawLeft ? 60 : 4);
        int right = (drawRight ? 60 : 4);
        int top = 8;
        int plotW = Math.max(1, width - left - right);
        int plotH = Math.max(1, height - top - 20);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        g.setColor(Color.black);
        g.drawRect(left, top, plotW, plotH);
        g.drawString("0", left, top + plotH + 12);
        g.drawString(maxMs + " ms", left + plotW - 50, top + plotH + 12);
        for(int t = 0; t <= TICKS; t++)
        {
            // Tick t is placed t/4 of the way up in integer pixels: with plotH 172, tick 2 sits 86
            // px above the bottom. Its labels are the maxima times t/4, rounded down.
            int y = top + plotH - plotH * t / TICKS;
            if(drawLeft)
                g.drawString(maxKbps * t / TICKS + " Kbps", 2, y + 4);
            if(drawRight)
                g.drawString(maxDelay * t / TICKS + " ms", left + plotW + 4, y + 4);
        }

        // Each segment starts where the previous one ended; the first starts at the plot's
        // bottom-left corner (time 0, value 0).
        int x0 = left;
        int ySpeed0 = top + plotH;
        int yDelay0 = top + plotH;
        for(int i = 0; i < n; i++)
        {
            // Long arithmetic keeps plotW * ms within range. With plotW 256 and maxMs 400, a
            // sample at 250 ms lands 160 px right of the left margin.
            int x = left + (int)((long)plotW * m_ms[i] / maxMs);
            int ySpeed = top + plotH - (int)((long)plotH * kbps[i] / maxKbps);
            int yDelay = top + plotH - (int)((long)plotH * delay[i] / maxDelay);
            g.setColor(Color.blue);
            g.drawLine(x0, ySpeed0, x, ySpeed);
            if(drawRight)
            {
                g.setColor(Color.red);
                g.drawLine(x0, yDelay0, x, yDelay);
            }
            x0 = x;
            ySpeed0 = ySpeed;
            yDelay0 = yDelay;
        }
        g.dispose();

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "gif", out);
            return out.toByteArray();
        }
        catch(Exception e)
        {
            // An encoding failure gives null, the same answer as too few samples or too small a
            // size.
            return null;
        }
    }
}
