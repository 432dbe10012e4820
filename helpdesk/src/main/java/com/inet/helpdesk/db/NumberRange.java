package com.inet.helpdesk.db;

/**
 * Represents a range of min to max values of numeric values
 *
 */
public class NumberRange
{

    private final Number min, max;

    /**
     *
     * @param min the min value. If null then there is no min
     * @param max the max value. If null then there is no max
     */
    public NumberRange(Number min, Number max)
    {
        this.min = min;
        this.max = max;
    }

    /**
     * Get the min value.
     *
     * @return the value. Could be null
     */
    public Number getMin()
    {
        return min;
    }

    /**
     * Get the max value.
     *
     * @return the value. Could be null
     */
    public Number getMax()
    {
        return max;
    }

    /**
     * Check if the number in the range and return the number respecting the min
     * and max value.
     *
     * @param orig the original number. can be null
     * @return the original value or the border value
     */
    public Number checkRange(Number orig)
    {

        if (orig != null)
        {
            if (orig instanceof Integer)
            {
                Integer val = (Integer)orig;

                if (getMin() != null && val < getMin().intValue())
                {
                    return getMin().intValue();
                }
                if (getMax() != null && val > getMax().intValue())
                {
                    return getMax().intValue();
                }
            }
            else if (orig instanceof Long)
            {
                Long val = (Long)orig;

                if (getMin() != null && val < getMin().longValue())
                {
                    return getMin().longValue();
                }
                if (getMax() != null && val > getMax().longValue())
                {
                    return getMax().longValue();
                }
            }
            else if (orig instanceof Double)
            {
                Double val = (Double)orig;

                if (getMin() != null && val < getMin().doubleValue())
                {
                    return getMin().doubleValue();
                }
                if (getMax() != null && val > getMax().doubleValue())
                {
                    return getMax().doubleValue();
                }
            }

            else if (orig instanceof Float)
            {
                Float val = (Float)orig;

                if (getMin() != null && val < getMin().floatValue())
                {
                    return getMin().floatValue();
                }
                if (getMax() != null && val > getMax().floatValue())
                {
                    return getMax().floatValue();
                }
            }
            else if (orig instanceof Short)
            {
                Short val = (Short)orig;

                if (getMin() != null && val < getMin().shortValue())
                {
                    return getMin().shortValue();
                }
                if (getMax() != null && val > getMax().shortValue())
                {
                    return getMax().shortValue();
                }
            }

        }
        return orig;
    }

}
