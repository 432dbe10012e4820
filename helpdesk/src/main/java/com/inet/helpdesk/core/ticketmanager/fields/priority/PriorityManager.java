/*
 * Singleton manager for priorities from table tblPrioritaeten that resolves their icons. getIcon
 * first tries the priority's configured image name. When that does not resolve, it can render a
 * fallback PNG instead and return it as a base64 data URL. The fallback is a circle whose color
 * runs along the hue scale from the lowest to the highest id among non-deleted priorities.
 * getPrioColor maps one id into that range. getGeneratedPriorityImage reads all priorities through
 * getInstance on each call, so the range follows the current data.
 */
package com.inet.helpdesk.core.ticketmanager.fields.priority;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.lib.util.StringFunctions;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

public class PriorityManager extends GenericFieldsManager<PriorityVO>
{

    private static PriorityManager manager = new PriorityManager();

    private PriorityManager() {
        super(PriorityVO.class, "tblPrioritaeten");
    }

    public static PriorityManager getInstance()
    {
        return manager;
    }

    @Override
    public URL getIcon(int id, int size)
    {
        // The overridden form always generates a fallback image when no configured icon resolves.
        return getIcon(id, size, true);
    }

    @Override
    protected @Nullable Integer getFieldTypeKeyForIcon()
    {
        return 2;
    }

    public URL getIcon(int id, int size, boolean generateIfMissing)
    {
        PriorityVO priority = get(id);
        // An unknown id returns null without trying to generate anything.
        if(priority == null) return null;

        URL iconURL = null;
        String imageName = priority.getImageName();
        if(!StringFunctions.isEmpty(imageName))
        {
            iconURL = resolveImageURL( imageName, size );
        }

        // With generation disabled, a missing icon leaves iconURL null and that null is returned
        // at the end.
        if(iconURL == null && generateIfMissing)
        {
            byte[] generatedPriorityImage = getGeneratedPriorityImage(priority, size);
            if(generatedPriorityImage != null)
                try
                {
                    // The PNG bytes are embedded directly in the URL as base64.
                    return new URL( "data:image/png;base64," + Base64.getEncoder().encodeToString(generatedPriorityImage));
                } catch (MalformedURLException e)
                {
                    HDLogger.warn(e);
                    return null;
                }
            return null;
        }

        return iconURL;
    }

    /**
     * Get the color for this entry relative to the min prio and max prio
     * @param value the db value of this prio
     * @param minPrio the smallest db value of all prios
     * @param maxPrio the largest db value of all prios
     * @return the color for this prio
     */
    public static int getPrioColor(long value, long minPrio, long maxPrio)
    {
        // Values outside the range are clamped first, so the ratio stays within 0..1.
        if(value > maxPrio)
            value = maxPrio;
        else if(value < minPrio)
            value = minPrio;

        long diff = maxPrio - minPrio;
        // Hue runs from one third (green) at minPrio down to 0 (red) at maxPrio; for example value
        // 3 in range 1..5 gives ratio 0.5 and hue 1/6 (yellow). Equal min and max avoid division
        // by zero by using ratio 0.
        float ratio = diff == 0 ? 0f : (float)(value-minPrio) / diff;
        return Color.HSBtoRGB(0.33333333f - ratio/3, 0.45f, 0.98F);
    }

    public static byte[] getGeneratedPriorityImage(PriorityVO priorityVO, int size)
    {
        List<PriorityVO> allPriorities = getInstance().getAll(true);

        // The range is taken over the ids of non-deleted priorities; get() throws
        // NoSuchElementException when no non-deleted priority exists, and this happens outside the
        // try block.
        long minPrio = allPriorities.stream().filter(prio -> !prio.isDeleted()).min(Comparator.comparing(FieldVO::getId)).get().getId();
        long maxPrio = allPriorities.stream().filter(prio -> !prio.isDeleted()).max(Comparator.comparing(FieldVO::getId)).get().getId();
        int color = getPrioColor(priorityVO.getId(), minPrio, maxPrio);

        try
        {
            BufferedImage target = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = (Graphics2D)target.getGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            Color prioColor = new Color(color);
            // Deleted priorities get only the outline, with no fill.
            if(!priorityVO.isDeleted())
            {
                g.setColor(prioColor);
                // The circle is centered at half the image size; for size 16 that is offset 4 with
                // diameter 8.
                g.fillOval(size/4, size/4, size/2, size/2);
            }

            float[] hsbvals = new float[3];
            Color.RGBtoHSB(prioColor.getRed(), prioColor.getGreen(), prioColor.getBlue(), hsbvals);
            // The outline keeps the fill's hue and saturation at 90% of its brightness.
            hsbvals[2] = hsbvals[2] * 0.9f;
            g.setColor(new Color(Color.HSBtoRGB(hsbvals[0], hsbvals[1], hsbvals[2])));

            g.drawOval(size/4, size/4, size/2, size/2);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(target, "PNG", baos);

            return baos.toByteArray();
        }
        catch (Throwable t)
        {
            // Any drawing or encoding failure is logged and yields null, which getIcon turns into
            // a null URL.
            HDLogger.error(t);
        }

        return null;
    }
}
